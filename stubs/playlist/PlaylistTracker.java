// Stand-in for an HLS playlist tracker: one PlaylistBundle per playlist URI.
package playlist;

import java.util.HashMap;
import java.util.Map;

public final class PlaylistTracker {
    public final Index index = new Index();

    public static final class Index {
        /** Uri -> tracking.PlaylistBundle. */
        public final Map bundles = new HashMap();
    }
}
