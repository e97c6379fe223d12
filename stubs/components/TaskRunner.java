// Stand-in for ML Kit's MLTaskExecutor: one daemon worker thread for logging tasks.
package components;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskRunner implements Executor {
    public static final TaskRunner INSTANCE = new TaskRunner();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mlkit-task");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable command) {
        worker.execute(command);
    }
}
