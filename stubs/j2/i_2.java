// Stand-in for datatransport CCT's BatchedLogRequest: its log requests, encoded as "logRequest".
package j2;

import java.util.List;

public final class i_2 {
    public final List<Object> a;

    public i_2(List<Object> logRequests) {
        this.a = logRequests;
    }
}
