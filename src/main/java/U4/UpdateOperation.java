package U4;

import android.app.DownloadManager;
import app.update.JobRecord;
import app.update.StatusSnapshot;
import app.update.UpdateDownloadHelper;
import app.update.UpdateInstaller;
import io.flutter.plugin.common.MethodCall;
import kotlin.jvm.functions.Function0;
import org.json.JSONObject;

/**
 * Merged lambda class; variant 11 is the update channel's "download" operation, run by
 * UpdateInstaller.startOperation on its executor.
 */
public final class UpdateOperation implements Function0<Object> {
    private final int variant;
    private final Object first;
    private final Object second;

    public UpdateOperation(int variant, Object first, Object second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        if (variant != 11) throw new IllegalStateException("unknown variant " + variant);
        UpdateInstaller installer = (UpdateInstaller) first;
        try {
            return download(installer, (MethodCall) second);
        } catch (RuntimeException | InterruptedException error) {
            // A closed screen leaves the download to DownloadManager, to be found on the next
            // start; a failed or cancelled one leaves nothing behind, so the progress service stops.
            if (installer.cancelled) UpdateDownloadHelper.endPreparing(installer.activity);
            else UpdateDownloadHelper.clearDownload(installer.activity);
            installer.setDownloadStarted(false);
            if (error instanceof InterruptedException) throw new IllegalStateException("Download cancelled.");
            throw (RuntimeException) error;
        }
    }

    /**
     * Fetches the published release and downloads its APK, or takes up the recorded download of
     * that release when this screen has not downloaded yet (the app was closed meanwhile), and
     * reports progress until it is complete.
     */
    private static Object download(UpdateInstaller installer, MethodCall call) throws InterruptedException {
        JSONObject notice = installer.fetchReleaseNotice(Boolean.TRUE.equals(call.argument("requiredOnly")));
        long build = notice.optLong("version_code", 0L);
        long bytes = notice.optLong("bytes", 0L);
        String hash = notice.optString("sha256", "");
        if (!notice.optBoolean("available", false) || build <= UpdateInstaller.getVersionCode(installer.getInstalledPackageInfo())) {
            throw new IllegalStateException("No newer update is published.");
        }
        if (bytes <= 0L || !hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid update response.");
        boolean resume = !installer.getDownloadStarted();
        installer.setReady(false);
        installer.downloadedFile = null;
        installer.expectedVersionCode = build;
        installer.setDownloadStarted(true);
        installer.setDownloadTotal(bytes);
        JobRecord record = resume ? UpdateDownloadHelper.readRecord(installer.activity) : null;
        StatusSnapshot recorded = record == null ? null : UpdateDownloadHelper.queryProgress(installer.activity, record);
        if (recorded != null && recorded.status != DownloadManager.STATUS_FAILED
                && record.build == build && hash.equals(record.hash)) {
            UpdateDownloadHelper.endPreparing(installer.activity);
        } else {
            record = UpdateDownloadHelper.enqueue(installer.activity, build, notice.optString("version_name", ""), hash, bytes);
        }
        while (true) {
            if (installer.cancelled || installer.getCancelRequested().get()) throw new IllegalStateException("Download cancelled.");
            StatusSnapshot progress = UpdateDownloadHelper.queryProgress(installer.activity, record);
            // The notification's Cancel removed the record: a cancel, as the channel's.
            if (UpdateDownloadHelper.readRecord(installer.activity) == null) throw new IllegalStateException("Download cancelled.");
            if (progress == null || progress.status == DownloadManager.STATUS_FAILED) {
                throw new IllegalStateException("Download failed. Please retry.");
            }
            installer.setDownloadDone(progress.received);
            if (progress.status == DownloadManager.STATUS_SUCCESSFUL) break;
            installer.postProgress("downloading", "Downloading update…", progress.received, bytes);
            Thread.sleep(300);
        }
        installer.downloadedFile = UpdateDownloadHelper.apkFile(installer.activity, record);
        installer.setReady(true);
        installer.postProgress("ready", "Download complete. Tap Install update.", bytes, bytes);
        return true;
    }
}
