// Stand-in for Firebase Database's Repo: an in-memory tree worked on one run-loop thread, with the queued
// on-disconnect writes and the writes the (absent) server has not acknowledged while offline.
package core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import database.DatabaseOperationException;
import snapshot.BlankNode;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class DatabaseCore {
    private final ExecutorService loop = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FirebaseDatabaseWorker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Root node. A node is a leaf value, or a TreeMap of children that may hold ".priority"; a leaf with a
     * priority is {".value": v, ".priority": p} (the export format).
     */
    public volatile Object root;
    /** On-disconnect writes by path, applied in order when the connection drops. */
    public final Map<String, Object[]> onDisconnect = new LinkedHashMap<>();
    public final List<TaskCompletionSource> unacknowledged = new ArrayList<>();
    public final Set<String> keptSynced = new HashSet<>();
    public volatile boolean online = true;

    public void schedule(Runnable action) {
        loop.execute(action);
    }

    public Object nodeAt(NodePath path) {
        Object node = root;
        for (String part : path.parts) {
            if (!(node instanceof Map) || ((Map<?, ?>) node).containsKey(".value")) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    public void set(NodePath path, Object value, Object priority) {
        root = put(root, path.parts, 0, toNode(value, priority == BlankNode.INSTANCE ? null : priority));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> parts, int index, Object newNode) {
        if (index == parts.size()) return newNode;
        TreeMap<String, Object> children = node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<>();
        // A leaf turned into a parent keeps its priority.
        children.remove(".value");
        Object child = put(children.get(parts.get(index)), parts, index + 1, newNode);
        if (child == null) children.remove(parts.get(index));
        else children.put(parts.get(index), child);
        return children.isEmpty() || (children.size() == 1 && children.containsKey(".priority")) ? null : children;
    }

    /** Stored form of a written value: maps and lists become children, null is nothing. */
    public static Object toNode(Object value, Object priority) {
        if (value instanceof List) {
            Map<String, Object> indexed = new TreeMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) indexed.put(String.valueOf(i), list.get(i));
            value = indexed;
        }
        if (value instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) value;
            if (priority == null) priority = in.get(".priority");
            if (in.containsKey(".value")) return toNode(in.get(".value"), priority);
            TreeMap<String, Object> children = new TreeMap<>();
            for (Map.Entry<?, ?> entry : in.entrySet()) {
                Object child = ".priority".equals(entry.getKey()) ? null : toNode(entry.getValue(), null);
                if (child != null) children.put(String.valueOf(entry.getKey()), child);
            }
            if (children.isEmpty()) return null;
            if (priority != null) children.put(".priority", priority);
            return children;
        }
        if (value == null || priority == null) return value;
        TreeMap<String, Object> leaf = new TreeMap<>();
        leaf.put(".value", value);
        leaf.put(".priority", priority);
        return leaf;
    }

    /** The node's value without priorities. */
    public static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        if (map.containsKey(".value")) return map.get(".value");
        Map<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!".priority".equals(entry.getKey())) out.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return out;
    }

    public static Object priorityOf(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).get(".priority") : null;
    }

    /** A priority on an empty location is dropped, as on the server. */
    @SuppressWarnings("unchecked")
    public void setPriority(NodePath path, Object priority, TaskCompletionSource done) {
        Object node = nodeAt(path);
        if (node != null) {
            Object value = node;
            if (node instanceof Map) {
                value = new TreeMap<>((Map<String, Object>) node);
                ((Map<String, Object>) value).remove(".priority");
            }
            set(path, value, priority);
        }
        acknowledge(done);
    }

    public void onDisconnectSet(NodePath path, Object value, Object priority, TaskCompletionSource done) {
        forget(path);
        onDisconnect.put(path.toString(), new Object[] {path, value, priority});
        acknowledge(done);
    }

    public void onDisconnectUpdate(Map<NodePath, Object> children, TaskCompletionSource done) {
        for (Map.Entry<NodePath, Object> entry : children.entrySet()) {
            forget(entry.getKey());
            onDisconnect.put(entry.getKey().toString(), new Object[] {entry.getKey(), entry.getValue(), null});
        }
        acknowledge(done);
    }

    public void onDisconnectCancel(NodePath path, TaskCompletionSource done) {
        forget(path);
        acknowledge(done);
    }

    private void forget(NodePath path) {
        onDisconnect.values().removeIf(op -> ((NodePath) op[0]).within(path));
    }

    public void keepSynced(NodePath path, boolean keep) {
        if (keep) keptSynced.add(path.toString());
        else keptSynced.remove(path.toString());
    }

    /** Going offline runs the queued on-disconnect writes on the local tree. */
    public void interrupt() {
        online = false;
        for (Object[] op : onDisconnect.values()) set((NodePath) op[0], op[1], op[2]);
        onDisconnect.clear();
    }

    /** Back online the held writes are acknowledged. */
    public void resume() {
        online = true;
        for (TaskCompletionSource done : unacknowledged) done.trySetResult(null);
        unacknowledged.clear();
    }

    public void purgeOutstandingWrites() {
        for (TaskCompletionSource done : unacknowledged) {
            done.trySetException(new DatabaseOperationException("The write was canceled by the user."));
        }
        unacknowledged.clear();
    }

    /** Online a write completes at once; offline it waits for resume (or purge). */
    private void acknowledge(TaskCompletionSource done) {
        if (online) done.trySetResult(null);
        else unacknowledged.add(done);
    }
}
