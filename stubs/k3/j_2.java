// Stand-in for datatransport's store lambdas; variant 11 loads the active transport contexts.
package k3;

import android.database.sqlite.SQLiteDatabase;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class j_2 implements Function<SQLiteDatabase, Object> {
    private final int variant;

    public j_2(int variant) {
        this.variant = variant;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        // Only names are read; the library's contexts also restore priority and extras from
        // transport_contexts.
        return SQLiteEventStore.tryWithCursor(db.rawQuery("SELECT DISTINCT transport_name FROM events", new String[0]), cursor -> {
            List<TransportContext> contexts = new ArrayList<>();
            while (cursor.moveToNext()) contexts.add(new TransportContext(cursor.getString(0)));
            return contexts;
        });
    }
}
