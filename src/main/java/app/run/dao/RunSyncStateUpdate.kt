/*
 * Moves one finished run to a new syncState and stores or clears lastSyncError. Callers either
 * pass the state directly or use the secondary constructor, which fixes the state to 'failed'.
 * invoke prepares one UPDATE, binds six placeholders, steps once and returns the changed-row
 * count, so 0 tells the caller a guard refused the change.
 */
package app.run.dao

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.listener.ConnectionAction

/**
 * Rows in 'server_deleted' or 'delete_pending' are never changed, whatever state is requested, and
 * unfinished runs are skipped too.
 */
internal class RunSyncStateUpdate(
    private val syncState: String,
    private val localId: Long,
    private val startedAtEpochMs: Long,
    private val lastSyncError: String?,
    private val ownerNamespace: String,
) : ConnectionAction<SQLiteConnection, Int> {
    /** A failed upload: the run goes to 'failed' with the error; the attempt count is not stored. */
    constructor(attemptCount: Int, localId: Long, startedAtEpochMs: Long, lastSyncError: String?, ownerNamespace: String) :
        this("failed", localId, startedAtEpochMs, lastSyncError, ownerNamespace)

    // A run that is already synced may only be moved to 'server_deleted'.
    override fun invoke(connection: SQLiteConnection): Int =
        connection.prepare(
            """
                UPDATE runs
                SET syncState = ?, lastSyncError = ?
                WHERE localId = ? AND ownerNamespace = ? AND startedAtEpochMs = ?
                    AND endedAtEpochMs IS NOT NULL
                    AND syncState NOT IN ('server_deleted', 'delete_pending')
                    AND (? = 'server_deleted' OR syncState != 'synced')
            """.trimIndent(),
        ).use { statement: SQLiteStatement ->
            statement.bindText(1, syncState)
            // A null lastSyncError stores NULL, clearing any earlier error text.
            if (lastSyncError == null) statement.bindNull(2) else statement.bindText(2, lastSyncError)
            statement.bindLong(3, localId)
            statement.bindText(4, ownerNamespace)
            statement.bindLong(5, startedAtEpochMs)
            // Placeholder 6 repeats the requested state so the SQL can test it. A 'synced' row
            // asked to become 'failed' gives 0, while the same row asked to become
            // 'server_deleted' is updated.
            statement.bindText(6, syncState)
            statement.step()
            getTotalChangedRows(connection)
        }
}
