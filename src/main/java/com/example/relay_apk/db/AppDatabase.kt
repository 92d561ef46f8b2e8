/*
 * Declares the Room database over the runs and location_points tables at schema version 16, with
 * no schema export. All three static accessors delegate to the same AppDatabaseProvider held in
 * LOCK, so callers receive whatever instance it manages.
 */
package com.example.relay_apk.db

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import app.run.dao.AppDatabaseProvider

@Database(
    entities = [RunEntity::class, LocationPointEntity::class],
    version = 16,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getRunDao(): RunDao

    /**
     * Returns the same RunDao object as getRunDao.
     */
    fun runDao(): RunDao = getRunDao()

    /** The location points live in the runs DAO too. */
    fun locationPointDao(): RunDao = getRunDao()

    companion object {
        @JvmField
        val LOCK = AppDatabaseProvider()

        @Volatile
        @JvmField
        var INSTANCE: AppDatabase? = null

        // Reads and writes the volatile INSTANCE field directly, without taking LOCK.
        var instance: AppDatabase?
            get() = INSTANCE
            set(value) { INSTANCE = value }

        @JvmStatic
        fun getInstance(context: Context): AppDatabase = LOCK.getDatabase(context)

        @JvmStatic
        fun getDatabase(context: Context): AppDatabase = LOCK.getDatabase(context)

        @JvmStatic
        fun get(context: Context): AppDatabase = LOCK.getDatabase(context)
    }
}
