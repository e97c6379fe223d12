package app.call;

import common.PathJoiner;
import registrars.Registrar;
import registry.ChainRegistry;

public final class ChainRegistrarDepth1B implements Registrar {
    public static final ChainRegistrarDepth1B INSTANCE = new ChainRegistrarDepth1B();

    static {
        // Registers one ChainLink ending in Terminal(1), once, at class initialization.
        ChainRegistry.register(ChainRegistry.chain(ChainLink.class, new Terminal(1)));
    }

    @Override
    public final void apply(Object obj, Object selfInstance) {
        // Always throws, whatever is passed.
        throw PathJoiner.unexpected(obj);
    }
}
