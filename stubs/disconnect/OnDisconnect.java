// Stand-in for Firebase's OnDisconnect: writes the repo runs when the connection drops.
package disconnect;

import com.google.android.gms.tasks.Task;
import core.DatabaseCore;
import core.NodePath;
import com.google.android.gms.tasks.TaskCompletionSource;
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
    public Task setValue(Object value, Object priority) {
        Validation.checkWritablePath(path);
        TaskCompletionSource done = TaskWrapping.wrapCompletion();
        repo.schedule(() -> repo.onDisconnectSet(path, value, priority, done));
        return done.getTask();
    }
}
