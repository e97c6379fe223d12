// Stand-in for FlutterFire's DatabasePigeonFirebaseApp: app name (a), database URL (b), settings (c).
package io.flutter.plugins.firebase.database;

public class DatabasePigeonFirebaseApp {
    /** DatabasePigeonSettings: persistenceEnabled (a), cacheSizeBytes (b); null = not set by Dart. */
    public static final class Settings {
        public final Boolean a;
        public final Long b;

        public Settings(Boolean persistenceEnabled, Long cacheSizeBytes) {
            a = persistenceEnabled;
            b = cacheSizeBytes;
        }
    }

    public final String a;
    public final String b;
    public final Settings c;

    public DatabasePigeonFirebaseApp(String appName, String databaseURL, Settings settings) {
        a = appName;
        b = databaseURL;
        c = settings;
    }
}
