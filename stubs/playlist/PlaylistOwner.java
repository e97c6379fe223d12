// Stand-in for the playlist tracker's listener that asks the tracker to refresh an entry's playlist.
package playlist;

import holders.Holder;

public final class PlaylistOwner {
    /** Holds the PlaylistTracker. */
    public final Holder source;

    public PlaylistOwner(Holder source) {
        this.source = source;
    }
}
