package app.backup

import android.content.Context
import app.run.dao.RunDaoImpl
import androidx.room.RoomDatabase
import java.io.File

/**
 * Jobs chosen by mode. 0 (target: the Application): removes what an interrupted backup import
 * left in the local data transaction directory; it runs at start while the data gate is held.
 * 3 (target: the database): builds the run DAO.
 */
class StartupJob(val mode: Int, val target: Any) : () -> Any? {
    override fun invoke(): Any? = when (mode) {
        0 -> {
            val dir = File((target as Context).noBackupFilesDir, "local_data_transaction_v1")
            dir.listFiles()?.forEach { it.deleteRecursively() }
            Unit
        }
        else -> RunDaoImpl(target as RoomDatabase)
    }
}
