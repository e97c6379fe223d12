// Stand-in for datatransport's ClientMetrics.Builder: B app namespace, C time window, D per-source drops, E global metrics.
package n4;

import java.util.List;

public final class w_2 {
    public String B;
    public long[] C;
    public List<Object> D;
    public Object E;

    public n2.a_2 build() {
        return new n2.a_2(C, D, E, B);
    }
}
