// Stand-in for ML Kit's logging task: records the event in the logger.
package telemetry;

import logevents.LoggedEvent;

public final class LogTask implements Runnable {
    private final EventLogger logger;
    private final LoggedEvent event;

    public LogTask(EventLogger logger, LoggedEvent event, LogEventType type, String tag, int variant) {
        this.logger = logger;
        this.event = event;
    }

    @Override
    public void run() {
        logger.logged.add(event);
    }
}
