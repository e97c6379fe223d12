// Stand-in for an HLS playlist tracker's per-playlist bundle that (re)loads one media playlist.
package tracking;

import android.net.Uri;

import app.dispatch2.ActionRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;

public final class PlaylistBundle {
    public final Uri uri;
    public final Executor executor;
    /** Loads the playlist text of a URI. */
    public final Function<Uri, String> loader;
    public boolean loadPending;
    public final List<String> loaded = new ArrayList<>();

    public PlaylistBundle(Uri uri, Executor executor, Function<Uri, String> loader) {
        this.uri = uri;
        this.executor = executor;
        this.loader = loader;
    }

    /** Loads this playlist at once or on the executor; a refresh while a load is queued does nothing. */
    public void refresh(boolean now) {
        if (loadPending) {
            return;
        }
        loadPending = true;
        ActionRunnable load = new ActionRunnable(2, this, uri);
        if (now) {
            load.run();
        } else {
            executor.execute(load);
        }
    }

    public void loadNow(Uri playlistUri) {
        loaded.add(loader.apply(playlistUri));
    }
}
