/*
 * Links one finished run to its server id after an upload, marking it synced and clearing
 * lastSyncError. invoke prepares a single UPDATE, binds five placeholders, steps once and returns
 * the changed-row count, where 0 means a guard refused the row.
 */
package app.run.dao

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.listener.ConnectionAction

internal class RunServerIdUpdate(
    private val serverId: Long,
    private val localId: Long,
    private val startedAtEpochMs: Long,
    private val ownerNamespace: String,
) : ConnectionAction<SQLiteConnection, Int> {
    /**
     * The run must be finished, not deleted or awaiting deletion, and either unlinked or already
     * linked to this same id. Repeating the call with id 42 matches again, while a row holding 42
     * rejects 99.
     */
    override fun invoke(connection: SQLiteConnection): Int =
        connection.prepare(
            """
                UPDATE runs
                SET serverId = ?, syncState = 'synced', lastSyncError = NULL
                WHERE localId = ? AND ownerNamespace = ? AND startedAtEpochMs = ?
                    AND endedAtEpochMs IS NOT NULL
                    AND syncState NOT IN ('server_deleted', 'delete_pending')
                    AND (serverId IS NULL OR serverId = ?)
            """.trimIndent(),
        ).use { statement: SQLiteStatement ->
            statement.bindLong(1, serverId)
            statement.bindLong(2, localId)
            statement.bindText(3, ownerNamespace)
            statement.bindLong(4, startedAtEpochMs)
            // Placeholder 5 repeats serverId for the serverId = ? guard.
            statement.bindLong(5, serverId)
            statement.step()
            getTotalChangedRows(connection)
        }
}
