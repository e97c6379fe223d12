package app.call;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Base for read-only collections. Every mutator throws UnsupportedOperationException. Array-backed
 * subclasses expose their array so views and copies can share it.
 */
public abstract class AbstractImmutableCollection<E> extends AbstractCollection<E> {

    /** Copies the elements into array from index 0 and returns how many were copied. */
    public abstract int copyIntoArray(Object[] array);

    /** The backing array, or null when the elements are not held in one. */
    public Object[] internalArray() {
        return null;
    }

    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object[] toArray() {
        Object[] array = new Object[size()];
        copyIntoArray(array);
        return array;
    }

    @Override
    public final boolean add(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
}
