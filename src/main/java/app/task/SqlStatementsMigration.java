package app.task;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.List;

/** One schema step of the run database: runs its SQL statements in order. */
public final class SqlStatementsMigration extends Migration {
    public final List<String> statements;

    public SqlStatementsMigration(int startVersion, int endVersion, List<String> statements) {
        super(startVersion, endVersion);
        this.statements = statements;
    }

    @Override
    public void migrate(SupportSQLiteDatabase db) {
        for (String sql : statements) {
            db.execSQL(sql);
        }
    }
}
