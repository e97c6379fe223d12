// Stand-in for media3's DefaultTrackSelector: its Parameters, and TrackInfo (one track of a group with its format
// support) with its Factory.
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;
import app.call.ImmutableList;

public final class DefaultTrackSelector {
    private DefaultTrackSelector() {
    }

    /**
     * Holds no settings, unlike media3's Parameters, which carries the track selection
     * preferences.
     */
    public static class Parameters {
    }

    public static final class TrackInfo {
        public final int rendererIndex;
        public final TrackGroup trackGroup;
        public final int trackIndex;
        public final Parameters parameters;
        public final int formatSupport;

        public TrackInfo(int rendererIndex, TrackGroup trackGroup, int trackIndex, Parameters parameters, int formatSupport) {
            this.rendererIndex = rendererIndex;
            this.trackGroup = trackGroup;
            this.trackIndex = trackIndex;
            this.parameters = parameters;
            this.formatSupport = formatSupport;
        }

        public interface Factory {
            ImmutableList<?> create(int rendererIndex, TrackGroup trackGroup, int[] formatSupports);
        }
    }
}
