/*
 * Records a successful note upload for one finished run. The note, server id and revisions are
 * written, and the run is marked synced with both error columns cleared. Like the other run
 * updates, it is a ConnectionAction whose invoke prepares one UPDATE, binds ten placeholders,
 * steps once and returns the changed-row count.
 */
package app.run.dao

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.listener.ConnectionAction

internal class RunNoteSyncUpdate(
    private val note: String?,
    private val serverId: Long,
    private val noteRevision: Int,
    private val serverNoteRevision: Int,
    private val localId: Long,
    private val ownerNamespace: String,
    private val startedAtEpochMs: Long,
) : ConnectionAction<SQLiteConnection, Int> {
    /**
     * A row is accepted only if it has no server id yet or already has this one, carries no
     * unsynced note edit, and holds a server note revision no higher than the incoming one. A row
     * already linked to server id 42 is left alone when 99 arrives, giving 0.
     */
    override fun invoke(connection: SQLiteConnection): Int =
        connection.prepare(
            """
                UPDATE runs
                SET note = ?, serverId = ?, syncState = 'synced', lastSyncError = NULL,
                    noteRevision = MAX(noteRevision, ?),
                    noteSyncedRevision = MAX(noteSyncedRevision, ?),
                    serverNoteRevision = ?, noteSyncError = NULL
                WHERE localId = ? AND ownerNamespace = ? AND startedAtEpochMs = ?
                    AND endedAtEpochMs IS NOT NULL AND (serverId IS NULL OR serverId = ?) AND noteRevision = noteSyncedRevision AND serverNoteRevision <= ?
                    AND syncState NOT IN ('server_deleted', 'delete_pending')
            """.trimIndent(),
        ).use { statement: SQLiteStatement ->
            if (note == null) statement.bindNull(1) else statement.bindText(1, note)
            statement.bindLong(2, serverId)
            // Placeholders 3 and 4 both take noteRevision: with stored revisions 3 and 3 and an
            // incoming 5, noteRevision and noteSyncedRevision both become 5.
            statement.bindLong(3, noteRevision.toLong())
            statement.bindLong(4, noteRevision.toLong())
            statement.bindLong(5, serverNoteRevision.toLong())
            statement.bindLong(6, localId)
            statement.bindText(7, ownerNamespace)
            statement.bindLong(8, startedAtEpochMs)
            // Placeholder 9 repeats serverId for the ownership guard, and placeholder 10 repeats
            // serverNoteRevision for the staleness guard.
            statement.bindLong(9, serverId)
            statement.bindLong(10, serverNoteRevision.toLong())
            statement.step()
            getTotalChangedRows(connection)
        }
}
