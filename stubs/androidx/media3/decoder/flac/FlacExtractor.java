// Stand-in for media3's FlacExtractor (native FLAC).
package androidx.media3.decoder.flac;

public final class FlacExtractor implements app.firebase.database.CallUpdateTask {
    public final int flags;

    public FlacExtractor(int flags) {
        this.flags = flags;
    }
}
