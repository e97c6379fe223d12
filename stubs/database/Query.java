// Stand-in for Firebase's Query as the FlutterFire plugin builds it from its modifier maps
// ({type: orderBy|cursor|limit, name: ..., path / value / key / limit}); read gives the plugin's snapshot map.
package database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import core.DatabaseCore;
import core.NodePath;

public class Query {
    public final DatabaseCore repo;
    public final NodePath path;
    public final List<Map<String, Object>> modifiers;

    public Query(DatabaseCore repo, NodePath path, List<Map<String, Object>> modifiers) {
        this.repo = repo;
        this.path = path;
        this.modifiers = modifiers == null ? new ArrayList<>() : modifiers;
    }

    /** {key, value, priority, childKeys}, the children in query order. Runs on the repo's thread. */
    public Map<String, Object> read() {
        Object node = repo.nodeAt(path);
        boolean parent = node instanceof Map && !((Map<?, ?>) node).containsKey(".value");
        Function<String, Object> sortValue = key -> DatabaseCore.priorityOf(((Map<?, ?>) node).get(key));
        for (Map<String, Object> modifier : modifiers) {
            if (!"orderBy".equals(modifier.get("type"))) continue;
            switch (String.valueOf(modifier.get("name"))) {
                // Keys compare here as plain strings, so "10" sorts before "9"; Firebase puts keys
                // that parse as 32-bit integers first, in numeric order.
                case "orderByKey": sortValue = key -> key; break;
                case "orderByValue": sortValue = key -> DatabaseCore.plain(((Map<?, ?>) node).get(key)); break;
                case "orderByChild":
                    NodePath child = new NodePath(String.valueOf(modifier.get("path")));
                    sortValue = key -> {
                        Object at = ((Map<?, ?>) node).get(key);
                        for (String part : child.parts) at = at instanceof Map ? ((Map<?, ?>) at).get(part) : null;
                        return DatabaseCore.plain(at);
                    };
                    break;
                default: break;
            }
        }
        List<String> keys = new ArrayList<>();
        if (parent) {
            for (Object key : ((Map<?, ?>) node).keySet()) if (!".priority".equals(key)) keys.add((String) key);
        }
        Function<String, Object> by = sortValue;
        keys.sort(Comparator.<String, Object>comparing(by::apply, Query::compare).thenComparing(key -> key));
        for (Map<String, Object> modifier : modifiers) {
            Object name = modifier.get("name");
            Object bound = modifier.get("value");
            // Any key given with the cursor is ignored, so ties on the sort value are never broken
            // by child key as Firebase's startAt(value, key) and the like do.
            if ("cursor".equals(modifier.get("type"))) {
                keys.removeIf(key -> {
                    int c = compare(by.apply(key), bound);
                    return "startAt".equals(name) ? c < 0 : "startAfter".equals(name) ? c <= 0
                        : "endAt".equals(name) ? c > 0 : "endBefore".equals(name) ? c >= 0 : c != 0;
                });
            } else if ("limit".equals(modifier.get("type"))) {
                int limit = ((Number) modifier.get("limit")).intValue();
                if (keys.size() > limit) {
                    keys = "limitToLast".equals(name)
                        ? new ArrayList<>(keys.subList(keys.size() - limit, keys.size()))
                        : new ArrayList<>(keys.subList(0, limit));
                }
            }
        }
        Object value = DatabaseCore.plain(node);
        if (parent && !modifiers.isEmpty()) {
            Map<String, Object> selected = new TreeMap<>();
            for (String key : keys) selected.put(key, DatabaseCore.plain(((Map<?, ?>) node).get(key)));
            value = selected.isEmpty() ? null : selected;
        }
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("key", path.back());
        snapshot.put("value", value);
        snapshot.put("priority", DatabaseCore.priorityOf(node));
        snapshot.put("childKeys", keys);
        return snapshot;
    }

    /** Database order: null, false, true, numbers, strings, objects. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }
}
