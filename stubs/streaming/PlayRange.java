// Stand-in for media3's RtspSessionTiming: an npt Range value in milliseconds.
package streaming;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parsing.ParseFailureException;

public final class PlayRange {
    public static final PlayRange DEFAULT = new PlayRange(0);
    private static final Pattern NPT = Pattern.compile("npt[:=]\\s?(now|[\\d.]+)-([\\d.]+)?");

    public final long start;

    public PlayRange(long start) {
        this.start = start;
    }

    /** "npt=10.5-20" starts at 10500 ms; "now" is 0. */
    public static PlayRange parse(String value) throws ParseFailureException {
        Matcher matcher = NPT.matcher(value);
        try {
            if (matcher.matches()) {
                long start = matcher.group(1).equals("now") ? 0 : (long) (Double.parseDouble(matcher.group(1)) * 1000);
                // Only the start is kept; the matched end is dropped, whereas media3's
                // RtspSessionTiming also keeps the stop time.
                return new PlayRange(start);
            }
        } catch (NumberFormatException e) {
            throw ParseFailureException.create(value, e);
        }
        throw ParseFailureException.create("Invalid Range " + value, null);
    }

    public static String format(long startMs) {
        return String.format(Locale.US, "npt=%.3f-", startMs / 1000.0);
    }
}
