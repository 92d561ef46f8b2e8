/*
 * Closeable source of a named SQLite database, handed out as writable or readable handles, with
 * switchable write-ahead logging.
 */
package app.sqlite;

import java.io.Closeable;

public interface DatabaseHelper extends Closeable {
  String getDatabaseName();
  void setWriteAheadLoggingEnabled(boolean enabled);
  androidx.sqlite.db.SupportSQLiteDatabase getWritableDatabase();
  androidx.sqlite.db.SupportSQLiteDatabase getReadableDatabase();
}
