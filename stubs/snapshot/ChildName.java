// Stand-in for Firebase's ChildKey constants.
package snapshot;

public final class ChildName {
    public static final String INFO = ".info";
}
