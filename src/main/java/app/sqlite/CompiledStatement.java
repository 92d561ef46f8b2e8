package app.sqlite;

/**
 * Adds execution methods to the bindable statement type it extends.
 */
public interface CompiledStatement extends DialogHelper {
  void execute();
  int executeUpdateDelete();
  long executeInsert();

  long simpleQueryForLong();
  String simpleQueryForString();
}
