// Stand-in for datatransport's SQLiteEventStore, with its schema in plainest form:
// events, log_event_dropped, global_log_event_state (one row).
package com.google.android.datatransport.runtime.scheduling.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.time.Clock;
import java.util.function.Function;

public class SQLiteEventStore extends SQLiteOpenHelper implements EventStore {
    /** EventStoreConfig: the event retention in ms. */
    public static final class EventStoreConfig {
        /**
         * Only the retention age is kept; datatransport's EventStoreConfig also holds the storage
         * size limit, the load batch size, the lock timeout and the per-row blob size.
         */
        private final long eventCleanUpAge;

        public EventStoreConfig(long eventCleanUpAge) {
            this.eventCleanUpAge = eventCleanUpAge;
        }

        public long getEventCleanUpAge() {
            return eventCleanUpAge;
        }
    }

    public final Clock wallClock;
    public final EventStoreConfig config;
    public final String packageName;

    public SQLiteEventStore(Context context, String name, Clock clock, EventStoreConfig config) {
        // Fixed at version 1 with an empty onUpgrade, so no migration ever runs, unlike
        // datatransport, whose store migrates older databases to its current schema.
        super(context, name, null, 1);
        this.wallClock = clock;
        this.config = config;
        this.packageName = context.getPackageName();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {wallClock.getTime()});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDb() {
        // Opens the database at once with no retry, where datatransport retries while the database
        // is locked and throws after a timeout.
        return getWritableDatabase();
    }

    /** Applies fn to the cursor and closes it. */
    public static Object tryWithCursor(Cursor cursor, Function<Cursor, Object> fn) {
        try {
            return fn.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Runs fn on the database in one transaction. */
    public Object inTransaction(Function<SQLiteDatabase, Object> fn) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            Object result = fn.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** Adds count to the (logSource, reason) drop record. */
    public void recordLogEventDropped(int count, LogEventDropped.Reason reason, String logSource) {
        inTransaction(db -> {
            String[] key = {logSource, String.valueOf(reason.number)};
            if (!(Boolean) tryWithCursor(db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key), Cursor::moveToFirst)) {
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
