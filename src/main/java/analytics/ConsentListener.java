/*
 * Reacts to changes in the data-collection default by passing the new enabled flag to the
 * measurement SDK held by the shared AnalyticsBridge instance. It needs AnalyticsBridge.INSTANCE
 * to be set before any event arrives.
 */
package analytics;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.internal.measurement.s3_2;
import com.google.android.gms.internal.measurement.w3_2;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

/**
 * Listens for changes to the user's analytics consent.
 */
public final class ConsentListener implements EventHandler<DataCollectionDefaultChange> {
    public static final ConsentListener INSTANCE = new ConsentListener();

    @Override
    public void handle(Event<DataCollectionDefaultChange> e) {
        boolean allowed = e.getPayload().enabled;
        // INSTANCE is read under the AnalyticsBridge class lock; checkNotNull throws when no
        // bridge has been stored yet, and then the flag is not delivered.
        synchronized (AnalyticsBridge.class) {
            AnalyticsBridge bridge = AnalyticsBridge.INSTANCE;
            Preconditions.checkNotNull(bridge);
            // Hand the new flag to the measurement SDK.
            w3_2 sdk = bridge.fa.a;
            sdk.a(new s3_2(sdk, allowed));
        }
    }
}
