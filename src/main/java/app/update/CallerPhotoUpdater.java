/*
 * When the avatar arrives, it first checks that the showing counter and the call id still match
 * the current ones. It then rebuilds the notification through the captured builder and reposts it
 * under the same id.
 */
package app.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import app.call.ActiveCall;
import com.tortedex.kac.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives the caller's cropped avatar and reposts the incoming call notification with it, but
 * only while the same showing of the same call is current.
 */
public final class CallerPhotoUpdater implements Function1<Bitmap, Unit> {
    /**
     * The intentCounter value this notification was shown under; any other current value means the
     * avatar is stale.
     */
    private final long showing;
    private final String callId;
    private final NotificationManager manager;
    private final String title;
    private final NotificationCompat.Builder builder;
    private final PendingIntent fullScreenIntent;
    private final PendingIntent declineIntent;
    private final PendingIntent acceptIntent;
    private final int notificationId;

    public CallerPhotoUpdater(long showing, String callId, NotificationManager manager, String title,
                              NotificationCompat.Builder builder, PendingIntent fullScreenIntent,
                              PendingIntent declineIntent, PendingIntent acceptIntent, int notificationId) {
        this.showing = showing;
        this.callId = callId;
        this.manager = manager;
        this.title = title;
        this.builder = builder;
        this.fullScreenIntent = fullScreenIntent;
        this.declineIntent = declineIntent;
        this.acceptIntent = acceptIntent;
        this.notificationId = notificationId;
    }

    @Override
    public Unit invoke(Bitmap avatar) {
        // A later showing or an ended call bumps intentCounter, so a late avatar is dropped.
        if (MainActivity.intentCounter.get() != showing || !callId.equals(ActiveCall.currentCallId)) return Unit.INSTANCE;
        Person caller = new Person.Builder()
            .setName(title)
            .setIcon(IconCompat.createWithBitmap(avatar))
            .setImportant(true)
            .build();
        // Full-screen intent and call style are set again on the same builder with the same
        // decline and accept PendingIntents, so the repost acts like the first notification, now
        // with the photo.
        builder.setLargeIcon(avatar)
            .setFullScreenIntent(fullScreenIntent, true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, acceptIntent));
        Notification notification = builder.build();
        // Flags are set on the built Notification, so the repost stays ongoing and is not cleared
        // when the user dismisses notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Posting under the same id replaces any notification already shown under it instead of
        // adding a second one.
        manager.notify(notificationId, notification);
        return Unit.INSTANCE;
    }
}
