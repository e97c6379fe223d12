// Stand-in for ML Kit's event logger: one event per type per 30 s, kept in memory instead of being sent.
package telemetry;

import logevents.LoggedEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventLogger {
    private static final long INTERVAL_MS = 30_000L;
    public final Map<LogEventType, Long> lastLogged = new ConcurrentHashMap<>();
    public final List<LoggedEvent> logged = new CopyOnWriteArrayList<>();

    public boolean shouldLog(LogEventType type, long nowMs) {
        Long last = lastLogged.get(type);
        return last == null || nowMs - last >= INTERVAL_MS;
    }

    public String getTag() {
        return "vision-segmentation-selfie";
    }
}
