// Stand-in for WorkManager's Operation: future completes when the enqueue or cancel is done, or fails with its error.
package androidx.work;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public final class Operation {
    public final SettableFuture<Object> settable = SettableFuture.create();
    public final ListenableFuture<Object> future = settable;
}
