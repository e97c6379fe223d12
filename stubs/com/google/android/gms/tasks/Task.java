// Stand-in for Play services' Task: completed once through its TaskCompletionSource.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task {
    private final Object lock = new Object();
    private boolean complete;
    private Object result;
    private Exception exception;
    private List<Runnable> pending = new ArrayList<>();

    public boolean isComplete() {
        synchronized (lock) { return complete; }
    }

    public boolean isSuccessful() {
        synchronized (lock) { return complete && exception == null; }
    }

    public Object getResult() {
        synchronized (lock) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) { return exception; }
    }

    /** Runs the listener on the completing thread (or at once when already complete). */
    public Task addOnCompleteListener(OnCompleteListener listener) {
        return addOnCompleteListener(Runnable::run, listener);
    }

    public Task addOnCompleteListener(Executor executor, OnCompleteListener listener) {
        Runnable run = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (lock) {
            if (!complete) { pending.add(run); return this; }
        }
        run.run();
        return this;
    }

    /** Completes the task once; false when it was already complete. */
    public boolean complete(Object value, Exception error) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = error;
            toRun = pending;
            pending = null;
        }
        for (Runnable r : toRun) r.run();
        return true;
    }
}
