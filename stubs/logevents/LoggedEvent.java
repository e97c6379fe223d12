// Stand-in for ML Kit's logged event wrapper (a record with its log level).
package logevents;

public final class LoggedEvent {
    public final Object record;
    public final int level;

    public LoggedEvent(Object record, int level) {
        this.record = record;
        this.level = level;
    }
}
