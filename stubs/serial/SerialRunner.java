// Stand-in for a serial executor: runs its tasks one after another on a delegate executor.
package serial;

import app.dispatch2.ActionRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialRunner implements Executor {
    public final Executor delegate;
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public Runnable active;

    public SerialRunner(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void execute(Runnable task) {
        queue.add(new ActionRunnable(20, task, this));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = queue.poll();
        if (active != null) {
            delegate.execute(active);
        }
    }
}
