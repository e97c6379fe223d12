package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import com.google.android.datatransport.cct.CctTransportBackend;
import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.CctRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {
    private static final String CCT = "https://admin.example" + CctRoutes.PATH;

    private static CctTransportBackend backend() {
        Map<Class<?>, Function<Object, Map<String, Object>>> encoders =
                Map.of(BatchedLogRequest.class, r -> Map.<String, Object>of("logRequest", ((BatchedLogRequest) r).getLogRequests()));
        return new CctTransportBackend(new DataEncoder(new JsonDataEncoderBuilder(encoders, Map.of(), null, true)), 10_000);
    }

    private static CctTransportBackend.HttpResponse send(List<Object> logRequests) throws Exception {
        CctTransportBackend.HttpRequest request = new CctTransportBackend.HttpRequest(new URL(CCT), new BatchedLogRequest(logRequests), "key-1");
        return new TaskDispatcher(0, backend()).doSend(request);
    }

    @Test
    public void cleanupDeletesExpiredEventsAndRecordsThemAsTooOldPerTransport() {
        SQLiteEventStore store = new SQLiteEventStore(RuntimeEnvironment.getApplication(), null, () -> 1_000_000L, new SQLiteEventStore.EventStoreConfig(600_000L));
        SQLiteDatabase db = store.getDb();
        Object[][] events = {{"cct", 100_000L}, {"cct", 300_000L}, {"fll", 399_999L}, {"fll", 400_000L}, {"cct", 900_000L}};
        for (Object[] event : events) {
            ContentValues values = new ContentValues();
            values.put("transport_name", (String) event[0]);
            values.put("timestamp_ms", (Long) event[1]);
            db.insert("events", null, values);
        }
        store.recordLogEventDropped(5, LogEventDropped.Reason.MESSAGE_TOO_OLD, "cct");

        assertEquals(3, new TaskDispatcher(17, store).execute());

        try (Cursor left = db.rawQuery("SELECT timestamp_ms FROM events ORDER BY timestamp_ms", new String[0])) {
            assertEquals(2, left.getCount());
            left.moveToFirst();
            assertEquals(400_000L, left.getLong(0));
        }
        try (Cursor drops = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY log_source", new String[0])) {
            assertEquals(2, drops.getCount());
            drops.moveToFirst();
            assertEquals("cct", drops.getString(0));
            assertEquals(LogEventDropped.Reason.MESSAGE_TOO_OLD.number, drops.getInt(1));
            assertEquals(7, drops.getInt(2));
            drops.moveToNext();
            assertEquals("fll", drops.getString(0));
            assertEquals(1, drops.getInt(2));
        }
    }

    @Test
    public void cctSendPostsGzipJsonWithHeadersAndReturnsTheParsedWait() throws Exception {
        StubServer.start();
        CctRoutes.answer(200, null, 4500L);

        CctTransportBackend.HttpResponse response = send(List.of(Map.of("source", "kac", "count", 2)));

        assertEquals(200, response.code);
        assertNull(response.redirectUrl);
        assertEquals(4500L, response.nextRequestMillis);
        CctRoutes.Received got = CctRoutes.received().get(0);
        assertEquals("POST", got.method);
        assertEquals("gzip", got.contentEncoding);
        assertEquals("application/json", got.contentType);
        assertEquals("key-1", got.apiKey);
        assertTrue(got.body, got.body.startsWith("{\"logRequest\":[{") && got.body.contains("\"source\":\"kac\""));
    }

    @Test
    public void redirectCodesHandBackTheLocationAndOtherCodesNoResult() throws Exception {
        StubServer.start();
        for (int code : new int[] {301, 302, 307}) {
            CctRoutes.answer(code, "https://admin.example/moved", 0L);
            CctTransportBackend.HttpResponse response = send(List.of());
            assertEquals(code, response.code);
            assertEquals(new URL("https://admin.example/moved"), response.redirectUrl);
        }
        for (int code : new int[] {400, 500}) {
            CctRoutes.answer(code, null, 99L);
            CctTransportBackend.HttpResponse response = send(List.of());
            assertEquals(code, response.code);
            assertNull(response.redirectUrl);
            assertEquals(0L, response.nextRequestMillis);
        }
    }

    @Test
    public void encodeErrorGives400WithoutSending() throws Exception {
        StubServer.start();
        CctRoutes.answer(200, null, 1L);

        CctTransportBackend.HttpResponse response = send(List.of(new Object()));

        assertEquals(400, response.code);
        assertTrue(CctRoutes.received().isEmpty());
    }

    @Test
    public void fidCacheIsClearedAndTokenRetriedOnlyOnTheMarker() throws Exception {
        File fidFile = File.createTempFile("fid", ".txt");
        Files.write(fidFile.toPath(), "fid-1".getBytes(StandardCharsets.UTF_8));
        TaskDispatcher dispatcher = new TaskDispatcher(0, new R2.X4_2(new i4.d_2(fidFile)));

        Task other = failed("SERVICE_NOT_AVAILABLE");
        assertSame(other, dispatcher.then(other));
        assertEquals("fid-1", Files.readString(fidFile.toPath()));

        Task retried = (Task) dispatcher.then(failed("FID_ALREADY_USED: taken"));
        assertTrue(retried.isSuccessful());
        String fid = Files.readString(fidFile.toPath());
        assertNotEquals("fid-1", fid);
        assertEquals("token:" + fid, retried.getResult());
    }

    private static Task failed(String message) {
        TaskCompletionSource source = new TaskCompletionSource();
        source.setException(new Exception(message));
        return source.getTask();
    }

    public static final class Throwing {
        public Throwing() {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void constructorErrorKeepsTheTargetsCause() throws Exception {
        try {
            new TaskDispatcher(23, Throwing.class.getConstructor()).construct();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Failed to invoke constructor '" + Throwing.class.getName() + "()' with no args", e.getMessage());
            assertTrue(e.getCause() instanceof IllegalStateException);
            assertEquals("boom", e.getCause().getMessage());
        }
    }

    @Test
    public void futureOfAFailedDeferredStaysPendingUntilItsRunningChildEnds() throws Exception {
        CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred((Job) null);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(deferred)), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
            started.countDown();
            Uninterruptibles.awaitUninterruptibly(release);
            return Unit.INSTANCE;
        });
        started.await();
        ListenableFuture<Object> future = CallbackToFutureAdapter.getFuture(new TaskDispatcher(0, deferred));

        deferred.completeExceptionally(new IllegalStateException("failed"));
        assertFalse(deferred.isCompleted());
        assertFalse(future.isDone());

        release.countDown();
        try {
            future.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("failed", e.getCause().getMessage());
        }
        assertTrue(deferred.isCompleted());
    }
}
