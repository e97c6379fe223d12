// Stand-in for AndroidX NotificationCompat (Builder, Style, CallStyle): the members this app calls, built on android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class NotificationCompat {
    public static final int PRIORITY_MIN = -2;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MAX = 2;
    public static final int VISIBILITY_PUBLIC = 1;
    public static final int DEFAULT_ALL = -1;
    public static final String CATEGORY_CALL = "call";

    private NotificationCompat() {}

    /** A notification style that is applied to the platform builder when the notification is built. */
    public abstract static class Style {
        abstract void apply(Notification.Builder platform);
    }

    /** Call style: caller plus answer and decline actions (the platform CallStyle on API 31+). */
    public static class CallStyle extends Style {
        private final Person person;
        private final PendingIntent decline;
        private final PendingIntent answer;

        private CallStyle(Person person, PendingIntent decline, PendingIntent answer) {
            this.person = person;
            this.decline = decline;
            this.answer = answer;
        }

        public static CallStyle forIncomingCall(Person person, PendingIntent decline, PendingIntent answer) {
            if (person == null || person.name == null || person.name.length() == 0) {
                throw new IllegalArgumentException("person must have a non-empty name");
            }
            return new CallStyle(person, decline, answer);
        }

        @Override
        void apply(Notification.Builder platform) {
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                platform.setStyle(Notification.CallStyle.forIncomingCall(person.toAndroidPerson(), decline, answer));
            } else {
                // Below API 31 this adds two actions with no icon and fixed English titles,
                // whereas AndroidX uses its own localized, colored labels with icons.
                platform.addAction(new Notification.Action.Builder(null, "Decline", decline).build());
                platform.addAction(new Notification.Action.Builder(null, "Answer", answer).build());
            }
        }
    }

    public static class Builder {
        private final Notification.Builder platform;
        private Style style;

        public Builder(Context context, String channelId) {
            // The platform two-argument constructor exists only from API 26, whereas AndroidX's
            // builder takes a channel id on any API level.
            platform = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { platform.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { platform.setLargeIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { platform.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { platform.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { platform.setContentIntent(intent); return this; }
        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) { platform.setFullScreenIntent(intent, highPriority); return this; }
        public Builder setCategory(String category) { platform.setCategory(category); return this; }
        public Builder setPriority(int priority) { platform.setPriority(priority); return this; }
        public Builder setVisibility(int visibility) { platform.setVisibility(visibility); return this; }
        public Builder setOngoing(boolean ongoing) { platform.setOngoing(ongoing); return this; }
        public Builder setAutoCancel(boolean autoCancel) { platform.setAutoCancel(autoCancel); return this; }
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { platform.setOnlyAlertOnce(onlyAlertOnce); return this; }
        public Builder setDefaults(int defaults) { platform.setDefaults(defaults); return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) { platform.setProgress(max, progress, indeterminate); return this; }
        public Builder setStyle(Style style) { this.style = style; return this; }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            // The icon id is resolved in the android package, not in the app's own resources as
            // AndroidX does.
            platform.addAction(new Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource("android", icon), title, intent).build());
            return this;
        }

        public Notification build() {
            if (style != null) style.apply(platform);
            return platform.build();
        }
    }
}
