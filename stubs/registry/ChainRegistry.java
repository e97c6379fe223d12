// Stand-in for a type registry: keeps the chains registered, each a link type whose next step is a Terminal or
// a depth-marked inner chain.
package registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChainRegistry {
    public static final class Chain {
        public final Class<?> link;
        public final Object next;

        Chain(Class<?> link, Object next) {
            this.link = link;
            this.next = next;
        }
    }

    public static final class Depth {
        public final int depth;
        public final Object inner;

        Depth(int depth, Object inner) {
            this.depth = depth;
            this.inner = inner;
        }
    }

    public static final List<Chain> registered = new CopyOnWriteArrayList<>();

    public static Chain chain(Class<?> link, Object next) {
        return new Chain(link, next);
    }

    public static Depth withDepth(int depth, Object inner) {
        return new Depth(depth, inner);
    }

    public static void register(Chain chain) {
        registered.add(chain);
    }
}
