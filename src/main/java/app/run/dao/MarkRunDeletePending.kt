/*
 * Marks one finished run as delete_pending, clears its lastSyncError and returns how many rows the
 * update changed.
 */
package app.run.dao

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import app.listener.ConnectionAction

/** 创建将匹配的已结束 RunEntity 行标记为 delete_pending 的 ConnectionAction 实例。 */
class MarkRunDeletePending(
    val ownerNamespace: String,
    val localId: Long,
    val startedAtEpochMs: Long,
) : ConnectionAction<Any?, Any?> {
    /** 标记行为待删除、清空 lastSyncError，并返回受影响的行数。 */
    override fun invoke(input: Any?): Any? {
        val connection = input as SQLiteConnection
        // A row matches only if localId, ownerNamespace and startedAtEpochMs all agree, it has an
        // end time and it is not already delete_pending, so repeating the call or targeting an
        // unfinished run changes nothing.
        val _stmt = connection.prepare("UPDATE runs SET syncState = 'delete_pending', lastSyncError = NULL WHERE localId = ? AND ownerNamespace = ? AND startedAtEpochMs = ? AND endedAtEpochMs IS NOT NULL AND syncState != 'delete_pending'")
        try {
            var _argIndex = 1
            _stmt.bindLong(_argIndex, localId)
            _argIndex = 2
            _stmt.bindText(_argIndex, ownerNamespace)
            _argIndex = 3
            _stmt.bindLong(_argIndex, startedAtEpochMs)
            _stmt.step()
            // The count comes from the update just stepped, so 0 means no row qualified.
            val _result: Int = getTotalChangedRows(connection)
            return _result
        } finally {
            _stmt.close()
        }
    }
}
