// Stand-in for Firebase's LibraryVersion: an SDK name and its version.
package sources;

public final class SourceConfig {
    public final String name;
    public final String version;

    public SourceConfig(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
