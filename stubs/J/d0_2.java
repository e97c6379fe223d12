// Stand-in for concurrent-futures-ktx's completion handler of Deferred.asListenableFuture (variant 3):
// the deferred's outcome completes the completer.
package J;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Deferred;

public final class d0_2 implements Function1<Throwable, Unit> {
    private final int variant;
    private final CallbackToFutureAdapter.Completer<Object> completer;
    private final Deferred<?> deferred;

    public d0_2(int variant, CallbackToFutureAdapter.Completer<Object> completer, Deferred<?> deferred) {
        this.variant = variant;
        this.completer = completer;
        this.deferred = deferred;
    }

    @Override
    public Unit invoke(Throwable cause) {
        if (cause == null) {
            completer.set(deferred.getCompleted());
        } else if (cause instanceof CancellationException) {
            completer.setCancelled();
        } else {
            completer.setException(cause);
        }
        return Unit.INSTANCE;
    }
}
