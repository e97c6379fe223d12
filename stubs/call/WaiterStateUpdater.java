// Stand-in for Guava's AggregateFutureState.AtomicHelper: how the waiter set and the remaining count are updated.
package call;

import app.dispatch2.AggregatingTask;

import java.util.Set;

public abstract class WaiterStateUpdater {
    /** Stores waiters unless a set is already stored. */
    public abstract void setWaiters(AggregatingTask state, Set waiters);

    /** Lowers the remaining count by one and returns the new count. */
    public abstract int decrementWaiterCount(AggregatingTask state);
}
