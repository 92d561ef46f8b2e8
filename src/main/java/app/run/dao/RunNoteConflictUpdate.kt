/*
 * Resolves a note conflict on one finished run with a single guarded UPDATE and reports how many
 * rows it changed. The caller builds the action with the note, its revisions and the run's key
 * columns, then runs it as a ConnectionAction. invoke prepares the statement, binds nine
 * placeholders in SQL order, steps it once and closes it through use.
 */
package app.run.dao

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.listener.ConnectionAction

// Clears a 'note_conflict' on a synced run and stores the note as synced at the given revision.
internal class RunNoteConflictUpdate(
    private val note: String?,
    private val noteRevision: Int,
    private val serverNoteRevision: Int,
    private val localId: Long,
    private val ownerNamespace: String,
    private val startedAtEpochMs: Long,
    private val serverId: Long,
) : ConnectionAction<SQLiteConnection, Int> {
    /**
     * The result is nonzero when a row passed every WHERE guard. It is 0 when none did, for
     * example a run with no conflict marker, no unsynced edit, a deleted state or a stored
     * serverNoteRevision above the incoming one. SQLite evaluates each MAX with the row's old
     * values, so with stored noteRevision 5 and an incoming 4, both noteRevision and
     * noteSyncedRevision become 5.
     */
    override fun invoke(connection: SQLiteConnection): Int =
        connection.prepare(
            """
                UPDATE runs
                SET note = ?,
                    noteRevision = MAX(noteRevision, ?),
                    noteSyncedRevision = MAX(noteRevision, ?),
                    serverNoteRevision = ?, noteSyncError = NULL
                WHERE localId = ? AND ownerNamespace = ? AND startedAtEpochMs = ? AND serverId = ?
                    AND endedAtEpochMs IS NOT NULL AND noteSyncError = 'note_conflict' AND noteRevision > noteSyncedRevision AND serverNoteRevision <= ?
                    AND syncState NOT IN ('server_deleted', 'delete_pending')
            """.trimIndent(),
        ).use { statement: SQLiteStatement ->
            if (note == null) statement.bindNull(1) else statement.bindText(1, note)
            // Placeholders 2 and 3 both take noteRevision, one for each MAX in the SET list.
            statement.bindLong(2, noteRevision.toLong())
            statement.bindLong(3, noteRevision.toLong())
            statement.bindLong(4, serverNoteRevision.toLong())
            statement.bindLong(5, localId)
            statement.bindText(6, ownerNamespace)
            statement.bindLong(7, startedAtEpochMs)
            statement.bindLong(8, serverId)
            // Placeholder 9 repeats serverNoteRevision for the guard, so a stored server revision
            // of 8 blocks an incoming 7 while an incoming 8 is accepted.
            statement.bindLong(9, serverNoteRevision.toLong())
            statement.step()
            getTotalChangedRows(connection)
        }
}
