/*
 * A bound program that runs as a statement, an update or delete, an insert, or a one-value query.
 */
package app.sqlite;

public interface CompiledStatement extends androidx.sqlite.db.SupportSQLiteProgram {
  void execute();
  int executeUpdateDelete();
  long executeInsert();

  long simpleQueryForLong();
  String simpleQueryForString();
}
