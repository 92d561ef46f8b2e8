package app.task;

import androidx.room.migration.Migration;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLite;

import java.util.List;

/** A schema step that runs its SQL statements in order. */
public final class SqlStatementsMigration extends Migration {
    private final List<?> statements;

    public SqlStatementsMigration(int startVersion, int endVersion, List<?> statements) {
        super(startVersion, endVersion);
        this.statements = statements;
    }

    @Override
    public void migrate(SQLiteConnection connection) {
        for (Object sql : statements) {
            SQLite.execSQL(connection, (String) sql);
        }
    }
}
