/*
 * SQL text with its argument count, and a way to bind those arguments into a program.
 */
package app.sqlite;

public interface SqlQuery {
  String getSql();
  void bindTo(androidx.sqlite.db.SupportSQLiteProgram statement);
  int getArgCount();
}
