// Stand-in for Play services' TaskCompletionSource: the completion side of a Task.
package com.google.android.gms.tasks;

public class TaskCompletionSource {
    private final Task task = new Task();

    public Task getTask() {
        return task;
    }

    public void setResult(Object value) {
        if (!task.complete(value, null)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception error) {
        if (!task.complete(null, error)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(Object value) { return task.complete(value, null); }

    public boolean trySetException(Exception error) { return task.complete(null, error); }
}
