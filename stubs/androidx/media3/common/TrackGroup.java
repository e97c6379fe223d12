// Stand-in for media3's TrackGroup: `length` is the number of formats.
package androidx.media3.common;

import media.Format;

public final class TrackGroup {
    public final int length;
    public final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }
}
