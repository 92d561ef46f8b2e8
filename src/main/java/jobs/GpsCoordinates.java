package jobs;

import android.database.sqlite.SQLiteDatabase;

import app.sync.GuardedSection;
import app.util.EventStore;
import routeProgressM.DropReason;

import android.database.Cursor;

/**
 * Store upkeep run under the store's guard. Kind 2 removes events older than the store's clean-up
 * age, counting them as dropped for being too old.
 */
public final class GpsCoordinates implements GuardedSection {
    public final int kind;
    public final Object target;

    public GpsCoordinates(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object execute() {
        EventStore store = (EventStore) target;
        long oldest = store.now() - store.config.eventCleanUpAge;
        SQLiteDatabase db = store.openDatabase();
        String[] args = {String.valueOf(oldest)};
        Cursor cursor = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
        try {
            while (cursor.moveToNext()) {
                store.recordDropped(cursor.getInt(0), DropReason.MESSAGE_TOO_OLD, cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return db.delete("events", "timestamp_ms < ?", args);
    }
}
