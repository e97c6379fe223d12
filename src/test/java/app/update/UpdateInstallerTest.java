/*
 * Tests the update channel of a started MainActivity by calling methods and listening for events
 * through the engine, as the Dart side does. Each test starts with a published build 2 served over
 * HTTP and an installed app signed with CERT. Downloads are carried out by hand: deliver fetches
 * the request's URL and reports progress to the download manager shadow. The tests follow the
 * download record, the progress and completion notifications, and install-session status
 * broadcasts. They also check origin and size limits on the release notice and the checks on the
 * downloaded APK's version, signer and bytes.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import app.call.ApkInstaller;
import com.tortedex.kac.ApkDownloadCompleteReceiver;
import com.tortedex.kac.ApkDownloadProgressService;
import com.tortedex.kac.ApkInstallStatusReceiver;
import com.tortedex.kac.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSigningInfo;
import server.ReleaseRoutes;
import server.StubServer;

/**
 * The update channel (TaskDispatcher variant 8) of a started MainActivity, called and listened to
 * as the Dart side does through the engine, against the release server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerTest {
    /**
     * CERT signs the installed app and the matching archive. OTHER_CERT differs, to trigger the
     * signer-mismatch refusal.
     */
    private static final byte[] CERT = {1, 2, 3, 4};
    private static final byte[] OTHER_CERT = {9, 8, 7, 6};

    private Application app;
    private ActivityController<MainActivity> screen;
    private FlutterEngine engine;
    private UpdateInstaller installer;
    private byte[] apk;

    /** Records the channel's answer. */
    static final class Answer implements MethodChannel.Result {
        /**
         * The fields are volatile because answers can come from another thread while waitFor polls
         * them.
         */
        volatile boolean done;
        volatile Object value;
        volatile String code;
        volatile String message;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String errorCode, String errorMessage, Object details) { code = errorCode; message = errorMessage; done = true; }
        @Override public void notImplemented() { code = "NOT_IMPLEMENTED"; done = true; }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // pendingInstallKey is static, so it is reset to stop one test's install status from
        // leaking into the next.
        ApkInstaller.pendingInstallKey = null;
        app = RuntimeEnvironment.getApplication();
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signingInfo = signingInfo(CERT);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        apk = makeApk();
        // Build 2 is published, and the downloaded file's archive info is made to report build 2
        // under the same key, so verification passes by default.
        ReleaseRoutes.publish(apk, 2, "2.0", "apk", false);
        reportArchive(2, CERT);
        open();
    }

    /** Starts the app and listens on the update events as the Dart side does. */
    private void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        engine = screen.get().getFlutterEngine();
        installer = screen.get().updateInstaller;
        // The listen call comes before any update call so every event is recorded in sentToDart. A
        // null code means it succeeded.
        assertNull(await(call(MainActivity.UPDATE_EVENTS_CHANNEL, "listen", null)).code);
    }

    @After
    public void tearDown() {
        // Cancelling stops any download still running, so it cannot affect the next test.
        if (installer != null) installer.cancel();
    }

    @Test
    public void infoReportsInstalledAndPublishedRelease() {
        Map<?, ?> info = (Map<?, ?>) await(call("info", null)).value;
        assertEquals("apk", info.get("mode"));
        // The installed build 1 is below the published build 2, so available is true. Republishing
        // build 1 makes it false.
        assertEquals(1L, info.get("installedBuild"));
        assertEquals(2L, info.get("build"));
        assertEquals(true, info.get("available"));
        assertEquals(false, info.get("ready"));

        ReleaseRoutes.publish(apk, 1, "1.0", "apk", false);
        assertEquals(false, ((Map<?, ?>) await(call("info", null)).value).get("available"));

        // When the install source is set to a store installer, mode becomes "store", and available
        // is still true.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        info = (Map<?, ?>) await(call("info", null)).value;
        assertEquals("store", info.get("mode"));
        assertEquals(true, info.get("available"));
    }

    @Test
    public void downloadFetchesPublishedApkWithProgress() throws Exception {
        Answer answer = call("download", null);
        assertEquals(ApkDownloadProgressService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        DownloadManager.Request request = awaitRequest();
        for (int part = 1; part <= 2; part++) {
            // Progress is reported at length*part/3 with integer division; for a length of 3000
            // that is 1000, then 2000. received is a long because the event values are Longs, and
            // equals on an Integer would never match.
            long received = apk.length * part / 3;
            deliver(request, (int) received, DownloadManager.STATUS_RUNNING);
            waitFor(() -> events().stream().anyMatch(e -> "downloading".equals(e.get("phase")) && e.get("bytesReceived").equals(received)));
        }
        deliver(request, apk.length, DownloadManager.STATUS_SUCCESSFUL);

        assertEquals(true, await(answer).value);
        assertEquals("ready", last().get("phase"));
        long previous = 0;
        for (Map<?, ?> event : events()) {
            // bytesReceived must never go down from one event to the next.
            assertTrue((Long) event.get("bytesReceived") >= previous);
            previous = (Long) event.get("bytesReceived");
        }
        assertTrue(Arrays.equals(apk, Files.readAllBytes(installer.downloadedFile.toPath())));

        JobRecord record = UpdateDownloadHelper.readRecord(app);
        // A completion broadcast carrying the record's id is expected to post a notification
        // titled "App update ready".
        new ApkDownloadCompleteReceiver().onReceive(app,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, record.id));
        assertEquals("App update ready", title(762106));

        // After the listener stops, cancelling the update must send no more events, even once the
        // looper is idle.
        call(MainActivity.UPDATE_EVENTS_CHANNEL, "cancel", null);
        int sent = events().size();
        await(call("cancel", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, events().size());
    }

    @Test
    public void reopenedAppTakesUpRecordedDownload() throws Exception {
        Answer first = call("download", null);
        DownloadManager.Request request = awaitRequest();
        deliver(request, apk.length / 2, DownloadManager.STATUS_RUNNING);
        // Destroying the screen answers the pending download as cancelled. The download record and
        // its request are expected to stay.
        screen.pause().stop().destroy();
        assertEquals("Download cancelled.", await(first).message);
        JobRecord record = UpdateDownloadHelper.readRecord(app);
        assertEquals(request, downloads().getRequest(record.id));

        open();
        Answer second = call("download", null);
        waitFor(() -> phaseSeen("downloading"));
        deliver(request, apk.length, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(true, await(second).value);
        // The reopened app takes up the same record. A request count of 1 shows no second request
        // was enqueued.
        assertEquals(record, UpdateDownloadHelper.readRecord(app));
        assertEquals(1, downloads().getRequestCount());

        assertEquals(true, ((Map<?, ?>) await(call("info", null)).value).get("ready"));
        assertNull(await(call("install", null)).code);
        // The install key is only set once the session's status broadcast has been handled, so the
        // test waits for it.
        waitFor(() -> ApkInstaller.pendingInstallKey != null);
        assertTrue(phaseSeen("verifying"));
    }

    @Test
    public void installCommitsSessionAndStatusReachesListener() throws Exception {
        download();
        Answer answer = call("install", null);
        assertNull(await(answer).code);
        waitFor(() -> ApkInstaller.pendingInstallKey != null);

        // Robolectric's commit sends the status broadcast without EXTRA_STATUS, read as STATUS_FAILURE.
        String status = "Android could not install the update. (status 1)";
        assertEquals(status, ApkInstaller.pendingInstallKey);
        waitFor(() -> status.equals(last().get("message")));
        assertTrue(phaseSeen("verifying"));
        assertEquals("ready", last().get("phase"));
        // After the status is handled, the stored session id is gone, so the default -1 is read.
        assertEquals(-1, sessionPrefs().getInt("id", -1));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        Answer download = call("download", null);
        awaitRequest();
        assertTrue(await(call("cancel", null)).done);

        assertEquals("Download cancelled.", await(download).message);
        assertTrue(phaseSeen("cancelled"));
        // Cancelling removes both the download record and the download manager request.
        assertNull(UpdateDownloadHelper.readRecord(app));
        assertEquals(0, downloads().getRequestCount());

        // The progress notification's Cancel answers the same way.
        download = call("download", null);
        awaitRequest();
        // Starting the progress service with the cancel action is expected to answer the running
        // download the same way.
        Robolectric.buildService(ApkDownloadProgressService.class, new Intent("com.tortedex.kac.CANCEL_UPDATE_DOWNLOAD"))
                .create().startCommand(0, 1);
        assertEquals("Download cancelled.", await(download).message);
    }

    @Test
    public void releaseNoticeIsCappedAt64KiB() {
        String head = "{\"available\":false,\"pad\":\"";
        // The notice length is head + (65536 - head - 2) + 2 = 65536 characters, all ASCII, so
        // exactly 64 KiB is accepted. One more character is refused with code UPDATE.
        ReleaseRoutes.overrideNotice(head + "x".repeat(65536 - head.length() - 2) + "\"}");
        assertEquals(false, ((Map<?, ?>) await(call("info", null)).value).get("available"));

        ReleaseRoutes.overrideNotice(head + "x".repeat(65537 - head.length() - 2) + "\"}");
        Answer answer = await(call("info", null));
        assertEquals("UPDATE", answer.code);
        assertEquals("Invalid update response.", answer.message);
    }

    @Test
    public void onlyTheUpdateOriginIsAccepted() throws Exception {
        // Each address changes one part of the accepted origin: the scheme, the host, the port,
        // user info, a query or a fragment.
        for (String url : new String[] {"http://admin.app.example/x", "https://admin.example/x", "https://admin.app.example:8443/x",
                "https://u:p@admin.app.example/x", "https://admin.app.example/x?y=1", "https://admin.app.example/x#y"}) {
            Exception error = assertThrows(IllegalArgumentException.class, () -> installer.openVerifiedConnection(new URL(url)));
            assertEquals("The update address could not be verified.", error.getMessage());
        }
        // An explicit port 443 is accepted, the same as leaving out the default HTTPS port.
        installer.openVerifiedConnection(new URL("https://admin.app.example:443/api/admin-notices/app-release/current")).disconnect();
    }

    @Test
    public void secondOperationIsBusy() throws Exception {
        call("download", null);
        awaitRequest();
        // A second download while the first is running is answered BUSY at once.
        Answer second = await(call("download", null));
        assertEquals("BUSY", second.code);
    }

    @Test
    public void sameVersionIsRefused() throws Exception {
        // The archive now reports build 1, and verifyApk is expected to refuse it with the
        // already-installed message.
        reportArchive(1, CERT);
        File file = new File(app.getExternalFilesDir(null), "kac-update-2.apk");
        Exception error = assertThrows(IllegalArgumentException.class, () -> installer.verifyApk(file, 1, "1.0"));
        assertEquals("This update is already installed, or an older build was uploaded.", error.getMessage());
    }

    @Test
    public void otherSignerIsRefused() throws Exception {
        download();
        reportArchive(2, OTHER_CERT);
        assertInstallFails("This APK uses a different signing key. Your current app was not changed. Contact support.");
    }

    @Test
    public void shortOrChangedFileIsRefused() throws Exception {
        download();
        byte[] changed = apk.clone();
        // Flipping the low bit of the last byte keeps the length but changes the content. The next
        // write is one byte short instead.
        changed[changed.length - 1] ^= 1;
        Files.write(installer.downloadedFile.toPath(), changed);
        assertInstallFails("The APK installation copy is incomplete or changed. Download it again.");

        Files.write(installer.downloadedFile.toPath(), Arrays.copyOf(apk, apk.length - 1));
        assertInstallFails("The APK installation copy is incomplete or changed. Download it again.");

        // Downloading again replaces the finished record, and the progress service shows it.
        long stale = UpdateDownloadHelper.readRecord(app).id;
        call("download", null);
        // A new download reports "downloading" at once, and again after its new record replaces
        // the finished one.
        assertEquals("downloading", UpdateDownloadHelper.getState(app).getState());
        waitFor(() -> UpdateDownloadHelper.readRecord(app).id != stale);
        assertEquals("downloading", UpdateDownloadHelper.getState(app).getState());
    }

    @Test
    public void eachInstallerStatusHasItsMessage() {
        // With no listener, the receiver's result can only be seen through pendingInstallKey and
        // the notification.
        ApkInstaller.installListener = null;
        Map<Integer, String> messages = new HashMap<>();
        messages.put(PackageInstaller.STATUS_FAILURE_ABORTED, "Installation cancelled. Tap Install update to retry.");
        messages.put(PackageInstaller.STATUS_FAILURE_BLOCKED,
                "Android blocked installation. Check installation permission and device restrictions.");
        messages.put(PackageInstaller.STATUS_FAILURE_INVALID, "Android rejected the APK package.");
        messages.put(PackageInstaller.STATUS_FAILURE_CONFLICT,
                "Android reported an app or signing-key conflict. Your existing app was kept.");
        messages.put(PackageInstaller.STATUS_FAILURE_STORAGE, "Android needs more free storage to install this update.");
        messages.put(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "Android reported that this APK is incompatible with this device.");
        messages.put(PackageInstaller.STATUS_FAILURE, "Android could not install the update.");
        for (Map.Entry<Integer, String> entry : messages.entrySet()) {
            // The session id is written again on each pass because handling a status clears it.
            // Its value 7 matches the session in the intent's data.
            sessionPrefs().edit().putInt("id", 7).commit();
            new ApkInstallStatusReceiver().onReceive(app, statusIntent(7, entry.getKey()));
            // For example, STATUS_FAILURE gives "Android could not install the update. (status
            // 1)".
            String expected = entry.getValue() + " (status " + entry.getKey() + ")";
            assertEquals(expected, ApkInstaller.pendingInstallKey);
            assertEquals(expected, text(762106));
        }

        sessionPrefs().edit().putInt("id", 7).commit();
        // A pending-user-action status that carries an intent is expected to post "Finish app
        // update" instead of a failure message.
        Intent pending = statusIntent(7, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm"));
        new ApkInstallStatusReceiver().onReceive(app, pending);
        assertEquals("Finish app update", title(762106));
    }

    private void assertInstallFails(String message) {
        // Clearing the sent messages makes phaseSeen and last only see this install attempt.
        engine.sentToDart.clear();
        assertNull(await(call("install", null)).code);
        waitFor(() -> phaseSeen("error"));
        assertEquals(message, last().get("message"));
        assertEquals(-1, sessionPrefs().getInt("id", -1));
    }

    private void download() throws Exception {
        Answer answer = call("download", null);
        deliver(awaitRequest(), apk.length, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(true, await(answer).value);
    }

    private Answer call(String method, Object args) {
        return call(MainActivity.UPDATE_CHANNEL, method, args);
    }

    private Answer call(String channel, String method, Object args) {
        Answer answer = new Answer();
        // The call is answered asynchronously, so callers wait on the returned Answer with await.
        engine.callFromDart(channel, method, args, answer);
        return answer;
    }

    /** The events sent to the Dart side on the update events channel. */
    private List<Map<?, ?>> events() {
        List<Map<?, ?>> events = new ArrayList<>();
        for (Object[] sent : engine.sentToDart) {
            // Each sent entry holds the channel at index 0 and the MethodCall at index 1. Only
            // event-channel entries are kept.
            if (MainActivity.UPDATE_EVENTS_CHANNEL.equals(sent[0])) events.add((Map<?, ?>) ((MethodCall) sent[1]).arguments);
        }
        return events;
    }

    private Map<?, ?> last() {
        List<Map<?, ?>> events = events();
        // If no event has been sent, this throws IndexOutOfBoundsException.
        return events.get(events.size() - 1);
    }

    private Answer await(Answer answer) {
        waitFor(() -> answer.done);
        return answer;
    }

    private void waitFor(BooleanSupplier condition) {
        // The condition is polled for up to 20 seconds. Each round runs tasks posted to the main
        // looper, then sleeps 20 ms so background threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean phaseSeen(String phase) {
        return events().stream().anyMatch(e -> phase.equals(e.get("phase")));
    }

    private DownloadManager.Request awaitRequest() {
        waitFor(() -> UpdateDownloadHelper.readRecord(app) != null);
        // The request is looked up by the id in the download record, once that record exists.
        return downloads().getRequest(UpdateDownloadHelper.readRecord(app).id);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Plays the system downloader: fetches the request's URL and reports the bytes written so far. */
    private void deliver(DownloadManager.Request request, int bytes, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        byte[] body;
        // The whole body is fetched from the request's URI, but only the first bytes are written
        // to the destination. The total size is the full length, so progress is bytes out of
        // body.length.
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            body = in.readAllBytes();
        }
        Files.write(new File(shadow.getDestination().getPath()).toPath(), Arrays.copyOf(body, bytes));
        shadow.setTotalSize(body.length);
        shadow.setBytesSoFar(bytes);
        shadow.setStatus(status);
    }

    private void reportArchive(long code, byte[] cert) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(code);
        archive.versionName = code + ".0";
        archive.signingInfo = signingInfo(cert);
        // The archive info is registered for the kac-update-2.apk path in external files, which is
        // the file sameVersionIsRefused also verifies.
        File file = new File(app.getExternalFilesDir(null), "kac-update-2.apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
    }

    private static SigningInfo signingInfo(byte[] cert) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(cert)});
        return info;
    }

    private static byte[] makeApk() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single entry of 300000 zero bytes is written through the ZIP stream. The length of the
        // resulting byte array is what progress and the byte checks use.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[300000]);
        }
        return out.toByteArray();
    }

    private android.content.SharedPreferences sessionPrefs() {
        return app.getSharedPreferences("kac_apk_install_session_v1", Context.MODE_PRIVATE);
    }

    private Intent statusIntent(int session, int status) {
        // The session id is carried in the data URI's path, and the status is carried as
        // PackageInstaller.EXTRA_STATUS.
        return new Intent("com.tortedex.kac.APK_INSTALL_STATUS")
                .setData(android.net.Uri.parse("kac-update-install://session/" + session))
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String title(int id) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text(int id) {
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
