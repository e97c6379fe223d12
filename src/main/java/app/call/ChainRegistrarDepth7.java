package app.call;

import common.PathJoiner;
import registrars.Registrar;
import registry.ChainRegistry;

public final class ChainRegistrarDepth7 implements Registrar {
    public static final ChainRegistrarDepth7 INSTANCE = new ChainRegistrarDepth7();

    static {
        // Registers ChainLink levels nested with depths 7 down to 2, ending in Terminal(1). This
        // runs once, at class initialization.
        ChainRegistry.register(ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(7, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(6, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(5, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(4, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(3, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(2, ChainRegistry.chain(ChainLink.class, new Terminal(1)))))))))))))));
    }

    @Override
    public final void apply(Object obj, Object selfInstance) {
        // Always throws, whatever is passed.
        throw PathJoiner.unexpected(obj);
    }
}
