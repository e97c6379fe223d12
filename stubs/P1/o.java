// Stand-in for datatransport's cursor lambda of loadClientMetrics (variant 14): drop rows -> ClientMetrics.
package P1;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class o implements Function<Cursor, Object> {
    private final r2.h store;
    private final Map<Object, Object> metricsMap;
    private final n4.w_2 builder;
    private final int variant;

    public o(r2.h store, Map<Object, Object> metricsMap, n4.w_2 builder, int variant) {
        this.store = store;
        this.metricsMap = metricsMap;
        this.builder = builder;
        this.variant = variant;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            List<kotlin.Pair<n2.c_2, Long>> drops = (List<kotlin.Pair<n2.c_2, Long>>) metricsMap.computeIfAbsent(cursor.getString(0), k -> new ArrayList<>());
            drops.add(new kotlin.Pair<>(n2.c_2.of(cursor.getInt(1)), cursor.getLong(2)));
        }
        for (Map.Entry<Object, Object> e : metricsMap.entrySet()) {
            builder.D.add(new n2.a_2.Source((String) e.getKey(), (List<kotlin.Pair<n2.c_2, Long>>) e.getValue()));
        }
        long start = (Long) r2.h.v(store.a().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]),
                c -> c.moveToFirst() ? c.getLong(0) : 0L);
        builder.C = new long[] {start, store.C.c()};
        builder.B = store.packageName;
        return builder.build();
    }
}
