// Stand-in for datatransport's ClientMetrics: window [start, end], drops per log source, global metrics, app namespace.
package n2;

import java.util.List;

public final class a_2 {
    public final long[] window;
    public final List<Object> logSourceMetrics;
    public final Object globalMetrics;
    public final String appNamespace;

    public a_2(long[] window, List<Object> logSourceMetrics, Object globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }

    /** LogSourceMetrics: the drops of one log source as (reason, count) pairs. */
    public static final class Source {
        public final String logSource;
        public final List<kotlin.Pair<c_2, Long>> dropped;

        public Source(String logSource, List<kotlin.Pair<c_2, Long>> dropped) {
            this.logSource = logSource;
            this.dropped = dropped;
        }
    }
}
