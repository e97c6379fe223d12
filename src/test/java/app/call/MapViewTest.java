package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import collect.AbstractMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    private static Map<Object, Collection> backing() {
        Map<Object, Collection> map = new LinkedHashMap<>();
        map.put("a", new ArrayList<>(Arrays.asList(1, 2, 3)));
        map.put("b", new LinkedList<>(Arrays.asList(4)));
        return map;
    }

    private static AbstractMultimap abstractMultimap() {
        return new AbstractMultimap(backing()) {
            @Override
            public Collection createCollection() {
                return new ArrayList<>();
            }
        };
    }

    @Test
    public void kindZeroRemoveAndClearReachOwnerCollections() {
        Multimap multimap = new Multimap(backing());
        MapView view = new MapView(multimap, multimap.backingMap, 0);
        Collection storedA = multimap.backingMap.get("a");

        List a = (List) view.get("a");
        assertTrue(a instanceof RandomAccess);
        assertFalse(view.get("b") instanceof RandomAccess);
        assertNull(view.get(null));

        assertEquals(Arrays.asList(1, 2, 3), view.remove("a"));
        assertTrue(storedA.isEmpty());
        assertFalse(multimap.backingMap.containsKey("a"));

        Collection storedB = multimap.backingMap.get("b");
        view.clear();
        assertTrue(storedB.isEmpty());
        assertTrue(multimap.backingMap.isEmpty());
    }

    @Test
    public void keySetIsSharedAndRemovesThroughOwner() {
        Multimap multimap = new Multimap(backing());
        MapView view = new MapView(multimap, multimap.backingMap, 0);
        Collection storedA = multimap.backingMap.get("a");
        assertTrue(view.keySet() == new MapView(multimap, multimap.backingMap, 0).keySet());
        assertTrue(view.keySet().remove("a"));
        assertTrue(storedA.isEmpty());
    }

    @Test
    public void otherKindsKeepOwnerTotalSize() {
        AbstractMultimap multimap = abstractMultimap();
        MapView view = new MapView(multimap, multimap.map, 1);
        assertEquals(4, multimap.totalSize);

        Object removed = view.remove("a");
        assertEquals(Arrays.asList(1, 2, 3), removed);
        assertEquals(1, multimap.totalSize);

        // A wrapped list adds through to the stored collection and the running size.
        List b = (List) view.get("b");
        b.add(5);
        assertEquals(Arrays.asList(4, 5), multimap.map.get("b"));
        assertEquals(2, multimap.totalSize);

        Iterator entries = view.entrySet().iterator();
        Map.Entry entry = (Map.Entry) entries.next();
        assertEquals("b", entry.getKey());
        entries.remove();
        assertEquals(0, multimap.totalSize);
        assertTrue(multimap.map.isEmpty());
    }

    @Test
    public void partialViewClearRemovesOnlyItsKeys() {
        AbstractMultimap multimap = abstractMultimap();
        Map<Object, Collection> part = new LinkedHashMap<>();
        part.put("b", multimap.map.get("b"));
        MapView view = new MapView(multimap, part, 2);
        view.clear();
        assertTrue(part.isEmpty());
        assertEquals(3, multimap.totalSize);
        assertEquals(Arrays.asList(1, 2, 3), multimap.map.get("a"));
    }
}
