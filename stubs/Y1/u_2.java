// Stand-in for a Firebase component that keeps its deferred interop in `D`.
package Y1;

import java.util.concurrent.atomic.AtomicReference;

public class u_2 {
    public final AtomicReference<Object> D = new AtomicReference<>();
}
