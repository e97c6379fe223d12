// Stand-in for datatransport's SQLiteEventStore, with its schema in plainest form:
// events, log_event_dropped, global_log_event_state (one row).
package r2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.function.Function;

public class h extends SQLiteOpenHelper implements d_2 {
    /** Clock: c() is the current time in ms. */
    public interface Clock {
        long c();
    }

    /** EventStoreConfig: `d` is the event retention in ms. */
    public static final class Config {
        public final long d;

        public Config(long retentionMs) {
            this.d = retentionMs;
        }
    }

    public final Clock C;
    public final Config E;
    public final String packageName;

    public h(Context context, String name, Clock clock, Config config) {
        super(context, name, null, 1);
        this.C = clock;
        this.E = config;
        this.packageName = context.getPackageName();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {C.c()});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The database. */
    public SQLiteDatabase a() {
        return getWritableDatabase();
    }

    /** tryWithCursor: applies fn to the cursor and closes it. */
    public static Object v(Cursor cursor, Function<Cursor, Object> fn) {
        try {
            return fn.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** inTransaction: runs fn on the database in one transaction. */
    public Object f(Function<SQLiteDatabase, Object> fn) {
        SQLiteDatabase db = a();
        db.beginTransaction();
        try {
            Object result = fn.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** recordLogEventDropped: adds count to the (logSource, reason) drop record. */
    public void i(int count, n2.c_2 reason, String logSource) {
        f(db -> {
            String[] key = {logSource, String.valueOf(reason.number)};
            if (!(Boolean) v(db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key), Cursor::moveToFirst)) {
                ContentValues values = new ContentValues();
                values.put("log_source", logSource);
                values.put("reason", reason.number);
                values.put("events_dropped_count", count);
                db.insert("log_event_dropped", null, values);
            } else {
                db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                        new Object[] {count, logSource, reason.number});
            }
            return null;
        });
    }
}
