/*
 * Each element is a whole value collection, read through the MapView's entry set, so size counts
 * keys rather than values, and clear and removal go through the view's rules.
 */
package app.call;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/** The value collections of a MapView, one per key; removing one removes its key through the view. */
public final class ValuesView extends AbstractCollection<Object> {
    public final MapView mapView;
    public final int kind;

    public ValuesView(MapView mapView, int kind) {
        this.mapView = mapView;
        this.kind = kind;
    }

    @Override
    public Iterator<Object> iterator() {
        // Removing through this iterator removes the current entry, the key together with its
        // collection, not one value inside it.
        Iterator<Object> entries = mapView.entrySet().iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public Object next() {
                return ((Map.Entry) entries.next()).getValue();
            }

            @Override
            public void remove() {
                entries.remove();
            }
        };
    }

    @Override
    public int size() {
        return mapView.size();
    }

    @Override
    public void clear() {
        mapView.clear();
    }
}
