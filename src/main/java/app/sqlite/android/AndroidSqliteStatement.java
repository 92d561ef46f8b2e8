/*
 * Adapts an Android SQLiteStatement to CompiledStatement. Each execute and query method forwards
 * straight to the statement.
 */
package app.sqlite.android;

import android.database.sqlite.SQLiteStatement;

import app.sqlite.CompiledStatement;

public final class AndroidSqliteStatement extends androidx.sqlite.db.framework.FrameworkSQLiteProgram implements CompiledStatement {
  /**
   * Kept here because the execute calls belong to SQLiteStatement and are not part of the program
   * base type.
   */
  public final SQLiteStatement statement;

  public AndroidSqliteStatement(SQLiteStatement statement) {
    // Giving the superclass the same statement makes the inherited bind methods fill the compiled
    // statement that the execute methods later run.
    super(statement);
    this.statement = statement;
  }

  @Override public void execute() {
    statement.execute();
  }

  @Override public int executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }

  @Override public long executeInsert() {
    return statement.executeInsert();
  }

  @Override public long simpleQueryForLong() {
    return statement.simpleQueryForLong();
  }

  @Override public String simpleQueryForString() {
    return statement.simpleQueryForString();
  }
}
