// Stand-in for Firebase Database's Path: a slash-separated location in the tree.
package core;

import java.util.ArrayList;
import java.util.List;

public final class NodePath {
    public static final NodePath EMPTY = new NodePath("");

    public final List<String> parts = new ArrayList<>();

    public NodePath(String path) {
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public String front() {
        return parts.isEmpty() ? null : parts.get(0);
    }

    /** The last segment, or null for the root. */
    public String back() {
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    public NodePath child(String path) {
        return new NodePath(this + "/" + path);
    }

    /** True when this is other or lies below it. */
    public boolean within(NodePath other) {
        return parts.size() >= other.parts.size() && parts.subList(0, other.parts.size()).equals(other.parts);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", parts);
    }
}
