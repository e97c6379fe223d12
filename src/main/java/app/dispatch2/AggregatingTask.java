package app.dispatch2;

import app.call.AbstractImmutableCollection;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Completes once every input future is done: with combine of their values, or with the first
 * failure. The failures seen are kept in the waiter set I, which is stored once; J counts the
 * inputs still running.
 */
public abstract class AggregatingTask extends AtomicWaiterState {
    public final AbstractImmutableCollection inputs;

    protected AggregatingTask(AbstractImmutableCollection inputs) {
        this.inputs = inputs;
        this.J = inputs.size();
    }

    /** Listens to every input; each one that finishes runs handleInputs through ActionRunnable 0. */
    public final void start() {
        if (inputs.isEmpty()) {
            set(combine(Collections.emptyList()));
            return;
        }
        for (Object input : inputs) {
            ((ListenableFuture) input).addListener(new ActionRunnable(0, this, inputs), MoreExecutors.directExecutor());
        }
    }

    /** Called once per finished input; the call that brings the count to 0 completes this task. */
    public final void handleInputs(AbstractImmutableCollection finished) {
        if (atomicHelper.decrementWaiterCount(this) != 0) {
            return;
        }
        List<Object> values = new ArrayList<>();
        Throwable firstFailure = null;
        for (Object input : finished) {
            try {
                values.add(((Future) input).get());
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                seenFailures().add(cause);
                if (firstFailure == null) {
                    firstFailure = cause;
                }
            }
        }
        if (firstFailure != null) {
            setException(firstFailure);
        } else {
            set(combine(values));
        }
    }

    /** The set of failures seen; when two threads race to make it, the first stored set is used. */
    public final Set seenFailures() {
        Set seen = I;
        if (seen == null) {
            atomicHelper.setWaiters(this, ConcurrentHashMap.newKeySet());
            seen = I;
        }
        return seen;
    }

    /** The result made from the inputs' values, in input order. */
    protected abstract Object combine(List<Object> values);
}
