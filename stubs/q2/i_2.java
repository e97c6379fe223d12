// Stand-in for datatransport's WorkInitializer: `b` the event store, `c` the work scheduler.
package q2;

public class i_2 {
    /** WorkScheduler: schedules upload of a context's events. */
    public interface Scheduler {
        void a(k2.i_2 context, int attempt, boolean force);
    }

    public final r2.d_2 b;
    public final Scheduler c;

    public i_2(r2.d_2 store, Scheduler scheduler) {
        this.b = store;
        this.c = scheduler;
    }
}
