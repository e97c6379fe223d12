// Stand-in for the run-loop action of Query.keepSynced (variant 2).
package querysync;

import database.Query;

public final class KeepSyncedTask implements Runnable {
    private final Query query;
    private final boolean keep;

    public KeepSyncedTask(Query query, boolean keep, int variant) {
        this.query = query;
        this.keep = keep;
    }

    @Override
    public void run() {
        query.repo.keepSynced(query.path, keep);
    }
}
