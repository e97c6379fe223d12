// Stand-in for the run-loop action of DatabaseReference.setPriority (variant 1).
package database;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ReferenceAction implements Runnable {
    private final Reference reference;
    private final Object priority;
    private final TaskCompletionSource done;

    public ReferenceAction(Reference reference, Object priority, TaskCompletionSource done, int variant) {
        this.reference = reference;
        this.priority = priority;
        this.done = done;
    }

    @Override
    public void run() {
        reference.repo.setPriority(reference.path, priority, done);
    }
}
