// Stand-in for Firebase Database's RepoManager singleton.
package core;

public final class Registry {
    public static final Registry instance = new Registry();
}
