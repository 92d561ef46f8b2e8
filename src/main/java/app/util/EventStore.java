/*
 * Keeps the transport's queued events in a SQLite database that is created with six tables on
 * first open, and every method reaches it through one writable connection from the helper.
 * runInTransaction hands that database to an EventCallback and commits only when the callback
 * returns normally. runGuarded opens a transaction around a GuardedSection, which gets no
 * database, and keeps retrying a locked begin until the configured timeout runs out. loadEvents
 * first finds the context's row id from its backend, priority and Base64 extras, then lets a
 * TaggedTask fill the list from a cursor.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Base64;

import app.coach.TransportContext;
import app.dispatch.RelayTask2;
import app.events.Encoding;
import app.location.TimeProvider;
import app.mapping.PriorityMapper;
import app.store.GuardedStore;
import app.sync.GuardedSection;
import guard.CriticalSectionException;
import routeProgressM.DropReason;

import java.util.function.Supplier;

/**
 * The transport's event store in SQLite: transport contexts, their events (payloads inline or in
 * chunks), event metadata, dropped-event counts and the last metrics upload. Its transaction is
 * also the guard that scheduling and uploading run under.
 */
public final class EventStore implements GuardedStore, TimeProvider {
    public static final Encoding DEFAULT_ENCODING = new Encoding("proto");

    public final TimeProvider clock;
    public final EventStoreConfig config;
    public final Supplier<String> tokenSupplier;
    /**
     * The database file is created and onCreate runs on the first getWritableDatabase call, not in
     * the constructor.
     */
    private final SQLiteOpenHelper helper;

    public EventStore(Context context, TimeProvider clock, EventStoreConfig config, Supplier<String> tokenSupplier) {
        this.clock = clock;
        this.config = config;
        this.tokenSupplier = tokenSupplier;
        // The application context keeps the helper from holding on to whatever context was passed
        // in.
        this.helper = new SQLiteOpenHelper(context.getApplicationContext(), "transport_events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                        + " priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL, extras BLOB)");
                // context_id holds a transport_contexts._id, and inline tells whether the payload
                // sits in this row or in event_payloads chunks.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL,"
                        + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL,"
                        + " payload BLOB NOT NULL, code INTEGER, num_attempts INTEGER NOT NULL,"
                        + " payload_encoding TEXT, inline BOOLEAN NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL,"
                        + " name TEXT NOT NULL, value TEXT NOT NULL)");
                // The composite key orders an event's chunks by sequence_num and allows one chunk
                // per number.
                db.execSQL("CREATE TABLE event_payloads (sequence_num INTEGER NOT NULL, event_id INTEGER NOT NULL,"
                        + " bytes BLOB NOT NULL, PRIMARY KEY (sequence_num, event_id))");
                // The key on (log_source, reason) keeps one running count per source and reason
                // pair.
                db.execSQL("CREATE TABLE log_event_dropped (log_source VARCHAR(45) NOT NULL, reason INTEGER NOT NULL,"
                        + " events_dropped_count BIGINT NOT NULL, PRIMARY KEY (log_source, reason))");
                // This single row is seeded with the creation time, so the first metrics period is
                // measured from when the database was made.
                db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT PRIMARY KEY)");
                ContentValues state = new ContentValues();
                state.put("last_metrics_upload_ms", System.currentTimeMillis());
                db.insert("global_log_event_state", null, state);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The store's clock, in ms. */
    @Override
    public long now() {
        return clock.now();
    }

    public SQLiteDatabase openDatabase() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return openDatabase();
    }

    /** Runs step on the database in one transaction and gives its result. */
    public Object runInTransaction(EventCallback step) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            Object result = step.apply(db);
            // An exception thrown by step skips this line, so endTransaction rolls everything back
            // and the exception reaches the caller.
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public Object enqueue(EventCallback step) {
        return runInTransaction(step);
    }

    /**
     * Runs section under the guard. A locked database is retried until the configured timeout,
     * after which CriticalSectionException is thrown.
     */
    @Override
    public Object runGuarded(GuardedSection section) {
        SQLiteDatabase db = openDatabase();
        // The deadline uses elapsedRealtime, so a change to the wall clock neither stretches nor
        // shortens the wait.
        long deadline = SystemClock.elapsedRealtime() + config.criticalSectionEnterTimeoutMs;
        while (true) {
            try {
                // beginTransaction throws SQLiteDatabaseLockedException while another connection
                // holds the lock, and break leaves the loop as soon as it succeeds.
                db.beginTransaction();
                break;
            } catch (SQLiteDatabaseLockedException e) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new CriticalSectionException("Timed out while trying to acquire the lock.", e);
                }
                // Attempts are 50 ms apart, so a 1000 ms timeout allows about 20 tries before
                // CriticalSectionException is thrown.
                SystemClock.sleep(50);
            }
        }
        try {
            // The transaction stays open on this thread while the section runs, and it commits
            // only if the section returns normally.
            Object result = section.execute();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public Object submit(GuardedSection section) {
        return runGuarded(section);
    }

    /** Adds count to the events of logSource dropped for reason. */
    public void recordDropped(long count, DropReason reason, String logSource) {
        // The count is added inside one transaction by RelayTask2, which receives the source,
        // reason and count.
        runInTransaction(new RelayTask2(logSource, reason, count, 0));
    }

    /** Up to limit stored events of context, oldest rows first. */
    public java.util.List<PersistedEvent> loadEvents(SQLiteDatabase db, TransportContext context, int limit) {
        java.util.ArrayList<PersistedEvent> events = new java.util.ArrayList<>();
        Long contextId = findTransportContextId(db, context);
        // Without a stored context no event can point at it, so the events table is not queried.
        if (contextId == null) return events;
        // limit is passed as the SQL LIMIT text, and the rows are filtered by the context's row
        // id.
        Cursor cursor = db.query("events", new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms",
                        "payload_encoding", "payload", "code", "inline"}, "context_id = ?",
                new String[]{contextId.toString()}, null, null, null, String.valueOf(limit));
        try {
            // The cursor is closed in finally even if reading it fails partway.
            new app.relay.dispatch.TaggedTask(this, context, events, 1).apply(cursor);
        } finally {
            cursor.close();
        }
        return events;
    }

    /** The row id of the stored context, or null when it has none. */
    public static Long findTransportContextId(SQLiteDatabase db, TransportContext context) {
        StringBuilder where = new StringBuilder("backend_name = ? and priority = ?");
        String extras = context.extras == null ? null : Base64.encodeToString(context.extras, 0);
        // SQL "extras = ?" never matches NULL, so a context without extras needs its own "is null"
        // test.
        if (extras == null) where.append(" and extras is null");
        else where.append(" and extras = ?");
        // Priority is compared as the int that PriorityMapper gives for it.
        String priority = String.valueOf(PriorityMapper.toInt(context.priority));
        // The arguments must match the placeholders: two without extras and three with them.
        String[] args = extras == null ? new String[]{context.backendName, priority}
                : new String[]{context.backendName, priority, extras};
        Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, where.toString(), args, null, null, null);
        try {
            // Only the first matching row is read, and null means the context was never stored.
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void recordDropped(int count, DropReason reason, String logSource) {
        recordDropped((long) count, reason, logSource);
    }

    /** The ids of the stored events as an SQL list, e.g. "(3,5,8)". */
    public static String joinIds(Iterable<?> events) {
        StringBuilder sb = new StringBuilder("(");
        boolean first = true;
        // An empty iterable gives "()", and an element that is not a PersistedEvent throws
        // ClassCastException.
        for (Object event : events) {
            if (!first) sb.append(',');
            sb.append(((PersistedEvent) event).id);
            first = false;
        }
        return sb.append(')').toString();
    }
}
