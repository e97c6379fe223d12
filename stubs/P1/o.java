// Stand-in for datatransport's cursor lambda of loadClientMetrics (variant 14): drop rows -> ClientMetrics.
package P1;

import android.database.Cursor;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class o implements Function<Cursor, Object> {
    private final SQLiteEventStore store;
    private final Map<Object, Object> metricsMap;
    private final ClientMetrics.Builder builder;
    private final int variant;

    public o(SQLiteEventStore store, Map<Object, Object> metricsMap, ClientMetrics.Builder builder, int variant) {
        this.store = store;
        this.metricsMap = metricsMap;
        this.builder = builder;
        this.variant = variant;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            List<kotlin.Pair<LogEventDropped.Reason, Long>> drops = (List<kotlin.Pair<LogEventDropped.Reason, Long>>) metricsMap.computeIfAbsent(cursor.getString(0), k -> new ArrayList<>());
            drops.add(new kotlin.Pair<>(LogEventDropped.Reason.of(cursor.getInt(1)), cursor.getLong(2)));
        }
        for (Map.Entry<Object, Object> e : metricsMap.entrySet()) {
            builder.logSourceMetrics.add(new ClientMetrics.LogSourceMetrics((String) e.getKey(), (List<kotlin.Pair<LogEventDropped.Reason, Long>>) e.getValue()));
        }
        long start = (Long) SQLiteEventStore.tryWithCursor(store.getDb().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]),
                c -> c.moveToFirst() ? c.getLong(0) : 0L);
        builder.window = new long[] {start, store.wallClock.getTime()};
        builder.appNamespace = store.packageName;
        // No global storage metrics are set before building, unlike datatransport's
        // loadClientMetrics, which also records the store's current and maximum size.
        return builder.build();
    }
}
