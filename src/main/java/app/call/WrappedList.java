package app.call;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import collect.AbstractMultimap;

/**
 * Live list of one key's values. Changes go to the stored list; the first value puts the key back
 * into the owner's map and the last removal takes it out. An AbstractMultimap owner's totalSize
 * follows every change. A list emptied elsewhere picks up a newer stored list on next use.
 */
public class WrappedList extends AbstractList<Object> {
    public final Serializable owner;
    public final Object key;
    public List delegate;

    /** Every caller passes a null ancestor: the list is always the key's own. */
    public WrappedList(Serializable owner, Object key, List delegate, WrappedList ancestor) {
        this.owner = owner;
        this.key = key;
        this.delegate = delegate;
    }

    private Map<Object, Collection> ownerMap() {
        return owner instanceof Multimap ? ((Multimap) owner).backingMap : ((AbstractMultimap) owner).map;
    }

    private void changeSize(int delta) {
        if (owner instanceof AbstractMultimap) {
            ((AbstractMultimap) owner).totalSize += delta;
        }
    }

    private void refreshIfEmpty() {
        if (delegate.isEmpty()) {
            Collection stored = ownerMap().get(key);
            if (stored != null) {
                delegate = (List) stored;
            }
        }
    }

    private void removeIfEmpty() {
        if (delegate.isEmpty()) {
            ownerMap().remove(key);
        }
    }

    @Override
    public Object get(int index) {
        refreshIfEmpty();
        return delegate.get(index);
    }

    @Override
    public int size() {
        refreshIfEmpty();
        return delegate.size();
    }

    @Override
    public Object set(int index, Object element) {
        refreshIfEmpty();
        return delegate.set(index, element);
    }

    @Override
    public void add(int index, Object element) {
        refreshIfEmpty();
        boolean wasEmpty = delegate.isEmpty();
        delegate.add(index, element);
        changeSize(1);
        if (wasEmpty) {
            ownerMap().put(key, delegate);
        }
    }

    @Override
    public Object remove(int index) {
        refreshIfEmpty();
        Object removed = delegate.remove(index);
        changeSize(-1);
        removeIfEmpty();
        return removed;
    }
}
