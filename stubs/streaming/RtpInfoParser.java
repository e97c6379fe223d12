// Stand-in for media3's RtspTrackTiming: parses RTP-Info ("url=..;seq=..;rtptime=..", one entry per track).
package streaming;

import android.net.Uri;

import app.call.ArrayImmutableList;

import parsing.ParseFailureException;

public final class RtpInfoParser {
    private RtpInfoParser() {
    }

    public static ArrayImmutableList parse(Uri base, String rtpInfo) throws ParseFailureException {
        String[] entries = rtpInfo.split(",");
        Timing[] timing = new Timing[entries.length];
        for (int i = 0; i < entries.length; i++) {
            Uri url = null;
            int sequence = -1;
            long rtpTime = -1;
            try {
                for (String attribute : entries[i].trim().split(";")) {
                    int equals = attribute.indexOf('=');
                    String name = equals < 0 ? attribute : attribute.substring(0, equals).trim();
                    String value = attribute.substring(equals + 1).trim();
                    if (name.equals("url")) {
                        url = resolve(base, value);
                    } else if (name.equals("seq")) {
                        sequence = Integer.parseInt(value);
                    } else if (name.equals("rtptime")) {
                        rtpTime = Long.parseLong(value);
                    } else {
                        throw ParseFailureException.create("Invalid RTP-Info attribute " + attribute, null);
                    }
                }
            } catch (NumberFormatException e) {
                throw ParseFailureException.create(entries[i], e);
            }
            if (url == null || (sequence == -1 && rtpTime == -1)) {
                throw ParseFailureException.create("Incomplete RTP-Info entry " + entries[i], null);
            }
            timing[i] = new Timing(url, sequence, rtpTime);
        }
        return new ArrayImmutableList(timing, timing.length);
    }

    /** An absolute rtsp URL as is, "*" as the base, else relative to the base; without user info. */
    public static Uri resolve(Uri base, String url) {
        base = MessageParser.withoutUserInfo(base);
        if (url.startsWith("rtsp://")) {
            return MessageParser.withoutUserInfo(Uri.parse(url));
        }
        if (url.equals("*")) {
            return base;
        }
        String prefix = base.toString();
        return Uri.parse(prefix.endsWith("/") ? prefix + url : prefix + "/" + url);
    }

    public static final class Timing {
        public final Uri uri;
        public final int sequence;
        public final long rtpTime;

        public Timing(Uri uri, int sequence, long rtpTime) {
            this.uri = uri;
            this.sequence = sequence;
            this.rtpTime = rtpTime;
        }
    }
}
