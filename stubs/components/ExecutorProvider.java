// Stand-in for ML Kit's ExecutorSelector: hands out the background executor for detector work.
package components;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class ExecutorProvider {
    private static final Executor BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "mlkit-background");
        thread.setDaemon(true);
        return thread;
    });

    public final Supplier<Executor> executor = () -> BACKGROUND;
}
