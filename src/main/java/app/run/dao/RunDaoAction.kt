/*
 * Runs one Room adapter call for a RunEntity on the given connection: op 0 updates it through
 * runUpdateAdapter, and any other op inserts it and returns the insert adapter's result.
 */
package app.run.dao

import androidx.sqlite.SQLiteConnection
import app.listener.ConnectionAction
import com.example.relay_apk.db.RunEntity

/** 按 op 更新（0）或插入（其他）RunEntity 的 ConnectionAction 实例。 */
class RunDaoAction(
    val dao: RunDaoImpl,
    val run: RunEntity,
    val op: Int,
) : ConnectionAction<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        val conn = input as SQLiteConnection
        return when (op) {
            0 -> dao.runUpdateAdapter.handle(conn, run)
            else -> dao.runInsertAdapter.insertAndReturnId(conn, run)
        }
    }
}
