// Stand-in for a renderer's task queue guarded by one lock.
package media;

import java.util.ArrayDeque;

public final class LockedQueue {
    public final Object lock = new Object();
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public void post(Runnable task) {
        synchronized (lock) {
            queue.add(task);
        }
    }

    /** Runs every queued task in order; the caller holds the lock. */
    public void drain() {
        Runnable task;
        while ((task = queue.poll()) != null) {
            task.run();
        }
    }
}
