/*
 * Runs NativeCallDeclineWorker directly under Robolectric against the routes that DeclineRoutes
 * configures on StubServer, and reads each run's Result. The tests check which server answers end
 * the work with Success, which ask for Retry, and when a retry turns into Failure.
 */
package com.tortedex.kac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.DeclineRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeCallDeclineWorkerTest {
    @Before
    public void startServer() throws Exception {
        // Started before every test so each worker run has routes to contact.
        StubServer.start();
    }

    /**
     * Builds the worker's input Data from a room, a ticket and a creation time in epoch
     * milliseconds, and passes attempt as the run's attempt count, so a test can replay the same
     * decline as a later attempt.
     */
    private static Result run(String room, String ticket, long createdAt, int attempt) {
        Map<String, Object> input = new HashMap<>();
        input.put("room", room);
        input.put("caller", "alice@example.com");
        input.put("callee", "bob@example.com");
        input.put("ticket", ticket);
        input.put("createdAt", createdAt);
        WorkerParameters params = new WorkerParameters(new Data(input), attempt);
        return new NativeCallDeclineWorker(RuntimeEnvironment.getApplication(), params).doWork();
    }

    @Test
    public void expiredDecline_isDroppedWithoutContactingTheServer() {
        DeclineRoutes.bind("ticket-old", "room-old");

        // createdAt is 121 000 ms before now: the worker still reports Success, but the room's
        // request count stays 0, so an old decline ends without any network call.
        Result result = run("room-old", "ticket-old", System.currentTimeMillis() - 121_000L, 0);

        assertTrue(result instanceof Result.Success);
        assertEquals(0, DeclineRoutes.requests("room-old"));
    }

    @Test
    public void rejectedTicket_answeredAndGoneCalls_areDoneWithoutRetry() {
        long now = System.currentTimeMillis();
        DeclineRoutes.bind("ticket-409", "room-409");
        DeclineRoutes.answered("room-409");
        DeclineRoutes.bind("ticket-410", "room-410");
        DeclineRoutes.gone("room-410");

        // room-401 has no binding for unknown-ticket, room-409 is bound and marked answered, and
        // room-410 is bound and marked gone; all three runs end in Success rather than Retry.
        assertTrue(run("room-401", "unknown-ticket", now, 0) instanceof Result.Success);
        assertTrue(run("room-409", "ticket-409", now, 0) instanceof Result.Success);
        assertTrue(run("room-410", "ticket-410", now, 0) instanceof Result.Success);
        // The answered and gone rooms recorded no decline at all.
        assertEquals(0, DeclineRoutes.declines("room-409") + DeclineRoutes.declines("room-410"));
    }

    @Test
    public void serverErrors_areRetriedThenFail() {
        long now = System.currentTimeMillis();
        DeclineRoutes.bind("ticket-503", "room-503");
        DeclineRoutes.outage("room-503", 4);

        // Attempts 0 and 2 both get Retry while the route is failing, and attempt 3 gets Failure;
        // three runs produce three requests, so the last attempt still contacts the server before
        // it gives up.
        assertTrue(run("room-503", "ticket-503", now, 0) instanceof Result.Retry);
        assertTrue(run("room-503", "ticket-503", now, 2) instanceof Result.Retry);
        assertTrue(run("room-503", "ticket-503", now, 3) instanceof Result.Failure);
        assertEquals(3, DeclineRoutes.requests("room-503"));
    }
}
