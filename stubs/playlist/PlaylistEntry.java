// Stand-in for a media playlist entry (HLS variant/rendition) of a playlist tracker.
package playlist;

import android.net.Uri;

public final class PlaylistEntry {
    public final Uri uri;

    public PlaylistEntry(Uri uri) {
        this.uri = uri;
    }
}
