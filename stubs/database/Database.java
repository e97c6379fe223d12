// Stand-in for FirebaseDatabase: one instance per app and URL; its settings freeze once the repo exists.
package database;

import java.net.URI;

import core.DatabaseCore;
import core.NodePath;
import emulator.EmulatorAddress;
import util.Validation;

public final class Database {
    /** DatabaseConfig: persistence, cache size and log level. */
    public static final class Config {
        public boolean persistenceEnabled;
        public long cacheSizeBytes = 10L * 1024 * 1024;
        public int logLevel = 3;

        public void setLogLevel(int level) {
            logLevel = level;
        }
    }

    public final String url;
    public final Config config = new Config();
    public EmulatorAddress emulatorSettings;
    public DatabaseCore repo;

    public Database(String url) {
        this.url = url;
    }

    public synchronized void ensureRepo() {
        // Unlike FirebaseDatabase, the repo here is made without this instance's config or
        // emulator settings, so persistence, cache size and emulatorSettings have no effect on it.
        if (repo == null) repo = new DatabaseCore();
    }

    public synchronized void assertUnfrozen(String method) {
        if (repo != null) {
            throw new DatabaseOperationException(
                "Calls to " + method + "() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public synchronized void setPersistenceEnabled(boolean enabled) {
        assertUnfrozen("setPersistenceEnabled");
        config.persistenceEnabled = enabled;
    }

    public synchronized void setCacheSize(long bytes) {
        assertUnfrozen("setPersistenceCacheSizeBytes");
        if (bytes < 1024 * 1024) throw new DatabaseOperationException("The minimum cache size must be at least 1MB");
        if (bytes > 100L * 1024 * 1024) {
            throw new DatabaseOperationException("Firebase Database currently doesn't support a cache size larger than 100MB");
        }
        config.cacheSizeBytes = bytes;
    }

    public Reference reference(String path) {
        ensureRepo();
        Validation.validateRootPath(path);
        return new Reference(repo, new NodePath(path));
    }

    public Reference referenceFromUrl(String url) {
        ensureRepo();
        URI uri = URI.create(url);
        if (uri.getHost() == null || !uri.getHost().equals(URI.create(this.url).getHost())) {
            throw new DatabaseOperationException("Invalid URL (" + url
                + ") passed to getReference().  URL was expected to match configured Database URL: " + this.url);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        Validation.validateRootPath(path);
        return new Reference(repo, new NodePath(path));
    }
}
