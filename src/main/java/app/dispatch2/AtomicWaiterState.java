/*
 * Keeps a volatile waiter set and count for async operations and, once at class load, picks the
 * shared helper that updates them atomically: field updaters when they can be built, otherwise a
 * lock-based helper, with the failure logged as severe.
 */
package app.dispatch2;

import call.WaiterStateUpdater;

import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;

public abstract class AtomicWaiterState extends AsyncOperation {
    public static final DeferredLogger logger = new DeferredLogger(AtomicWaiterState.class);
    public static final WaiterStateUpdater atomicHelper;
    // Field names are looked up by the field updaters below.
    public volatile Set I;
    /**
     * J is the count the helper decrements, returning the new value.
     */
    public volatile int J;

    static {
        WaiterStateUpdater helper;
        Throwable failure;
        // Fall back to synchronized updates if the field updaters cannot be created.
        try {
            helper = new ReflectiveAtomicHelper(AtomicReferenceFieldUpdater.newUpdater(AtomicWaiterState.class, Set.class, "I"),
                    AtomicIntegerFieldUpdater.newUpdater(AtomicWaiterState.class, "J"));
            failure = null;
        } catch (Throwable error) {
            failure = error;
            helper = new SynchronizedAtomicHelper();
        }
        atomicHelper = helper;
        if (failure != null) {
            logger.get().log(Level.SEVERE, "SafeAtomicHelper is broken!", failure);
        }
    }
}
