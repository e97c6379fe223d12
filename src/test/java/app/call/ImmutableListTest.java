package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import frozen.FrozenListBuilder;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmutableListTest {

    private static ImmutableList<String> list(String... values) {
        FrozenListBuilder builder = new FrozenListBuilder(4);
        for (String value : values) {
            builder.add(value);
        }
        return builder.build();
    }

    @Test
    public void equalsAndHashFollowListContract() {
        ImmutableList<String> abc = list("a", "b", "c");
        assertEquals(Arrays.asList("a", "b", "c"), abc);
        assertEquals(abc, Arrays.asList("a", "b", "c"));
        assertEquals(abc, new LinkedList<>(Arrays.asList("a", "b", "c")));
        assertNotEquals(abc, new LinkedList<>(Arrays.asList("a", "b", "x")));
        assertNotEquals(abc, Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b", "c").hashCode(), abc.hashCode());
        assertThrows(UnsupportedOperationException.class, () -> abc.add("d"));
        assertThrows(UnsupportedOperationException.class, () -> abc.set(0, "d"));
    }

    @Test
    public void nullIsNeverFound() {
        ImmutableList<String> list = list("a", "b", "a");
        assertEquals(-1, list.indexOf(null));
        assertFalse(list.contains(null));
        assertEquals(2, list.lastIndexOf("a"));
    }

    @Test
    public void subListsAreRebasedViewsOntoTheSource() {
        ImmutableList<String> source = list("a", "b", "c", "d", "e", "f");
        assertSame(source, source.subList(0, 6));
        assertSame(EmptyListHolder.EMPTY, source.subList(3, 3));

        ImmutableSubList<String> middle = (ImmutableSubList<String>) source.subList(1, 5);
        assertEquals(Arrays.asList("b", "c", "d", "e"), middle);
        assertSame(source.internalArray(), middle.internalArray());
        ImmutableSubList<String> inner = (ImmutableSubList<String>) middle.subList(1, 3);
        assertSame(source, inner.source);
        assertEquals(2, inner.offset);
        assertEquals(Arrays.asList("c", "d"), inner);
        assertEquals(2, inner.internalArrayStart());
        assertEquals(4, inner.internalArrayEnd());
    }

    @Test
    public void indexErrors() {
        ImmutableList<String> list = list("a", "b", "c");
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(2, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(0, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(1, 3).get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(4));
        assertFalse(list.listIterator(3).hasNext());
        assertTrue(list.listIterator(3).hasPrevious());
        assertSame(ImmutableList.EMPTY_ITERATOR, list.subList(1, 1).listIterator(0));
    }
}
