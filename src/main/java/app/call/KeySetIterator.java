package app.call;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import collect.AbstractMultimap;

/**
 * Walks a multimap's backing map. Made with a MapView it returns wrapped entries; made with a
 * MultimapKeySet it returns keys. remove drops the key and empties its collection, so other holders
 * of that collection see it empty; an AbstractMultimap owner also loses the removed count.
 */
public final class KeySetIterator implements Iterator<Object> {
    private final MapView mapView;
    private final Iterator<Map.Entry> entries;
    private Collection current;

    public KeySetIterator(MapView mapView) {
        this.mapView = mapView;
        this.entries = mapView.backingMap.entrySet().iterator();
    }

    public KeySetIterator(MultimapKeySet keySet, Iterator entries) {
        this.mapView = null;
        this.entries = entries;
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Object next() {
        Map.Entry entry = entries.next();
        current = (Collection) entry.getValue();
        if (mapView == null) {
            return entry.getKey();
        }
        if (mapView.kind == 0) {
            return new java.util.AbstractMap.SimpleImmutableEntry(entry.getKey(), mapView.get(entry.getKey()));
        }
        return mapView.wrapEntry(entry);
    }

    @Override
    public void remove() {
        if (current == null) {
            throw new IllegalStateException("no calls to next() since the last call to remove()");
        }
        entries.remove();
        if (mapView != null && mapView.kind != 0) {
            ((AbstractMultimap) mapView.owner).totalSize -= current.size();
        }
        current.clear();
        current = null;
    }
}
