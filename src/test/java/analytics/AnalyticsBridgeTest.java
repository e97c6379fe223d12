package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.w3_2;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {
    @Test
    public void blockedEventsAreDroppedAndCampaignsTagged() {
        w3_2 client = new w3_2();
        AnalyticsBridge bridge = new AnalyticsBridge(new AppMeasurementSdk(client));
        bridge.forwardEvent("_in", new Bundle());
        Bundle restricted = new Bundle();
        restricted.putString("_dbg", "1");
        bridge.forwardEvent("_cmp", restricted);
        assertNull(restricted.getString("_cis"));

        Bundle campaign = new Bundle();
        campaign.putString("source", "push");
        bridge.forwardEvent("_cmp", campaign);
        bridge.forwardEvent("_nf", new Bundle());

        assertEquals(2, client.events.size());
        assertEquals("fcm", client.events.get(0)[0]);
        assertEquals("fcm_integration", ((Bundle) client.events.get(0)[2]).getString("_cis"));
        assertNull(((Bundle) client.events.get(1)[2]).getString("_cis"));
    }

    @Test
    public void consentChangeReachesTheMeasurementClient() {
        w3_2 client = new w3_2();
        AnalyticsBridge.INSTANCE = new AnalyticsBridge(new AppMeasurementSdk(client));
        ConsentListener.INSTANCE.handle(new Event<>(new DataCollectionDefaultChange(false)));
        AnalyticsBridge.INSTANCE.forwardEvent("_nf", new Bundle());
        assertFalse(client.enabled);
        assertEquals(0, client.events.size());
    }
}
