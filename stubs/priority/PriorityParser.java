// Stand-in for Firebase's PriorityUtilities.parsePriority: null, a string or a number (kept as double).
package priority;

import core.NodePath;
import database.DatabaseOperationException;
import snapshot.BlankNode;

public final class PriorityParser {
    public static Object parse(NodePath path, Object value) {
        if (value == null) return BlankNode.INSTANCE;
        if (value instanceof String) return value;
        if (value instanceof Number) return ((Number) value).doubleValue();
        throw new DatabaseOperationException((path != null ? "Path '" + path + "'" : "Node")
            + " contains invalid priority: Must be a string, double, ServerValue, or null");
    }
}
