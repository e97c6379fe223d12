// Stand-in for Guava's AbstractMapBasedMultimap: a map from key to value collection plus a running value count.
package collect;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMultimap implements Serializable {
    public final transient Map<Object, Collection> map;
    public transient int totalSize;
    private transient Set<Object> keySet;

    protected AbstractMultimap(Map<Object, Collection> map) {
        // Values already in the map are counted here, where Guava's constructor requires an empty
        // map and throws IllegalArgumentException otherwise.
        this.map = map;
        for (Collection values : map.values()) {
            totalSize += values.size();
        }
    }

    /** A new, empty collection for one key's values. */
    public abstract Collection createCollection();

    public void clearEntries() {
        for (Collection values : map.values()) {
            values.clear();
        }
        map.clear();
        totalSize = 0;
    }

    /** Live key set; removing a key empties its collection and lowers totalSize. */
    public Set<Object> keySetView() {
        if (keySet == null) {
            keySet = new AbstractSet<Object>() {
                @Override
                public Iterator<Object> iterator() {
                    Iterator<Map.Entry<Object, Collection>> entries = map.entrySet().iterator();
                    return new Iterator<Object>() {
                        Map.Entry<Object, Collection> current;

                        @Override
                        public boolean hasNext() {
                            return entries.hasNext();
                        }

                        @Override
                        public Object next() {
                            current = entries.next();
                            return current.getKey();
                        }

                        @Override
                        public void remove() {
                            entries.remove();
                            totalSize -= current.getValue().size();
                            current.getValue().clear();
                        }
                    };
                }

                @Override
                public int size() {
                    return map.size();
                }
            };
        }
        return keySet;
    }
}
