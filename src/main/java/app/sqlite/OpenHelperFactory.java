/*
 * Builds a DatabaseHelper from a SupportSQLiteOpenHelper configuration.
 */
package app.sqlite;

public interface OpenHelperFactory {
  DatabaseHelper create(androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration configuration);
}
