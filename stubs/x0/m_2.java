// Stand-in for media3's DefaultTrackSelector.TrackInfo.Factory.
package x0;

public interface m_2 {
    app.call.ImmutableList<?> f(int rendererIndex, X.S_2 trackGroup, int[] formatSupports);
}
