package analytics;

import com.google.android.gms.common.internal.Preconditions;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import app.call.ImmutableList;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridges outgoing analytics into Firebase Analytics. Events are forwarded to
 * the Firebase `fcm` origin.
 */
public final class AnalyticsBridge implements m3.a_2 {
    private static final String FCM_ORIGIN = "fcm";

    public final AppMeasurementSdk fa;

    /**
     * ConsentListener reads this while holding the AnalyticsBridge class lock.
     */
    public static volatile AnalyticsBridge INSTANCE;

    public AnalyticsBridge(AppMeasurementSdk fa) {
        Preconditions.checkNotNull(fa);
        this.fa = fa;
        new ConcurrentHashMap<>();
    }

    /**
     * Returns without logging when the fcm origin is blocked, the name is blocked, or the bundle
     * has any restricted key. The checks run before any change, so a rejected bundle is left as it
     * was.
     */
    public void forwardEvent(String name, Bundle bundle) {
        // Nothing is logged when the fcm origin or the event name is blocked.
        if (n3.a_2.b.contains(FCM_ORIGIN)) return;
        if (n3.a_2.a.contains(name)) return;
        // Skip if bundle contains any restricted parameters.
        ImmutableList restricted = n3.a_2.c;
        int restrictedCount = restricted.size();
        boolean containsRestricted = false;
        for (int i = 0; i < restrictedCount; i++) {
            if (bundle.containsKey((String) restricted.get(i))) {
                containsRestricted = true;
                break;
            }
        }
        if (containsRestricted) return;

        // For _cmp events the same origin and parameter checks run again before the bundle is
        // tagged.
        if ("_cmp".equals(name)) {
            if (n3.a_2.b.contains(FCM_ORIGIN)) return;
            ImmutableList restrictedParams = n3.a_2.c;
            int restrictedParamCount = restrictedParams.size();
            boolean containsRestrictedParam = false;
            for (int i = 0; i < restrictedParamCount; i++) {
                if (bundle.containsKey((String) restrictedParams.get(i))) {
                    containsRestrictedParam = true;
                    break;
                }
            }
            if (containsRestrictedParam) return;

            // Mark campaign events as coming from the fcm integration.
            bundle.putString("_cis", "fcm_integration");
        }

        // Every event is logged under the fcm origin, whatever its name.
        fa.logEvent(FCM_ORIGIN, name, bundle);
    }

}
