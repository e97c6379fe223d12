// Stand-in for repo run-loop actions with four operands: 18 reads a query into its task source,
// 17 queues an on-disconnect update.
package scheduling;

import java.util.Map;

import core.NodePath;
import database.Query;
import disconnect.OnDisconnect;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RepoTask implements Runnable {
    private final Object first;
    private final Object second;
    private final TaskCompletionSource done;
    private final int variant;

    public RepoTask(Object first, Object second, TaskCompletionSource done, Object fourth, int variant, boolean flag) {
        this.first = first;
        this.second = second;
        this.done = done;
        this.variant = variant;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (variant == 18) {
            try {
                done.trySetResult(((Query) second).read());
            } catch (RuntimeException e) {
                done.trySetException(e);
            }
        } else {
            ((OnDisconnect) first).repo.onDisconnectUpdate((Map<NodePath, Object>) second, done);
        }
    }
}
