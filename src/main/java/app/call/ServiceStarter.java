package app.call;

import android.content.Context;
import android.content.Intent;

/** Starts a service that must call startForeground (API 26+). */
public final class ServiceStarter {
    private ServiceStarter() {}

    public static void startForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
