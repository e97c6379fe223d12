// Stand-in for media3's RtspHeaders (and its Builder): header values by canonical name, in arrival order.
package streaming;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;

import java.util.List;
import java.util.Map;

public final class MessageHeaders {
    private static final String[] NAMES = {"Accept", "Authorization", "Content-Base", "Content-Length", "Content-Type", "CSeq",
            "Location", "Public", "Range", "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate"};

    public final ImmutableListMultimap<String, String> entries;

    public MessageHeaders(Builder builder) {
        this.entries = builder.namesAndValues.build();
    }

    /** The last value of the header, or null. */
    public String value(String name) {
        List<String> values = entries.get(canonical(name));
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** Known names in their standard spelling whatever the case, others unchanged. */
    public static String canonical(String name) {
        for (String known : NAMES) {
            if (known.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return name;
    }

    public static final class Builder {
        final ImmutableListMultimap.Builder<String, String> namesAndValues = ImmutableListMultimap.builder();

        public Builder() {
        }

        /** The headers every RTSP message carries: CSeq, and User-Agent and Session when set. */
        public Builder(int cSeq, String userAgent, String sessionId) {
            add("CSeq", String.valueOf(cSeq));
            if (userAgent != null) {
                add("User-Agent", userAgent);
            }
            if (sessionId != null) {
                add("Session", sessionId);
            }
        }

        public Builder add(String name, String value) {
            namesAndValues.put(canonical(name.trim()), value.trim());
            return this;
        }

        public Builder addAll(Map<String, String> headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                add(header.getKey(), header.getValue());
            }
            return this;
        }

        /** Adds "Name: value" lines; a line without a colon is an IllegalArgumentException. */
        public Builder addAll(List<String> lines) {
            for (String line : lines) {
                int colon = line.indexOf(':');
                Preconditions.checkArgument(colon > 0);
                add(line.substring(0, colon), line.substring(colon + 1));
            }
            return this;
        }
    }
}
