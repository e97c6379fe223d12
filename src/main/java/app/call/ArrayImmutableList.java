/*
 * Callers that read the shared array through internalArray must stop at internalArrayEnd, which is
 * size, because slots past size belong to no element.
 */
package app.call;

import support.Indexes;

/** ImmutableList over the first size slots of an array, which it never copies or changes. */
public final class ArrayImmutableList<E> extends ImmutableList<E> {
    public final transient Object[] array;
    public final transient int size;

    public ArrayImmutableList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public int copyIntoArray(Object[] dst) {
        System.arraycopy(array, 0, dst, 0, size);
        return size;
    }

    @Override
    public Object[] internalArray() {
        return array;
    }

    @Override
    public int internalArrayStart() {
        return 0;
    }

    @Override
    public int internalArrayEnd() {
        return size;
    }

    @Override
    public E get(int index) {
        // The bound is size, not array.length: with an array of length 8 and size 3, index 5 is
        // out of range although array[5] exists.
        Indexes.checkIndex(index, size);
        return (E) array[index];
    }

    @Override
    public int size() {
        return size;
    }
}
