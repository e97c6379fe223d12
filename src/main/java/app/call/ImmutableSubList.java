package app.call;

import support.Indexes;

/**
 * A window of length elements of source, starting at offset. It shares source's internal array and
 * copies nothing.
 */
public final class ImmutableSubList<E> extends ImmutableList<E> {
    public final transient int length;
    public final transient int offset;
    public final ImmutableList<E> source;

    public ImmutableSubList(ImmutableList<E> list, int i, int length) {
        this.source = list;
        this.offset = i;
        this.length = length;
    }

    @Override
    public final int internalArrayEnd() {
        // For example, with source starting at 2, offset 3 and length 4, the window covers array
        // slots 5 up to 9.
        return this.source.internalArrayStart() + this.offset + this.length;
    }

    @Override
    public final int internalArrayStart() {
        return this.source.internalArrayStart() + this.offset;
    }

    @Override
    public final Object[] internalArray() {
        return this.source.internalArray();
    }

    @Override
    public final E get(int i) {
        Indexes.checkIndex(i, this.length);
        return this.source.get(i + this.offset);
    }

    @Override
    public final ImmutableList<E> subList(int fromIndex, int toIndex) {
        Indexes.checkRange(fromIndex, toIndex, this.length);
        // Nested ranges are rebased onto source, so a sublist of this view does not wrap this
        // view.
        return this.source.subList(fromIndex + this.offset, toIndex + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
