package app.update;

import F6.a_2;

import android.content.pm.PackageInfo;

import org.json.JSONObject;

import t6.d_2;
import u6.u_2;

public final class UpdateStatusProvider implements a_2 {
    public final UpdateInstaller owner;
    public final boolean requiredPolicy;

    public UpdateStatusProvider(UpdateInstaller owner, boolean requiredPolicy) {
        this.owner = owner;
        this.requiredPolicy = requiredPolicy;
    }

    @Override
    public Object b() {
        PackageInfo info = owner.getInstalledPackageInfo();
        boolean storeOnly = owner.isInstalledFromPlayStore() || !owner.canSideloadUpdate();
        // Without a required policy, store-only installs return at once with available=true and no
        // remote fetch.
        if (!requiredPolicy && storeOnly) {
            return owner.releaseNotice = u_2.d(
                new d_2("mode", "store"),
                new d_2("installedVersion", info.versionName),
                new d_2("installedBuild", UpdateInstaller.getVersionCode(info)),
                new d_2("available", true)
            );
        }
        JSONObject res = owner.fetchReleaseNotice(requiredPolicy);
        long remoteVersion = res.optLong("version_code", 0L);
        boolean remoteAvail = res.optBoolean("available", false);
        // An update needs a published release with a higher code. With 41 installed, remote 42
        // counts and remote 41 does not.
        boolean updateAvail = remoteAvail && remoteVersion > UpdateInstaller.getVersionCode(info);
        // A file downloaded for another version code is discarded, so ready becomes false.
        if (owner.expectedVersionCode != remoteVersion) {
            owner.downloadedFile = null;
        }
        // Store-only installs always report store mode, whatever the server sends.
        String mode = storeOnly ? "store" : res.optString("mode", "apk");
        return owner.releaseNotice = u_2.d(
            new d_2("mode", mode),
            new d_2("installedVersion", info.versionName),
            new d_2("installedBuild", UpdateInstaller.getVersionCode(info)),
            new d_2("version", res.optString("version_name", "")),
            new d_2("build", remoteVersion),
            new d_2("requiredPolicy", requiredPolicy),
            new d_2("bytes", res.optLong("bytes", 0L)),
            new d_2("published", res.optBoolean("available", false)),
            new d_2("available", updateAvail),
            new d_2("ready", updateAvail && owner.downloadedFile != null && owner.downloadedFile.isFile()),
            new d_2("backgroundDownload", UpdateDownloadHelper.readRecord(owner.activity) != null)
        );
    }
}
