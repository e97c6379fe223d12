// Stand-in for a renderer stage that counts the frames begun on it.
package media;

public final class RenderStage {
    public int framesBegun;

    public void begin() {
        framesBegun++;
    }
}
