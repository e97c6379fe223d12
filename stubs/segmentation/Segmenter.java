// Stand-in for ML Kit's Segmenter interface.
package segmentation;

public interface Segmenter {
}
