package app.call;

import java.io.Serializable;
import java.util.List;
import java.util.RandomAccess;

/** WrappedList over a RandomAccess list, so index access stays direct. */
public final class RandomAccessWrappedList extends WrappedList implements RandomAccess {
    public RandomAccessWrappedList(Serializable owner, Object key, List delegate, WrappedList ancestor) {
        super(owner, key, delegate, ancestor);
    }
}
