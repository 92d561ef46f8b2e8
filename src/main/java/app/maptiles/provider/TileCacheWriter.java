package app.maptiles.provider;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/** The on-disk tile cache database (table tiles: key, tile, expires). */
public final class TileCacheWriter {
    private TileCacheWriter() {
    }

    public static File dbFile = new File("");
    private static volatile SQLiteDatabase db;

    /** The open cache database, or null when it is not set up. */
    public static SQLiteDatabase database() {
        return db;
    }

    public static synchronized SQLiteDatabase open(File file) {
        if (db == null) {
            SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(file, null);
            opened.execSQL("CREATE TABLE IF NOT EXISTS tiles (key INTEGER PRIMARY KEY, tile BLOB, expires INTEGER)");
            dbFile = file;
            db = opened;
        }
        return db;
    }

    /** A cache failure is logged; the map goes on without the cached tile. */
    public static void handleException(Exception e) {
        Log.w("TileCacheWriter", "tile cache failure", e);
    }
}
