package app.call;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Multimap kept as a map from key to its value list. It keeps no running size, so views only
 * clear and remove the stored collections.
 */
public class Multimap implements Serializable {
    public final transient Map<Object, Collection> backingMap;
    public transient MultimapKeySet keySetView;

    public Multimap(Map<Object, Collection> backingMap) {
        this.backingMap = backingMap;
    }
}
