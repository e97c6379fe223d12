// Stand-in for Firebase components' Deferred.DeferredHandler.
package h4;

public interface a_2 {
    void d(b_2 provider);
}
