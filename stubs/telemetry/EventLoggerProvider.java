// Stand-in for ML Kit's shared event logger lookup.
package telemetry;

public final class EventLoggerProvider {
    private static final EventLogger LOGGER = new EventLogger();

    private EventLoggerProvider() {
    }

    public static EventLogger get() {
        return LOGGER;
    }
}
