// Stand-in for media3's RtspSessionTiming: an npt Range value in milliseconds.
package streaming;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parsing.ParseFailureException;

public final class PlayRange {
    public static final PlayRange DEFAULT = new PlayRange(0, util.Common.TIME_UNSET);
    private static final Pattern NPT = Pattern.compile("npt[:=]\\s?(now|[\\d.]+)-([\\d.]+)?");

    public final long start;
    public final long end;

    public PlayRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /** "npt=10.5-20" gives 10500 to 20000 ms; "now" is 0 and a missing end is unset. */
    public static PlayRange parse(String value) throws ParseFailureException {
        Matcher matcher = NPT.matcher(value);
        try {
            if (matcher.matches()) {
                long start = matcher.group(1).equals("now") ? 0 : (long) (Double.parseDouble(matcher.group(1)) * 1000);
                String end = matcher.group(2);
                return new PlayRange(start, end == null ? util.Common.TIME_UNSET : (long) (Double.parseDouble(end) * 1000));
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
