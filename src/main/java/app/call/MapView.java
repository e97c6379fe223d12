package app.call;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import collect.AbstractMultimap;

/**
 * Map view over a multimap's backing map. A kind of 0 requires owner to be a Multimap, and any
 * other kind requires an AbstractMultimap. A mismatched owner fails with ClassCastException on
 * first use.
 */
public class MapView extends AbstractMap {
    public transient AbstractSet entrySetCache;
    public final transient Map backingMap;
    public transient AbstractCollection valuesCache;
    public final int kind;
    public final Serializable owner;

    public MapView(Serializable owner, Map backingMap, int i) {
        this.kind = i;
        this.owner = owner;
        this.backingMap = backingMap;
    }

    /**
     * The value must be a List. RandomAccess lists get the random-access wrapper, so index access
     * stays direct.
     */
    public Map.Entry wrapEntry(Map.Entry unwrappedEntry) {
        Object key = unwrappedEntry.getKey();
        AbstractMultimap abstractMultimap = (AbstractMultimap) this.owner;
        List value = (List) ((Collection) unwrappedEntry.getValue());
        WrappedList wrapped = value instanceof RandomAccess ? new RandomAccessWrappedList(abstractMultimap, key, value, null) : new WrappedList(abstractMultimap, key, value, null);
        return new AbstractMap.SimpleImmutableEntry(key, wrapped);
    }

    @Override
    public final void clear() {
        switch (this.kind) {
            case 0:
                Map map = ((Multimap) this.owner).backingMap;
                // When this view covers the whole backing map, each value collection is emptied
                // before the map itself, so collections already handed out also see empty.
                // Otherwise keys are removed one by one through the iterator, which touches only
                // the keys in this view.
                if (this.backingMap == map) {
                    Iterator it = map.values().iterator();
                    while (it.hasNext()) {
                        ((Collection) it.next()).clear();
                    }
                    map.clear();
                    return;
                }
                KeySetIterator keySetIterator = new KeySetIterator(this);
                while (keySetIterator.hasNext()) {
                    keySetIterator.next();
                    keySetIterator.remove();
                }
                return;
            default:
                AbstractMultimap abstractMultimap = (AbstractMultimap) this.owner;
                // The same whole-map shortcut applies to the other kinds, through the owner's
                // clearEntries.
                if (this.backingMap == abstractMultimap.map) {
                    abstractMultimap.clearEntries();
                    return;
                }
                KeySetIterator entryIterator = new KeySetIterator(this);
                while (entryIterator.hasNext()) {
                    entryIterator.next();
                    entryIterator.remove();
                }
                return;
        }
    }

    @Override
    public final boolean containsKey(Object obj) {
        switch (this.kind) {
            case 0: {
                Map map = this.backingMap;
                // A null map fails here at once. After that, a null key or a key of the wrong type
                // gives false instead of an exception from the map.
                map.getClass();
                boolean contains = false;
                try {
                    contains = map.containsKey(obj);
                } catch (ClassCastException | NullPointerException ignored) {
                }
                return contains;
            }
            default: {
                Map map = this.backingMap;
                map.getClass();
                boolean contains = false;
                try {
                    contains = map.containsKey(obj);
                } catch (ClassCastException | NullPointerException ignored) {
                }
                return contains;
            }
        }
    }

    @Override
    public final Set entrySet() {
        switch (this.kind) {
            case 0:
                // The entry set is created on first use and reused afterwards.
                AbstractSet abstractSet = this.entrySetCache;
                if (abstractSet != null) {
                    return abstractSet;
                }
                EntrySetView entrySetView = new EntrySetView(this);
                this.entrySetCache = entrySetView;
                return entrySetView;
            default:
                // For kinds other than 0, entrySetCache only ever holds an EntrySetView, so
                // this cast holds.
                EntrySetView multimapEntrySet = (EntrySetView) this.entrySetCache;
                if (multimapEntrySet != null) {
                    return multimapEntrySet;
                }
                EntrySetView multimapEntrySet2 = new EntrySetView(this);
                this.entrySetCache = multimapEntrySet2;
                return multimapEntrySet2;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 0:
                return this == obj || this.backingMap.equals(obj);
            default:
                return this == obj || this.backingMap.equals(obj);
        }
    }

    @Override
    public final Object get(Object obj) {
        switch (this.kind) {
            case 0: {
                Map map = this.backingMap;
                map.getClass();
                Object value = null;
                try {
                    value = map.get(obj);
                } catch (ClassCastException | NullPointerException ignored) {
                }
                // A missing key, or a lookup that throws ClassCastException or
                // NullPointerException, returns null. Otherwise the caller gets a wrapper tied to
                // the owner and key, not the stored collection.
                Collection collection = (Collection) value;
                if (collection == null) {
                    return null;
                }
                Multimap multimap = (Multimap) this.owner;
                multimap.getClass();
                List list = (List) collection;
                return list instanceof RandomAccess ? new RandomAccessWrappedList(multimap, obj, list, null) : new WrappedList(multimap, obj, list, null);
            }
            default: {
                Map map = this.backingMap;
                map.getClass();
                Object value = null;
                try {
                    value = map.get(obj);
                } catch (ClassCastException | NullPointerException ignored) {
                }
                Collection collection2 = (Collection) value;
                if (collection2 == null) {
                    return null;
                }
                AbstractMultimap abstractMultimap = (AbstractMultimap) this.owner;
                List list = (List) collection2;
                return list instanceof RandomAccess ? new RandomAccessWrappedList(abstractMultimap, obj, list, null) : new WrappedList(abstractMultimap, obj, list, null);
            }
        }
    }

    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0:
                return this.backingMap.hashCode();
            default:
                return this.backingMap.hashCode();
        }
    }

    @Override
    public Set keySet() {
        int i = this.kind;
        Serializable serializable = this.owner;
        switch (i) {
            case 0:
                Multimap multimap = (Multimap) serializable;
                // The key set is cached on the Multimap itself and built over the multimap's
                // backingMap, so every view of the same multimap shares it.
                MultimapKeySet multimapKeySet = multimap.keySetView;
                if (multimapKeySet != null) {
                    return multimapKeySet;
                }
                MultimapKeySet multimapKeySet2 = new MultimapKeySet(multimap, multimap.backingMap);
                multimap.keySetView = multimapKeySet2;
                return multimapKeySet2;
            default:
                return ((AbstractMultimap) serializable).keySetView();
        }
    }

    @Override
    public final Object remove(Object obj) {
        switch (this.kind) {
            case 0:
                Collection collection = (Collection) this.backingMap.remove(obj);
                if (collection == null) {
                    return null;
                }
                ((Multimap) this.owner).getClass();
                // Values are copied out before the stored collection is cleared. The caller gets
                // the old values, while holders of the stored collection see it empty.
                ArrayList arrayList = new ArrayList(3);
                arrayList.addAll(collection);
                collection.size();
                collection.clear();
                return arrayList;
            default:
                Collection collection2 = (Collection) this.backingMap.remove(obj);
                if (collection2 == null) {
                    return null;
                }
                AbstractMultimap abstractMultimap = (AbstractMultimap) this.owner;
                Collection createCollection = abstractMultimap.createCollection();
                createCollection.addAll(collection2);
                // The owner's totalSize drops by the removed count. For example, removing a key
                // with 3 values lowers totalSize by 3.
                int size = collection2.size();
                abstractMultimap.totalSize -= size;
                collection2.clear();
                return createCollection;
        }
    }

    @Override
    public final int size() {
        switch (this.kind) {
            case 0:
                return this.backingMap.size();
            default:
                return this.backingMap.size();
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return this.backingMap.toString();
            default:
                return this.backingMap.toString();
        }
    }

    @Override
    public final Collection values() {
        switch (this.kind) {
            case 0:
                AbstractCollection abstractCollection = this.valuesCache;
                if (abstractCollection != null) {
                    return abstractCollection;
                }
                // The values view is created once and reused. The kind passed to ValuesView
                // differs between the two owner types.
                ValuesView valuesView = new ValuesView(this, 1);
                this.valuesCache = valuesView;
                return valuesView;
            default:
                AbstractCollection abstractCollection2 = this.valuesCache;
                if (abstractCollection2 != null) {
                    return abstractCollection2;
                }
                ValuesView valuesView2 = new ValuesView(this, 4);
                this.valuesCache = valuesView2;
                return valuesView2;
        }
    }
}
