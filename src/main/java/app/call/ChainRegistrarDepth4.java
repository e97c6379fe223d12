package app.call;

import common.PathJoiner;
import registrars.Registrar;
import registry.ChainRegistry;

public final class ChainRegistrarDepth4 implements Registrar {
    public static final ChainRegistrarDepth4 INSTANCE = new ChainRegistrarDepth4();

    static {
        // Registers ChainLink levels nested with depths 4 down to 2, ending in Terminal(1), at
        // class initialization.
        ChainRegistry.register(ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(4, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(3, ChainRegistry.chain(ChainLink.class, ChainRegistry.withDepth(2, ChainRegistry.chain(ChainLink.class, new Terminal(1)))))))));
    }

    @Override
    public final void apply(Object obj, Object selfInstance) {
        // Always throws, whatever is passed.
        throw PathJoiner.unexpected(obj);
    }
}
