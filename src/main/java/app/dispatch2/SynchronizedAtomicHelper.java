/*
 * Lock-based counterpart of the field-updater helper: both methods lock the state object itself,
 * set the waiter set only while it is null and return the decremented count.
 */
package app.dispatch2;

import call.WaiterStateUpdater;

import java.util.Set;

public final class SynchronizedAtomicHelper extends WaiterStateUpdater {
    @Override
    public final void setWaiters(AggregatingTask state, Set waiters) {
        synchronized (state) {
            if (state.I == null) {
                state.I = waiters;
            }
        }
    }

    @Override
    public final int decrementWaiterCount(AggregatingTask state) {
        synchronized (state) {
            return --state.J;
        }
    }
}
