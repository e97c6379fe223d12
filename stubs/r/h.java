// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer: completes its future once.
package r;

import com.google.common.util.concurrent.SettableFuture;

public final class h {
    public final SettableFuture<Object> future = SettableFuture.create();

    public boolean set(Object value) { return future.set(value); }

    public boolean setException(Throwable error) { return future.setException(error); }

    public boolean setCancelled() { return future.cancel(true); }
}
