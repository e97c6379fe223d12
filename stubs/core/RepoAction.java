// Stand-in for the repo run-loop actions of FirebaseDatabase: 1 goes online (resume), 2 goes offline (interrupt).
package core;

public final class RepoAction implements Runnable {
    private final DatabaseCore repo;
    private final int variant;

    public RepoAction(DatabaseCore repo, int variant) {
        this.repo = repo;
        this.variant = variant;
    }

    @Override
    public void run() {
        if (variant == 1) repo.resume();
        else repo.interrupt();
    }
}
