/*
 * Set view whose iteration and size come from the MapView while membership is decided by the
 * backing map's own entry set, so contains and remove agree with the stored collections.
 */
package app.call;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import collect.AbstractMultimap;

/** Entry set of a MapView. Removing an entry removes its key from the owner and empties its values. */
public final class EntrySetView extends ViewCollection {
    public final MapView mapView;

    public EntrySetView(MapView mapView) {
        super(1);
        this.mapView = mapView;
    }

    @Override
    public Iterator<Object> iterator() {
        return new KeySetIterator(mapView);
    }

    @Override
    public int size() {
        return mapView.size();
    }

    @Override
    public void clear() {
        mapView.clear();
    }

    @Override
    public boolean contains(Object obj) {
        // An argument of the wrong type or a null key can make the backing map's entry set throw;
        // either case is answered as not contained.
        try {
            return mapView.backingMap.entrySet().contains(obj);
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public boolean remove(Object obj) {
        if (!contains(obj)) {
            return false;
        }
        Collection values = (Collection) mapView.backingMap.remove(((Map.Entry) obj).getKey());
        if (values != null) {
            // A nonzero kind means the owner is an AbstractMultimap with a running totalSize,
            // which is lowered by the removed count before the clear sets that count to 0;
            // clearing also empties the collection for any WrappedList still holding it.
            if (mapView.kind != 0) {
                ((AbstractMultimap) mapView.owner).totalSize -= values.size();
            }
            values.clear();
        }
        return true;
    }
}
