// Stand-in for media3's DefaultTrackSelector.Parameters.
package x0;

public class j_2 {
}
