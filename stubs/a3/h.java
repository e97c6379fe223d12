// Stand-in for Play services' Task (com.google.android.gms.tasks.Task): completed once through tasks.TaskSource.
package a3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class h {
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

    /** isSuccessful under its short name. */
    public boolean m() { return isSuccessful(); }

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

    /** getException under its short name. */
    public Exception h() { return getException(); }

    /** Runs the listener on the completing thread (or at once when already complete). */
    public h addListener(c_2 listener) {
        return addOnCompleteListener(Runnable::run, listener);
    }

    public h addOnCompleteListener(Executor executor, c_2 listener) {
        Runnable run = () -> executor.execute(() -> listener.i(this));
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
