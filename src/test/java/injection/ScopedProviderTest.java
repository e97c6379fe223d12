/*
 * Checks ScopedProvider.of. The first test expects the factory to run only once even when it
 * returns null, and expects wrapping an already scoped provider to give back the same object. The
 * second test makes the factory call its own provider and expects get to refuse when the nested
 * and outer calls return different values.
 */
package injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dagger.internal.Factory;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Provider;

import org.junit.Test;

public class ScopedProviderTest {
    @Test
    public void factoryIsCalledOnceEvenForNull() {
        AtomicInteger calls = new AtomicInteger();
        Provider provider = ScopedProvider.of(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, calls.get());
        assertSame(provider, ScopedProvider.of((Factory) provider));
    }

    @Test
    public void recursiveCallWithDifferentResultIsRefused() {
        AtomicInteger calls = new AtomicInteger();
        Provider[] self = new Provider[1];
        self[0] = ScopedProvider.of(() -> {
            // The first call recurses: the nested call returns "inner", then the outer call
            // returns "outer".
            if (calls.getAndIncrement() == 0) {
                self[0].get();
                return "outer";
            }
            return "inner";
        });
        IllegalStateException error = assertThrows(IllegalStateException.class, self[0]::get);
        assertTrue(error.getMessage().contains("inner & outer"));
    }
}
