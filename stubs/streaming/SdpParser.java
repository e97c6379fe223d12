// Stand-in for media3's SessionDescriptionParser: session attributes and, per m= line, its attributes.
package streaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import parsing.ParseFailureException;

public final class SdpParser {
    private SdpParser() {
    }

    public static Description parse(String body) throws ParseFailureException {
        String[] lines = body.split("\r?\n");
        if (!lines[0].equals("v=0")) {
            throw ParseFailureException.create("Malformed SDP: no v=0 first line", null);
        }
        Description description = new Description();
        Map<String, String> current = description.attributes;
        for (String line : lines) {
            if (line.length() < 2 || line.charAt(1) != '=') {
                if (line.isEmpty()) {
                    continue;
                }
                throw ParseFailureException.create("Malformed SDP line " + line, null);
            }
            String value = line.substring(2);
            // Only m= and a= lines are kept; other lines are dropped, while media3's parser reads
            // them and rejects SDP missing required fields.
            if (line.charAt(0) == 'm') {
                current = new HashMap<>();
                current.put("m", value);
                description.media.add(current);
            } else if (line.charAt(0) == 'a') {
                int colon = value.indexOf(':');
                current.put(colon < 0 ? value : value.substring(0, colon), colon < 0 ? "" : value.substring(colon + 1));
            }
        }
        return description;
    }

    public static final class Description {
        public final Map<String, String> attributes = new HashMap<>();
        public final List<Map<String, String>> media = new ArrayList<>();
    }
}
