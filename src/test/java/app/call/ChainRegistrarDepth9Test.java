package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import registry.ChainRegistry;

public class ChainRegistrarDepth9Test {
    @Test
    public void registersItsChainOnceAtClassLoad() {
        int before = ChainRegistry.registered.size();
        ChainRegistrarDepth9 registrar = ChainRegistrarDepth9.INSTANCE;
        assertSame(registrar, ChainRegistrarDepth9.INSTANCE);
        assertEquals(before + 1, ChainRegistry.registered.size());

        List<Integer> depths = new ArrayList<>();
        Object step = ChainRegistry.registered.get(before);
        while (step instanceof ChainRegistry.Chain) {
            assertSame(ChainLink.class, ((ChainRegistry.Chain) step).link);
            step = ((ChainRegistry.Chain) step).next;
            if (step instanceof ChainRegistry.Depth) {
                depths.add(((ChainRegistry.Depth) step).depth);
                step = ((ChainRegistry.Depth) step).inner;
            }
        }
        assertEquals(Arrays.asList(9, 8, 7, 6, 5, 4, 3, 2), depths);
        assertEquals(1, ((Terminal) step).value);
        assertThrows(IllegalStateException.class, () -> registrar.apply("x", registrar));
    }
}
