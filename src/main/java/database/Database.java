/*
 * Opens a SQLiteConnection for a database path; the returned connection is AutoCloseable and is
 * closed by whoever opened it.
 */
package database;

public interface Database {

  SQLiteConnection open(String path);
}
