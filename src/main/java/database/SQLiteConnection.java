/*
 * A database connection that prepares SQL text into statements; being AutoCloseable, it fits
 * try-with-resources.
 */
package database;

public interface SQLiteConnection extends AutoCloseable {

  SQLiteStatement2 prepare(String sql);
}
