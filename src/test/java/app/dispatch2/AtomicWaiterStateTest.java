/*
 * Tests an aggregating task that waits on several futures and combines their results once every
 * input has finished. A small Sum subclass adds the results as integers. One test finishes the
 * inputs one at a time and expects get to return the total. Another fails one input and expects
 * its cause from get and in I. The last test runs two waiter-state helpers through the same steps.
 */
package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.call.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import frozen.FrozenListBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtomicWaiterStateTest {

    /**
     * The combine step turns the inputs' results into one Integer, so two inputs set to 3 and 4
     * make get return 7.
     */
    private static final class Sum extends AggregatingTask {
        Sum(ImmutableList inputs) {
            super(inputs);
        }

        @Override
        protected Object combine(List<Object> values) {
            int sum = 0;
            for (Object value : values) {
                // Each value is cast to Integer, so a result of any other type throws
                // ClassCastException here instead of being skipped.
                sum += (Integer) value;
            }
            return sum;
        }
    }

    private static ImmutableList inputs(Object... futures) {
        FrozenListBuilder builder = FrozenListBuilder.builder();
        for (Object future : futures) {
            builder.add(future);
        }
        return builder.build();
    }

    @Test
    public void completesWhenLastInputFinishes() throws Exception {
        SettableFuture<Integer> first = SettableFuture.create();
        SettableFuture<Integer> second = SettableFuture.create();
        Sum sum = new Sum(inputs(first, second));
        sum.start();
        assertEquals(2, sum.J);
        first.set(3);
        assertEquals(1, sum.J);
        assertFalse(sum.isDone());
        second.set(4);
        assertEquals(0, sum.J);
        assertEquals(7, sum.get());
    }

    @Test
    public void failureCompletesWithFirstCauseAndIsRecorded() throws Exception {
        SettableFuture<Integer> ok = SettableFuture.create();
        SettableFuture<Integer> bad = SettableFuture.create();
        Sum sum = new Sum(inputs(ok, bad));
        sum.start();
        IllegalStateException cause = new IllegalStateException("boom");
        // The bad input fails before the good one completes, so get is expected to report this
        // first cause even after the later success.
        bad.setException(cause);
        ok.set(1);
        try {
            sum.get();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
        assertTrue(sum.I.contains(cause));
    }

    @Test
    public void waiterCasOnlyFirstWins() {
        // The default helper must be the reflective one, and the loop repeats the checks on the
        // synchronized helper so both behave alike.
        assertTrue(AtomicWaiterState.atomicHelper instanceof ReflectiveAtomicHelper);
        for (call.WaiterStateUpdater helper : new call.WaiterStateUpdater[] {AtomicWaiterState.atomicHelper, new SynchronizedAtomicHelper()}) {
            Sum state = new Sum(inputs(SettableFuture.create(), SettableFuture.create()));
            Set firstSet = new HashSet();
            helper.setWaiters(state, firstSet);
            // The second setWaiters is expected to leave the first set in place, and with two
            // inputs the decrements are expected to return 1 and then 0.
            helper.setWaiters(state, new HashSet());
            assertSame(firstSet, state.I);
            assertEquals(1, helper.decrementWaiterCount(state));
            assertEquals(0, helper.decrementWaiterCount(state));
        }
    }
}
