/*
 * Works out whether data collection is enabled by default. A key in the device-protected
 * preferences named with the storage suffix comes first, then the app's manifest metadata, and
 * true when neither has the key. The value is read once in the constructor and kept in the mutable
 * enabled field, next to the preferences and publisher.
 */
package datacollection;

import com.google.firebase.events.Publisher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Data collection preferences. */
public final class DataCollectionSettings {
    public final SharedPreferences prefs;

    public final Publisher publisher;

    public boolean enabled;

    public DataCollectionSettings(Context ctx, String storageSuffix, Publisher eventPublisher) {
        // Device-protected storage can be read before the user unlocks the device after boot.
        Context storage = ctx.createDeviceProtectedStorageContext();
        prefs = storage.getSharedPreferences("com.google.firebase.common.prefs:" + storageSuffix, 0);
        publisher = eventPublisher;
        enabled = readEnabled(storage);
    }

    private boolean readEnabled(Context storage) {
        if (prefs.contains("firebase_data_collection_default_enabled")) {
            // A stored preference takes precedence over manifest metadata.
            return prefs.getBoolean("firebase_data_collection_default_enabled", true);
        }
        try {
            PackageManager pm = storage.getPackageManager();
            if (pm != null) {
                ApplicationInfo ai = pm.getApplicationInfo(storage.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data, hence the null check.
                if (ai != null && ai.metaData != null && ai.metaData.containsKey("firebase_data_collection_default_enabled")) {
                    return ai.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Reached when neither source has the key or the package lookup fails, so collection is
        // enabled.
        return true;
    }
}
