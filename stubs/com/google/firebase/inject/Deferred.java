// Stand-in for Firebase components' Deferred: its DeferredHandler, told once the provider is available.
package com.google.firebase.inject;

public interface Deferred {
    interface DeferredHandler {
        void handle(Provider provider);
    }
}
