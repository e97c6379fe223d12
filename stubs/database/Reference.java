// Stand-in for Firebase's DatabaseReference: a query without modifiers that names one location.
package database;

import core.DatabaseCore;
import core.NodePath;
import disconnect.OnDisconnect;

public final class Reference extends Query {
    public Reference(DatabaseCore repo, NodePath path) {
        super(repo, path, null);
    }

    /** Last path segment; null for the root. */
    public String key() {
        return path.back();
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(repo, path);
    }
}
