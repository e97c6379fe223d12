package app.call;

/** Link type of the chains the ChainRegistrarDepth* classes register. */
public final class ChainLink {
    private ChainLink() {
    }
}
