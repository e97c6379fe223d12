// Stand-in for Firebase's EmptyNode: "no priority".
package snapshot;

public final class BlankNode {
    public static final BlankNode INSTANCE = new BlankNode();
}
