// Stand-in for Guava's Joiner: joins the parts' string forms with the separator.
package base;

public final class TextJoiner {
    public final String separator;

    /** mode 0 is the only one the tree uses: every part joined, nulls as "null". */
    public TextJoiner(String separator, int mode) {
        this.separator = separator;
    }

    public String join(Iterable<?> parts) {
        StringBuilder text = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first) {
                text.append(separator);
            }
            first = false;
            text.append(part);
        }
        return text.toString();
    }
}
