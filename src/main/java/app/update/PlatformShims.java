package app.update;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.MediaCodecInfo;

/** Calls into platform APIs newer than the minimum SDK. */
public final class PlatformShims {
    private PlatformShims() {}

    /** API 34+: RingingService's notification (id 987654) as a phone-call foreground service. */
    public static void startRingingForeground(Service service, Notification notification) {
        service.startForeground(987654, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }

    /** Called before the API 29 performance-point classes are used; they need no set-up. */
    public static void prepare() {}

    /** 1280x720 at 60 fps (API 29+). */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint hd60PerformancePoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }
}
