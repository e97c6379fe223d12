// Stand-in for Firebase's LazySet: providers are queued (ActionRunnable 14) until the set is first read.
package components;

import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DeferredSet implements Provider {
    public volatile Set values;
    public Set<Provider> pendingProviders = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    @Override
    public Set get() {
        if (values == null) {
            synchronized (this) {
                if (values == null) {
                    Set resolved = new HashSet();
                    for (Provider provider : pendingProviders) {
                        resolved.add(provider.get());
                    }
                    pendingProviders = null;
                    values = resolved;
                }
            }
        }
        return Collections.unmodifiableSet(values);
    }
}
