// Stand-in for Firebase's OptionalProvider: a provider that is set once (ActionRunnable 13) and tells its handlers.
package components;

import inject.ProviderHandler;
import inject.ValueProvider;

public final class DeferredProvider implements ValueProvider {
    public static final ValueProvider NOT_PROVIDED = () -> null;

    public ProviderHandler pendingHandler = provider -> {
    };
    public volatile ValueProvider delegate = NOT_PROVIDED;

    @Override
    public Object get() {
        return delegate.get();
    }

    /** Calls handler now if the provider is set, else when it is. */
    public void whenAvailable(ProviderHandler handler) {
        ValueProvider current = delegate;
        if (current == NOT_PROVIDED) {
            synchronized (this) {
                current = delegate;
                if (current == NOT_PROVIDED) {
                    ProviderHandler before = pendingHandler;
                    pendingHandler = provider -> {
                        before.onProvided(provider);
                        handler.onProvided(provider);
                    };
                    return;
                }
            }
        }
        handler.onProvided(current);
    }
}
