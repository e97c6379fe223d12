package app.call;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/** Read-only list iterator over an ImmutableList by index. */
public final class ListItr<E> implements ListIterator<E> {
    private final ImmutableList<E> list;
    private final int size;
    private int position;

    public ListItr(ImmutableList<E> list, int position) {
        this.list = list;
        // ImmutableList.EMPTY_ITERATOR can be made while the empty list itself is still being made
        // (when EmptyListHolder loads first); it then sees null, which is empty as well.
        this.size = list == null ? 0 : list.size();
        this.position = position;
    }

    @Override
    public boolean hasNext() {
        return position < size;
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(position++);
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public E previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--position);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(E e) {
        throw new UnsupportedOperationException();
    }
}
