// Stand-in for the FlutterFire database plugin's helpers: the database for a Pigeon app (b) and a query from
// modifier maps (c).
package P5;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.Database;
import database.Query;
import io.flutter.plugins.firebase.database.DatabasePigeonFirebaseApp;

public final class k_2 {
    private static final Map<String, Database> INSTANCES = new HashMap<>();

    /** One instance per app and URL; the app's settings are applied when it is created. */
    public static synchronized Database b(DatabasePigeonFirebaseApp app) {
        String url = app.getDatabaseURL();
        if (url == null) url = "https://" + app.getAppName() + "-default-rtdb.firebaseio.com";
        String key = app.getAppName() + "|" + url;
        Database database = INSTANCES.get(key);
        if (database == null) {
            database = new Database(url);
            DatabasePigeonFirebaseApp.Settings settings = app.getSettings();
            if (settings.getPersistenceEnabled() != null) database.setPersistenceEnabled(settings.getPersistenceEnabled());
            if (settings.getCacheSizeBytes() != null) database.setCacheSize(settings.getCacheSizeBytes());
            INSTANCES.put(key, database);
        }
        return database;
    }

    public static Query c(Query query, List<Map<String, Object>> modifiers) {
        return new Query(query.repo, query.path, modifiers);
    }
}
