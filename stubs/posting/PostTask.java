// Stand-in for the run-loop action of FirebaseDatabase.purgeOutstandingWrites (variant 16).
package posting;

import database.Database;

public final class PostTask implements Runnable {
    private final Database database;

    public PostTask(int variant, Database database) {
        this.database = database;
    }

    @Override
    public void run() {
        database.repo.purgeOutstandingWrites();
    }
}
