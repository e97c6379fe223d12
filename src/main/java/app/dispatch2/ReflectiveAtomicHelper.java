/*
 * Updates an operation's waiter set and count through atomic field updaters, without locking.
 */
package app.dispatch2;

import call.WaiterStateUpdater;

import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ReflectiveAtomicHelper extends WaiterStateUpdater {
    public final AtomicReferenceFieldUpdater waitersUpdater;
    public final AtomicIntegerFieldUpdater countUpdater;

    public ReflectiveAtomicHelper(AtomicReferenceFieldUpdater waitersUpdater, AtomicIntegerFieldUpdater countUpdater) {
        this.waitersUpdater = waitersUpdater;
        this.countUpdater = countUpdater;
    }

    @Override
    public final void setWaiters(AggregatingTask state, Set waiters) {
        // The loop ends when the set succeeds or another thread has already stored a set; an
        // existing set is never replaced.
        AtomicReferenceFieldUpdater updater;
        // Only the first set wins; retry while the field is still unset.
        do {
            updater = this.waitersUpdater;
        } while (!updater.compareAndSet(state, null, waiters) && updater.get(state) == null);
    }

    /**
     * Returns the count after the decrement, so a count of 1 returns 0, and each call gets its own
     * value.
     */
    @Override
    public final int decrementWaiterCount(AggregatingTask state) {
        return countUpdater.decrementAndGet(state);
    }
}
