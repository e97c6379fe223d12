/*
 * Checks the order in which DataCollectionSettings resolves its enabled flag: with nothing set it
 * is true, an application meta-data value of false overrides that, and a value stored in the
 * shared preferences of the device-protected storage context overrides the meta-data.
 */
package datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionSettingsTest {
    private static final String KEY = "firebase_data_collection_default_enabled";

    @Test
    public void storedValueThenManifestMetaDataThenTrue() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new DataCollectionSettings(app, "none", null).enabled);

        Bundle metaData = new Bundle();
        metaData.putBoolean(KEY, false);
        // The meta-data goes onto the package manager's mutable package info, so later reads of
        // the application info see it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData =
            metaData;
        assertFalse(new DataCollectionSettings(app, "manifest", null).enabled);

        // commit() writes synchronously, so the next constructor already reads the stored true.
        app.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:stored", 0)
            .edit().putBoolean(KEY, true).commit();
        assertTrue(new DataCollectionSettings(app, "stored", null).enabled);
    }
}
