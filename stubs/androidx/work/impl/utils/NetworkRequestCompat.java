// Stand-in for WorkManager's NetworkRequestCompat: an optional platform NetworkRequest in Constraints.
package androidx.work.impl.utils;

public final class NetworkRequestCompat {
    public final Object networkRequest;

    public NetworkRequestCompat(Object networkRequest) {
        this.networkRequest = networkRequest;
    }
}
