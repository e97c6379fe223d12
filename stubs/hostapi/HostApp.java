// Stand-in for the app handle of the plugin's Java-Pigeon host calls (list and value reads).
package hostapi;

import io.flutter.plugins.firebase.database.DatabasePigeonFirebaseApp;

public final class HostApp extends DatabasePigeonFirebaseApp {
    public HostApp(String appName, String databaseURL) {
        super(appName, databaseURL, new Settings(null, null));
    }
}
