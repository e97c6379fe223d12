/*
 * Handles PackageInstaller results for the single session whose id is kept in private preferences,
 * checking the broadcast's data URI against that id. A pending-user-action status sends the
 * installer's confirmation intent to ApkInstaller.installListener, or to a notification when the
 * listener is absent or returns false, and keeps the session stored. Any other status clears the
 * session and builds a message with the status appended. That message is stored in
 * ApkInstaller.pendingInstallKey and offered to the listener, and a failure the listener does not
 * take becomes a notification.
 */
package com.tortedex.kac;

import text.MessageUtils;

import bridge.BridgeCallback;

import app.call.ApkInstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import java.util.Objects;

/**
 * Receives PackageInstaller status broadcasts for the stored install session and passes them to
 * the registered install listener. When the listener does not handle a result, a notification is
 * posted instead.
 */
public final class ApkInstallStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Objects.equals(intent.getAction(), "com.tortedex.kac.APK_INSTALL_STATUS")) {
            return;
        }

        SharedPreferences preferences =
                context.getSharedPreferences(
                        "kac_apk_install_session_v1", Context.MODE_PRIVATE);
        // A negative id, including the -1 default when nothing is stored, means no session is
        // tracked.
        int callbackSessionId = preferences.getInt("id", -1);
        if (callbackSessionId < 0) {
            return;
        }
        Uri dataUri = intent.getData();
        if (dataUri == null
                || !Objects.equals(
                        dataUri.toString(),
                        "kac-update-install://session/" + callbackSessionId)) {
            return;
        }

        int status =
                intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
        // A missing status message is read as an empty string, so the truncation and blank checks
        // below never see null.
        String statusMessage = Objects.toString(
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), "");
        String userFacingMessage = MessageUtils.truncate(
                700,
                statusMessage);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From Android 13 the typed getParcelableExtra overload is used; older versions use
            // the untyped call with a cast.
            Intent confirmationIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent the user cannot approve the install, so the listener
            // is told it failed; the session id stays stored.
            if (confirmationIntent == null) {
                BridgeCallback listener = ApkInstaller.installListener;
                if (listener != null) {
                    listener.invoke(
                            PackageInstaller.STATUS_FAILURE,
                            "Android did not provide installation confirmation. "
                                    + "Tap Install update to retry.",
                            null);
                }
                return;
            }
            BridgeCallback listener = ApkInstaller.installListener;
            // The listener's Boolean result says whether it handled the prompt. When there is no
            // listener or it returns false, the user can finish the install from a notification.
            if (listener == null || !(Boolean)
                    listener.invoke(
                            status,
                            "Confirm Update in the Android installer.",
                            confirmationIntent)) {
                ApkInstaller.showInstallResultNotification(
                        context,
                        "Finish app update",
                        "Tap to confirm installation.",
                        confirmationIntent);
            }
            // Returning here keeps the stored session id, so a later final status for the same
            // session still passes the checks above.
            return;
        }

        // A final status ends the session, so the stored session id is cleared.
        preferences.edit().clear().commit();

        String userMessage;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                userMessage = "Update installed. Open the app again.";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                userMessage = "Installation cancelled. Tap Install update to retry.";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                userMessage = "Android blocked installation. Check installation permission "
                        + "and device restrictions.";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                userMessage = "Android rejected the APK package.";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                userMessage =
                        "Android reported an app or signing-key conflict. " +
                                "Your existing app was kept.";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                userMessage = "Android needs more free storage to install this update.";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                userMessage = "Android reported that this APK is incompatible with this device.";
                break;
            default:
                userMessage = "Android could not install the update.";
                break;
        }

        // An unlisted status 42 with empty installer text gives "Android could not install the
        // update. (status 42)". Installer text is appended only to non-success results.
        String diagnosticMessage = userMessage;
        if (!MessageUtils.isBlank(userFacingMessage)
                && status != PackageInstaller.STATUS_SUCCESS) {
            diagnosticMessage += " (status " + status + "): "
                    + MessageUtils.truncate(
                            700,
                            userFacingMessage);
        } else {
            diagnosticMessage += " (status " + status + ")";
        }

        ApkInstaller.pendingInstallKey = diagnosticMessage;

        BridgeCallback listener = ApkInstaller.installListener;
        boolean delivered = listener != null
                && (Boolean) listener.invoke(status, diagnosticMessage, null);
        // A success that no listener takes posts nothing. An undelivered failure gets a
        // notification whose tap opens MainActivity with the OPEN_DOWNLOADED_UPDATE action.
        if (!delivered && status != PackageInstaller.STATUS_SUCCESS) {
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.setAction("com.tortedex.kac.OPEN_DOWNLOADED_UPDATE");
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking another copy.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ApkInstaller.showInstallResultNotification(
                    context,
                    "App update not installed",
                    diagnosticMessage,
                    openIntent);
        }
    }
}
