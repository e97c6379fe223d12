// Stand-in for Firebase's OptionalProvider: a provider that is set once (ActionRunnable 13) and tells its handlers.
package components;

import com.google.firebase.inject.Deferred.DeferredHandler;
import com.google.firebase.inject.Provider;

public final class DeferredProvider implements Provider {
    public static final Provider NOT_PROVIDED = () -> null;

    public DeferredHandler pendingHandler = provider -> {
    };
    public volatile Provider delegate = NOT_PROVIDED;

    @Override
    public Object get() {
        return delegate.get();
    }

    /** Calls handler now if the provider is set, else when it is. */
    public void whenAvailable(DeferredHandler handler) {
        Provider current = delegate;
        if (current == NOT_PROVIDED) {
            synchronized (this) {
                current = delegate;
                if (current == NOT_PROVIDED) {
                    DeferredHandler before = pendingHandler;
                    pendingHandler = provider -> {
                        before.handle(provider);
                        handler.handle(provider);
                    };
                    return;
                }
            }
        }
        handler.handle(current);
    }
}
