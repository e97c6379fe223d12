// Stand-in for Play services' TaskCompletionSource: the completion side of a3.h.
package tasks;

public class TaskSource {
    public final a3.h task = new a3.h();

    public void setResult(Object value) {
        if (!task.complete(value, null)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception error) {
        if (!task.complete(null, error)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(Object value) { return task.complete(value, null); }

    public boolean trySetException(Exception error) { return task.complete(null, error); }

    /** trySetResult under its short name. */
    public boolean d(Object value) { return trySetResult(value); }
}
