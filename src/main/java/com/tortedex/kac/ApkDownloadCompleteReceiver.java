/*
 * Posts an update-ready notification when a completion broadcast matches the download id in the
 * stored job record and that download's queried status is successful. Other actions, other ids or
 * a missing record end without effect.
 */
package com.tortedex.kac;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

import app.update.JobRecord;
import app.update.StatusSnapshot;
import app.update.UpdateDownloadHelper;

/** Handles the DownloadManager completion broadcast for the tracked update download. */
public final class ApkDownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Objects.equals(
                intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            return;
        }
        JobRecord record = UpdateDownloadHelper.readRecord(context);
        if (record == null) {
            return;
        }
        // A broadcast without the id extra reads as -1 and passes only if record.id is also -1.
        long completedDownloadId =
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (completedDownloadId != record.id) {
            return;
        }
        try {
            StatusSnapshot progress =
                    UpdateDownloadHelper.queryProgress(context, record);
            // A null snapshot or any status other than successful posts nothing, and any exception
            // thrown by the query or the notification is caught and ignored.
            if (progress != null && progress.status == DownloadManager.STATUS_SUCCESSFUL) {
                UpdateDownloadHelper.showReadyNotification(context, record);
            }
        } catch (Exception ignored) {
        }
    }
}
