package app.sqlite;

/**
 * A SQL string plus the arguments it binds onto a statement.
 */
public interface SqlQuery {
  String getSql();
  void bindTo(DialogHelper statement);
  int getArgCount();
}
