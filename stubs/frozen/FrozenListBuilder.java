// Stand-in for Guava's ImmutableList.Builder (also named collect.CodecListBuilder and d3.G_2); it builds app.call lists.
// Callers: d3.G_2.C() -> builder(), b(x) -> add(x), g() -> build(); frozen.FrozenList.copyOf / CodecLists.builder() -> copyOf / builder().
package frozen;

import app.call.ArrayImmutableList;
import app.call.EmptyListHolder;
import app.call.ImmutableList;

import java.util.Arrays;
import java.util.Collection;

public final class FrozenListBuilder {
    private Object[] contents;
    private int size;
    private boolean shared;

    public FrozenListBuilder(int initialCapacity) {
        this.contents = new Object[initialCapacity];
    }

    public static FrozenListBuilder builder() {
        return new FrozenListBuilder(4);
    }

    /** A list of the collection's elements; an ImmutableList is returned as is. */
    public static ImmutableList copyOf(Collection elements) {
        if (elements instanceof ImmutableList) {
            return (ImmutableList) elements;
        }
        return new FrozenListBuilder(elements.size()).addAll(elements).build();
    }

    private void ensureRoom(int more) {
        int needed = size + more;
        if (needed > contents.length) {
            contents = Arrays.copyOf(contents, Math.max(needed, contents.length + (contents.length >> 1) + 1));
        } else if (shared) {
            contents = contents.clone();
        }
        shared = false;
    }

    /** Adds one element; null elements are refused with NullPointerException. */
    public FrozenListBuilder add(Object element) {
        com.google.common.base.Preconditions.checkNotNull(element);
        ensureRoom(1);
        contents[size++] = element;
        return this;
    }

    public FrozenListBuilder addAll(Collection elements) {
        ensureRoom(elements.size());
        for (Object element : elements) {
            add(element);
        }
        return this;
    }

    /** The list of the elements added so far; later additions do not change it. */
    public ArrayImmutableList build() {
        if (size == 0) {
            return EmptyListHolder.EMPTY;
        }
        shared = true;
        return new ArrayImmutableList(contents, size);
    }
}
