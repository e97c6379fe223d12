package app.call;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Key view over backingMap. Lookups, size, equality and hashing all delegate to the map's own key
 * set.
 */
public final class MultimapKeySet extends ViewCollection {
    public final Multimap owner;
    public final Map backingMap;

    public MultimapKeySet(Multimap owner, Map backingMap) {
        super(0);
        this.owner = owner;
        // Fails fast with NullPointerException on a null map.
        backingMap.getClass();
        this.backingMap = backingMap;
    }

    @Override
    public final void clear() {
        // Keys are removed one at a time through KeySetIterator.remove rather than by clearing the
        // map directly.
        Iterator<Object> it = iterator();
        while (true) {
            KeySetIterator keySetIterator = (KeySetIterator) it;
            if (keySetIterator.hasNext()) {
                keySetIterator.next();
                keySetIterator.remove();
            } else {
                return;
            }
        }
    }

    @Override
    public final boolean contains(Object obj) {
        return this.backingMap.containsKey(obj);
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        return this.backingMap.keySet().containsAll(collection);
    }

    @Override
    public final boolean equals(Object object) {
        return this == object || this.backingMap.keySet().equals(object);
    }

    @Override
    public final int hashCode() {
        return this.backingMap.keySet().hashCode();
    }

    @Override
    public final boolean isEmpty() {
        return this.backingMap.isEmpty();
    }

    @Override
    public final Iterator<Object> iterator() {
        return new KeySetIterator(this, this.backingMap.entrySet().iterator());
    }

    @Override
    public final boolean remove(Object obj) {
        // Removing a key also empties its value collection, so other holders of that collection
        // see it empty. A key mapped to an empty collection still gets removed but returns false.
        Collection collection = (Collection) this.backingMap.remove(obj);
        if (collection == null) {
            return false;
        }
        int size = collection.size();
        collection.clear();
        this.owner.getClass();
        return size > 0;
    }

    @Override
    public final int size() {
        return this.backingMap.size();
    }
}
