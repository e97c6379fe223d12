// Stand-in for Firebase's OnDisconnect: writes the repo runs when the connection drops.
package disconnect;

import a3.h;
import core.DatabaseCore;
import core.NodePath;
import tasks.TaskSource;
import util.TaskWrapping;
import util.Validation;

public final class OnDisconnect {
    public final DatabaseCore repo;
    public final NodePath path;

    public OnDisconnect(DatabaseCore repo, NodePath path) {
        this.repo = repo;
        this.path = path;
    }

    /** priority is a parsed one (PriorityParser) or BlankNode.INSTANCE. */
    public h setValue(Object value, Object priority) {
        Validation.checkWritablePath(path);
        TaskSource done = TaskWrapping.wrapCompletion();
        repo.schedule(() -> repo.onDisconnectSet(path, value, priority, done));
        return done.task;
    }
}
