package app.call;

import common.PathJoiner;
import registrars.Registrar;
import registry.ChainRegistry;

public final class ChainRegistrarDepth3B implements Registrar {
    public static final ChainRegistrarDepth3B INSTANCE = new ChainRegistrarDepth3B();

    static {
        // Registers ChainLink levels nested with depths 3 and 2, ending in Terminal(1), at class
        // initialization.
        ChainRegistry.register(ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(3, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(2, ChainRegistry.chain(ChainLink.class, new Terminal(1)))))));
    }

    @Override
    public final void apply(Object obj, Object selfInstance) {
        // Always throws, whatever is passed.
        throw PathJoiner.unexpected(obj);
    }
}
