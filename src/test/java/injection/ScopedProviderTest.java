package injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import s6.a_2;

public class ScopedProviderTest {
    @Test
    public void factoryIsCalledOnceEvenForNull() {
        AtomicInteger calls = new AtomicInteger();
        a_2 provider = ScopedProvider.of(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, calls.get());
        assertSame(provider, ScopedProvider.of((b_2) provider));
    }

    @Test
    public void recursiveCallWithDifferentResultIsRefused() {
        AtomicInteger calls = new AtomicInteger();
        a_2[] self = new a_2[1];
        self[0] = ScopedProvider.of(() -> {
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
