// Stand-in for FirebaseInstallations: the installation id (FID) persisted in the file `c.k()`.
package i4;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class d_2 {
    public final Store c;

    public d_2(File file) {
        this.c = new Store(file);
    }

    /** The persisted FID; a new one is made and stored when the file is missing. */
    public synchronized String a() throws java.io.IOException {
        File file = c.k();
        if (file.exists()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String fid = UUID.randomUUID().toString();
        Files.write(file.toPath(), fid.getBytes(StandardCharsets.UTF_8));
        return fid;
    }

    /** Stand-in for PersistedInstallation. */
    public static final class Store {
        private final File file;

        Store(File file) {
            this.file = file;
        }

        public File k() {
            return file;
        }
    }
}
