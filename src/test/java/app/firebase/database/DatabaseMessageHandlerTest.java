/*
 * Drives DatabaseMessageHandler the way the plugin does: each numbered variant gets a fresh
 * handler, an argument list and a reply callback. The replies are collected in a queue. A success
 * reply is a one-element list, and a refusal has three elements with the message at index 1. The
 * tests take each app offline and back online with variants 19 and 11, and purge held writes with
 * variant 21. They check which operations answer at once, which are held, and which are later
 * answered by a fallback or as canceled. Other tests check path and URL validation, settings that
 * apply only before first use, and batched and ordered reads.
 */
package app.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.decoder.midi.MidiExtractor;
import com.google.firebase.datatransport.TransportRegistrar;
import container.ContainerExtractor;
import database.Database;
import hostapi.HostApp;
import hostapi.HostRequest;
import io.flutter.plugins.firebase.database.DatabasePigeonFirebaseApp;
import io.flutter.plugins.firebase.database.DatabaseReferenceRequest;
import io.flutter.plugins.firebase.database.QueryRequest;
import io.flutter.plugins.firebase.database.UpdateRequest;
import support.StreamExtractor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMessageHandlerTest {
    /**
     * Replies may be delivered on another thread, so a blocking queue lets each test wait for them
     * with a timeout.
     */
    private final LinkedBlockingQueue<List<?>> replies = new LinkedBlockingQueue<>();

    private static DatabasePigeonFirebaseApp app(String name, Boolean persistence, Long cacheSize) {
        // A null persistence flag or cache size leaves that setting unset, which the settings test
        // relies on.
        return new DatabasePigeonFirebaseApp(name, null, new DatabasePigeonFirebaseApp.Settings(persistence, cacheSize));
    }

    /** Sends (args...) to the variant as the plugin does and returns the reply, or null if none came. */
    private List<?> call(int variant, Object... args) throws InterruptedException {
        send(variant, args);
        return replies.poll(5, TimeUnit.SECONDS);
    }

    private void send(int variant, Object... args) {
        // The arguments are copied into a mutable ArrayList, and the callback casts each reply to
        // a list before queuing it.
        new DatabaseMessageHandler(variant).handleMessage(new ArrayList<>(Arrays.asList(args)),
            reply -> replies.add((List<?>) reply));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(DatabasePigeonFirebaseApp app, String path) throws InterruptedException {
        // The first element of a variant-13 reply is a map whose "snapshot" entry holds key,
        // value, priority and childKeys.
        return (Map<String, Object>) ((Map<String, Object>) call(13, app, new QueryRequest(path, null, null)).get(0))
            .get("snapshot");
    }

    private static void assertRefused(List<?> reply, String message) {
        // The refusal text is also the assertion message, so a failure shows what was actually
        // returned.
        assertEquals(3, reply.size());
        assertTrue(String.valueOf(reply.get(1)), String.valueOf(reply.get(1)).contains(message));
    }

    @Test
    public void refSetWithPriorityAndGetRoundTrip() throws Exception {
        DatabasePigeonFirebaseApp app = app("roundtrip", null, null);
        assertEquals("ada", ((P5.d_2) call(18, app, "users/ada").get(0)).a);
        // Both lookups are expected to give the same key, and a null path resolves to the root
        // "/".
        assertEquals("/", ((P5.d_2) call(18, app, (Object) null).get(0)).a);
        assertEquals("ada", ((P5.d_2) call(20, app, "https://roundtrip-default-rtdb.firebaseio.com/users/ada").get(0)).a);
        Map<String, Object> value = new HashMap<>();
        value.put("name", "Ada");
        assertEquals(Collections.singletonList(null),
            call(24, app, new DatabaseReferenceRequest("users/ada", value, "p1")));
        call(24, app, new DatabaseReferenceRequest("users/bob", "b", 2));
        // Before going offline, the value read back for users/ada is still null. The writes only
        // appear after variant 19 runs.
        assertNull(get(app, "users/ada").get("value"));

        call(19, app); // offline: the on-disconnect write runs
        Map<String, Object> snapshot = get(app, "users/ada");
        assertEquals("ada", snapshot.get("key"));
        assertEquals(value, snapshot.get("value"));
        assertEquals("p1", snapshot.get("priority"));
        assertEquals(Collections.singletonList("name"), snapshot.get("childKeys"));
        // The integer priority 2 reads back as the double 2.0.
        assertEquals(2.0, get(app, "users/bob").get("priority"));
    }

    @Test
    public void setPriorityFallsBackAfterThreeSecondsWhileTheWriteIsHeld() throws Exception {
        DatabasePigeonFirebaseApp app = app("fallback", null, null);
        call(24, app, new DatabaseReferenceRequest("a", "x", null));
        call(19, app);
        send(22, app, new DatabaseReferenceRequest("a", null, 7));
        // While offline, setPriority holds its reply, so no answer is expected within 300 ms.
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));
        // Advancing the main looper by three seconds fires the fallback. It answers [null] and
        // stores priority 7 as 7.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Collections.singletonList(null), replies.poll(5, TimeUnit.SECONDS));
        assertEquals(7.0, get(app, "a").get("priority"));
        call(11, app); // back online the held write completes; it must not answer twice
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));

        // online the write's completion answers and the fallback stays quiet
        assertEquals(Collections.singletonList(null), call(22, app, new DatabaseReferenceRequest("a", null, "b")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));

        // a held write purged before the fallback fires is answered as canceled
        call(19, app);
        send(22, app, new DatabaseReferenceRequest("a", null, "c"));
        send(21, app);
        List<?> first = replies.poll(5, TimeUnit.SECONDS);
        List<?> second = replies.poll(5, TimeUnit.SECONDS);
        // The purge's own reply and the canceled write's refusal can arrive in either order, so
        // whichever one has three elements is checked.
        assertRefused(first.size() == 3 ? first : second, "The write was canceled by the user.");
    }

    @Test
    public void refusals() throws Exception {
        DatabasePigeonFirebaseApp app = app("refusals", null, null);
        assertRefused(call(12, app, new QueryRequest(".info/connected", null, true)),
            "Can't call keepSynced() on .info paths.");
        // A keepSynced on an ordinary path succeeds, and after a read, "/rooms" is expected among
        // the kept-synced paths.
        assertEquals(Collections.singletonList(null), call(12, app, new QueryRequest("rooms", null, true)));
        get(app, "rooms");
        assertTrue(P5.k_2.b(app).repo.keptSynced.contains("/rooms"));
        assertRefused(call(18, app, "a.b"), "Invalid Firebase Database path: a.b");
        assertRefused(call(20, app, "https://other.firebaseio.com/x"), "Invalid URL");
        assertRefused(call(22, app, new DatabaseReferenceRequest(".info/x", null, "p")), "Invalid write location: /.info/x");
        assertRefused(call(25, app, new UpdateRequest("rooms", Collections.singletonMap("a#b", 1))),
            "Invalid Firebase Database path: a#b");

        DatabasePigeonFirebaseApp emulated = app("emulated", null, null);
        // 4294975376 is 2^32 + 8080. Because the expected port is 8080, only the low 32 bits of
        // the long are kept.
        assertEquals(Collections.singletonList(null), call(17, emulated, "10.0.2.2", 4294975376L));
        assertEquals(8080, P5.k_2.b(emulated).emulatorSettings.port);
        call(18, emulated, "x");
        // Variant 18 has already used the emulated instance, so a second useEmulator is refused.
        assertRefused(call(17, emulated, "10.0.2.2", 9000L),
            "Cannot call useEmulator() after instance has already been initialized.");
    }

    @Test
    public void settingsAppliedOnlyWhileUnsetAndBeforeFirstUse() throws Exception {
        DatabasePigeonFirebaseApp open = app("open", null, null);
        call(14, open, true);
        call(15, open, 2L * 1024 * 1024);
        Database database = P5.k_2.b(open);
        assertTrue(database.config.persistenceEnabled);
        assertEquals(2L * 1024 * 1024, database.config.cacheSizeBytes);

        DatabasePigeonFirebaseApp preset = app("preset", false, 5L * 1024 * 1024);
        // The preset app's settings are already set. These calls still answer [null], but the
        // config keeps false and 5 MiB.
        assertEquals(Collections.singletonList(null), call(14, preset, true));
        assertEquals(Collections.singletonList(null), call(15, preset, 20L * 1024 * 1024));
        assertFalse(P5.k_2.b(preset).config.persistenceEnabled);
        assertEquals(5L * 1024 * 1024, P5.k_2.b(preset).config.cacheSizeBytes);

        call(16, open, true);
        // Passing true to variant 16 is expected to set log level 1. After the path lookup on the
        // next line, both log-level and persistence changes are refused.
        assertEquals(1, database.config.logLevel);
        call(18, open, "x");
        assertRefused(call(16, open, false), "Calls to setLogLevel() must be made before any other usage");
        assertRefused(call(14, open, false), "Calls to setPersistenceEnabled() must be made before any other usage");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onDisconnectQueueAndPooledReads() throws Exception {
        DatabasePigeonFirebaseApp app = app("queue", null, null);
        Map<String, Object> update = new HashMap<>();
        update.put("r1/state", "left");
        update.put("r3", "kept");
        call(25, app, new UpdateRequest("rooms", update));
        call(23, app, new DatabaseReferenceRequest("rooms/r2", "gone", null));
        call(10, app, "rooms/r2"); // cancels the write queued for r2
        call(19, app);
        // offline the on-disconnect cancel and update wait for the server; purged, they are answered as failures
        send(10, app, "rooms/r3");
        send(25, app, new UpdateRequest("rooms", Collections.singletonMap("r4", "x")));
        // While offline, the on-disconnect cancel and the update are both held, so nothing is
        // answered within 300 ms.
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));
        send(21, app);
        int refused = 0;
        // The purge yields three replies. The two held operations are refused with three elements,
        // and the purge answers for itself.
        for (int i = 0; i < 3; i++) refused += replies.poll(5, TimeUnit.SECONDS).size() == 3 ? 1 : 0;
        assertEquals(2, refused);

        HostApp host = new HostApp("queue", null);
        List<Map<String, Object>> snapshots = (List<Map<String, Object>>) call(27, host,
            Arrays.asList("rooms/r1/state", "rooms/r2")).get(0);
        assertEquals("left", snapshots.get(0).get("value"));
        assertNull(snapshots.get(1).get("value"));

        Map<String, Object> orderByKey = new HashMap<>();
        orderByKey.put("type", "orderBy");
        orderByKey.put("name", "orderByKey");
        Map<String, Object> limit = new HashMap<>();
        limit.put("type", "limit");
        limit.put("name", "limitToLast");
        limit.put("limit", 1);
        Map<String, Object> last = (Map<String, Object>) call(26, host, "rooms",
            new HostRequest(Arrays.asList(orderByKey, limit))).get(0);
        // rooms holds r1 and r3: r2's write was canceled and the r4 update was purged. Ordered by
        // key and limited to the last one, the result is only r3.
        assertEquals(Collections.singletonMap("r3", "kept"), last.get("value"));
        assertEquals(3, call(26, null, "rooms", null).size()); // no app: answered as a failure
    }

    @Test
    public void extractorAndRegistrarFaces() throws Exception {
        // The same handler class also answers as extractor and registrar factories, chosen by the
        // variant number.
        assertTrue(new DatabaseMessageHandler(5).createExtractors()[0] instanceof StreamExtractor);
        assertTrue(new DatabaseMessageHandler(4).createExtractors()[0] instanceof ContainerExtractor);
        assertFalse(new DatabaseMessageHandler(10, null).supportsFormat(3, 'T', 'I', 'T', '2'));
        assertNull(new DatabaseMessageHandler(0).loadExtractor()); // no native FLAC library here
        assertTrue(new DatabaseMessageHandler(1).loadExtractor().newInstance() instanceof MidiExtractor);
        TransportRegistrar.Factory factory =
            (TransportRegistrar.Factory) new DatabaseMessageHandler(3).createComponents(type -> null);
        assertEquals("cct-legacy", factory.destination);
    }
}
