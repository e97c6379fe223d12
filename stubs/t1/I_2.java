// Stand-in for a Firebase component that keeps its deferred interop in `D`.
package t1;

import java.util.concurrent.atomic.AtomicReference;

public class I_2 {
    public final AtomicReference<Object> D = new AtomicReference<>();
}
