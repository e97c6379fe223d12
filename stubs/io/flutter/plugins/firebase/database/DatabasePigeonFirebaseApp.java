// Stand-in for FlutterFire's DatabasePigeonFirebaseApp: app name, database URL, settings.
package io.flutter.plugins.firebase.database;

public class DatabasePigeonFirebaseApp {
    /** DatabasePigeonSettings: null = not set by Dart. */
    public static final class Settings {
        private final Boolean persistenceEnabled;
        private final Long cacheSizeBytes;

        public Settings(Boolean persistenceEnabled, Long cacheSizeBytes) {
            this.persistenceEnabled = persistenceEnabled;
            this.cacheSizeBytes = cacheSizeBytes;
        }

        public Boolean getPersistenceEnabled() {
            return persistenceEnabled;
        }

        public Long getCacheSizeBytes() {
            return cacheSizeBytes;
        }
    }

    private final String appName;
    private final String databaseURL;
    private final Settings settings;

    public DatabasePigeonFirebaseApp(String appName, String databaseURL, Settings settings) {
        this.appName = appName;
        this.databaseURL = databaseURL;
        this.settings = settings;
    }

    public String getAppName() {
        return appName;
    }

    public String getDatabaseURL() {
        return databaseURL;
    }

    public Settings getSettings() {
        return settings;
    }
}
