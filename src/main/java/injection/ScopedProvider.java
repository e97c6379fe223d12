package injection;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Wraps a factory so that it is asked for its value only once; every later
 * {@link #get()} returns the cached value.
 */
public final class ScopedProvider implements Factory {
  /**
   * Sentinel distinct from null, so a factory that returns null is still cached and not called
   * again.
   */
  public static final Object UNSET = new Object();

  /**
   * Wraps the given {@code factory} in a {@link ScopedProvider}, unless it already is one.
   */
  public static Provider of(Factory factory) {
    // Already caching; wrapping it again would add nothing.
    if (factory instanceof ScopedProvider) {
      return factory;
    }

    ScopedProvider provider = new ScopedProvider();
    provider.cachedValue = UNSET;
    provider.factory = factory;
    return provider;
  }

  public volatile Factory factory;
  public volatile Object cachedValue;

  @Override
  public final Object get() {
    // Lock-free fast path: a set value is read through the volatile field without taking the lock.
    Object value = cachedValue;
    if (value == UNSET) {
      synchronized (this) {
        // Re-read under the lock, because another thread may have stored the value while this one
        // waited.
        value = cachedValue;
        if (value == UNSET) {
          value = factory.get();
          // factory.get() may re-enter get() on this provider, so cachedValue can change during
          // the call.
          Object currentInstance = cachedValue;
          if ((currentInstance != UNSET) && (currentInstance != value)) {
            // A nested call already stored a different value.
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning different results: "
                    + currentInstance
                    + " & "
                    + value
                    + ". This is likely due to a circular dependency.");
          }
          cachedValue = value;
          // Dropped after caching; only the UNSET path reads it.
          factory = null;
        }
      }
    }
    return value;
  }
}
