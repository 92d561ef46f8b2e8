/*
 * A database connection that prepares SQL text into statements; being AutoCloseable, it fits
 * try-with-resources.
 */
package database;

import androidx.sqlite.SQLiteStatement;

public interface SQLiteConnection extends AutoCloseable {

  SQLiteStatement prepare(String sql);
}
