// Stand-in for datatransport's ClientMetrics: window [start, end], drops per log source, global metrics, app
// namespace; with its Builder and the LogSourceMetrics of one source.
package com.google.android.datatransport.runtime.firebase.transport;

import java.util.List;

public final class ClientMetrics {
    public final long[] window;
    public final List<Object> logSourceMetrics;
    public final Object globalMetrics;
    public final String appNamespace;

    public ClientMetrics(long[] window, List<Object> logSourceMetrics, Object globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }

    public static final class Builder {
        public String appNamespace;
        public long[] window;
        public List<Object> logSourceMetrics;
        public Object globalMetrics;

        public ClientMetrics build() {
            return new ClientMetrics(window, logSourceMetrics, globalMetrics, appNamespace);
        }
    }

    /** LogSourceMetrics: the drops of one log source as (reason, count) pairs. */
    public static final class LogSourceMetrics {
        public final String logSource;
        public final List<kotlin.Pair<LogEventDropped.Reason, Long>> dropped;

        public LogSourceMetrics(String logSource, List<kotlin.Pair<LogEventDropped.Reason, Long>> dropped) {
            this.logSource = logSource;
            this.dropped = dropped;
        }
    }
}
