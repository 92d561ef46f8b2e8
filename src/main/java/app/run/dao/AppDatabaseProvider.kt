/*
 * Builds the Room AppDatabase named fpsr.db with MIGRATIONS on first call, stores it in
 * AppDatabase.instance, and returns that stored instance on later calls.
 */
package app.run.dao

import android.content.Context
import androidx.room.Room
import app.run.dao.MigrationList.MIGRATIONS
import com.example.relay_apk.db.AppDatabase

class AppDatabaseProvider {
    fun getDatabase(ctx: Context): AppDatabase {
        AppDatabase.instance ?: synchronized(this) {
            AppDatabase.instance ?: Room.databaseBuilder(ctx.applicationContext, AppDatabase::class.java, "fpsr.db")
                .addMigrations(*MIGRATIONS)
                .build()
                .also { AppDatabase.instance = it }
        }
        return AppDatabase.instance!!
    }
}
