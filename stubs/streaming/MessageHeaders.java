// Stand-in for media3's RtspHeaders: header values by canonical name, in arrival order.
package streaming;

import com.dexterous.flutterlocalnotifications.c_2;
import com.google.common.collect.ImmutableListMultimap;

import java.util.List;

public final class MessageHeaders {
    private static final String[] NAMES = {"Accept", "Authorization", "Content-Base", "Content-Length", "Content-Type", "CSeq",
            "Location", "Public", "Range", "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate"};

    public final ImmutableListMultimap<String, String> entries;

    public MessageHeaders(c_2 builder) {
        this.entries = builder.a.build();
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
}
