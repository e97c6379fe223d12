package app.call;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import support.Equality;
import support.Indexes;

/**
 * Base for read-only random-access lists. Every mutator throws UnsupportedOperationException, and
 * subclasses supply get and size.
 */
public abstract class ImmutableList<E> extends AbstractImmutableCollection<E> implements List<E>, RandomAccess {
    public static final ListItr EMPTY_ITERATOR = new ListItr(EmptyListHolder.EMPTY, 0);

    @Override
    public int copyIntoArray(Object[] array) {
        int size = size();
        for (int i = 0; i < size; i++) {
            array[i] = get(i);
        }
        return size;
    }

    @Override
    public final void add(int i, E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int i, Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof List) {
                List list = (List) obj;
                int size = size();
                if (size == list.size()) {
                    // RandomAccess lists are compared index by index. Other lists are walked with
                    // iterators and are equal only if both run out together.
                    if (list instanceof RandomAccess) {
                        for (int i = 0; i < size; i++) {
                            if (!Equality.equal(get(i), list.get(i))) {
                                return false;
                            }
                        }
                        return true;
                    }
                    ListItr<E> listItr = listIterator(0);
                    Iterator it = list.iterator();
                    do {
                        if (!listItr.hasNext()) {
                            return !it.hasNext();
                        }
                    } while (it.hasNext() && Equality.equal(listItr.next(), it.next()));
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int size = size();
        int hashCode = 1;
        for (int i = 0; i < size; i++) {
            // Uses the List.hashCode formula, so equal lists hash alike. For [a, b] it gives 31 *
            // (31 + a.hashCode()) + b.hashCode(). A null element throws NullPointerException here.
            hashCode = (hashCode * 31) + get(i).hashCode();
        }
        return hashCode;
    }

    @Override
    public final int indexOf(Object obj) {
        // Null is never found, so this always returns -1 for null. lastIndexOf below does the
        // same.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator<E> iterator() {
        return listIterator(0);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        for (int i = size() - 1; i >= 0; i--) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ImmutableList<E> subList(int fromIndex, int toIndex) {
        Indexes.checkRange(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        // A full range returns this list and an empty range returns the shared empty list. Any
        // other range is a view, so nothing is copied.
        if (length == size()) {
            return this;
        }
        if (length == 0) {
            return (ImmutableList<E>) EmptyListHolder.EMPTY;
        }
        return new ImmutableSubList(this, fromIndex, length);
    }

    @Override
    public final E remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final E set(int i, E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ListItr<E> listIterator(int i) {
        int size = size();
        // The index may equal size, which places the iterator at the end. Empty lists all share
        // EMPTY_ITERATOR.
        if (i >= 0 && i <= size) {
            return isEmpty() ? EMPTY_ITERATOR : new ListItr<>(this, i);
        }
        throw new IndexOutOfBoundsException(Indexes.badIndexMessage("index", i, size));
    }
}
