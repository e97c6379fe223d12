// Stand-in for Firebase's Validation: path strings, writable locations, update maps.
package util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import core.NodePath;
import database.DatabaseOperationException;
import snapshot.ChildName;

public final class Validation {
    private static final Pattern INVALID_PATH = Pattern.compile("[\\[\\]\\.#$]");

    /** A root path may start with .info. */
    public static void validateRootPath(String path) {
        validatePath(path.startsWith(".info") ? path.substring(5) : path.startsWith("/.info") ? path.substring(6) : path);
    }

    private static void validatePath(String path) {
        if (INVALID_PATH.matcher(path).find()) {
            throw new DatabaseOperationException("Invalid Firebase Database path: " + path
                + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
    }

    public static void checkWritablePath(NodePath path) {
        if (ChildName.INFO.equals(path.front())) throw new DatabaseOperationException("Invalid write location: " + path);
    }

    /** Update keys are paths below path; the result is keyed by the full paths. */
    public static Map<NodePath, Object> parseUpdate(NodePath path, Map<String, Object> update) {
        Map<NodePath, Object> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            validatePath(entry.getKey());
            NodePath child = path.child(entry.getKey());
            checkWritablePath(child);
            parsed.put(child, entry.getValue());
        }
        return parsed;
    }
}
