/*
 * Wraps a SqlQuery as a countdownRunnable.Callback and keeps it unchanged in a public field.
 */
package app.sqlite.android;

import app.sqlite.SqlQuery;

public final class StatementHolder implements countdownRunnable.Callback {
  public final SqlQuery statement;

  public StatementHolder(SqlQuery statement) {
    this.statement = statement;
  }
}
