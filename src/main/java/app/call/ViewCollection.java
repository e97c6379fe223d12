package app.call;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base for the multimap set views. removeAll goes through remove, so each view's own removal
 * rules apply to every element.
 */
public abstract class ViewCollection extends AbstractSet<Object> {
    public final int kind;

    public ViewCollection(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            changed |= remove(element);
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean changed = false;
        Iterator<Object> it = iterator();
        while (it.hasNext()) {
            if (!collection.contains(it.next())) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }
}
