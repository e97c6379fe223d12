package app.dispatch2;

import java.util.logging.Logger;

/** Looks the class's logger up on first use, not when the owning class loads. */
public final class DeferredLogger {
    private final String name;
    private volatile Logger logger;

    public DeferredLogger(Class<?> owner) {
        this.name = owner.getName();
    }

    public Logger get() {
        Logger found = logger;
        if (found == null) {
            synchronized (this) {
                found = logger;
                if (found == null) {
                    logger = found = Logger.getLogger(name);
                }
            }
        }
        return found;
    }
}
