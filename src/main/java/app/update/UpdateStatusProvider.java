/*
 * Builds the update status map for an UpdateInstaller and stores it as the owner's releaseNotice
 * before returning it. An app that is store-installed or cannot sideload gets a short store-mode
 * map unless a required policy is requested. Otherwise the remote release notice is fetched and
 * its version code compared with the installed build. A downloaded file for a different version is
 * cleared, and the map reports whether an update is available and already downloaded.
 */
package app.update;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import android.content.pm.PackageInfo;

import org.json.JSONObject;

public final class UpdateStatusProvider implements Function0<Object> {
    public final UpdateInstaller owner;
    public final boolean requiredPolicy;

    public UpdateStatusProvider(UpdateInstaller owner, boolean requiredPolicy) {
        this.owner = owner;
        this.requiredPolicy = requiredPolicy;
    }

    @Override
    public Object invoke() {
        PackageInfo info = owner.getInstalledPackageInfo();
        // storeOnly is true when the app came from the Play Store or when sideloading is not
        // possible.
        boolean storeOnly = owner.isInstalledFromPlayStore() || !owner.canSideloadUpdate();
        // Without requiredPolicy, a store-only install skips the remote fetch and always reports
        // available as true.
        if (!requiredPolicy && storeOnly) {
            return owner.releaseNotice = MapsKt.mapOf(
                new Pair<>("mode", "store"),
                new Pair<>("installedVersion", info.versionName),
                new Pair<>("installedBuild", UpdateInstaller.getVersionCode(info)),
                new Pair<>("available", true)
            );
        }
        JSONObject res = owner.fetchReleaseNotice(requiredPolicy);
        long remoteVersion = res.optLong("version_code", 0L);
        boolean remoteAvail = res.optBoolean("available", false);
        // Installed build 40 with remote version_code 41 and available true gives updateAvail
        // true; a missing version_code reads as 0, so it never counts as newer.
        boolean updateAvail = remoteAvail && remoteVersion > UpdateInstaller.getVersionCode(info);
        // A file downloaded for a different expected version does not match this notice, so it is
        // dropped and ready becomes false.
        if (owner.expectedVersionCode != remoteVersion) {
            owner.downloadedFile = null;
        }
        // When requiredPolicy is true, storeOnly still forces store mode here.
        String mode = storeOnly ? "store" : res.optString("mode", "apk");
        // ready needs an available update and a downloaded file that exists as a regular file;
        // published repeats the remote flag whatever the version.
        return owner.releaseNotice = MapsKt.mapOf(
            new Pair<>("mode", mode),
            new Pair<>("installedVersion", info.versionName),
            new Pair<>("installedBuild", UpdateInstaller.getVersionCode(info)),
            new Pair<>("version", res.optString("version_name", "")),
            new Pair<>("build", remoteVersion),
            new Pair<>("requiredPolicy", requiredPolicy),
            new Pair<>("bytes", res.optLong("bytes", 0L)),
            new Pair<>("published", res.optBoolean("available", false)),
            new Pair<>("available", updateAvail),
            new Pair<>("ready", updateAvail && owner.downloadedFile != null && owner.downloadedFile.isFile()),
            new Pair<>("backgroundDownload", UpdateDownloadHelper.readRecord(owner.activity) != null)
        );
    }
}
