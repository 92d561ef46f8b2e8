/*
 * Gives Room the hooks it needs for this database. These are the open delegate, an invalidation
 * tracker over the runs and location_points tables, table clearing, and empty sets of type
 * converters and auto migrations. getRunDao supplies the RunDao by casting the value held in
 * _runDao.
 */
package com.example.relay_apk.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import app.backup.StartupJob
import app.run.dao.RoomSchemaDelegate
import lazyinit.LazyDao
import util.EmptyLists
import kotlin.reflect.KClass

@Suppress("ClassName", "PropertyName")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Holds the source of the RunDao; getRunDao casts its value on every call.
   */
  @JvmField
  public val _runDao = LazyDao(
      StartupJob(3, this)
  )

  public override fun createOpenDelegate(): RoomOpenDelegateMarker {
    return RoomSchemaDelegate(this)
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views are passed, so only the two named tables are watched for changes.
    return InvalidationTracker(this, shadowTablesMap, viewTables, "runs", "location_points")
  }

  public override fun clearAllTables(): Unit {
    // The true flag tells Room the tables have foreign keys; location_points references runs, so
    // clearing takes that into account.
    super.performClear(true, "runs", "location_points")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // RunDao maps to an empty list, so it needs no type converters.
    _typeConvertersMap.put(RunDao::class, EmptyLists.EMPTY)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty, so Room registers no auto-migration specs; createAutoMigrations likewise returns
    // none.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The cast assumes the value is a RunDao and throws ClassCastException if it is not.
   */
  public override fun getRunDao(): RunDao = _runDao.value as RunDao

  /** Lets the open delegate start change tracking on a new connection. */
  internal fun initInvalidationTracker(connection: androidx.sqlite.SQLiteConnection): Unit =
      internalInitInvalidationTracker(connection)

  public companion object {
    @JvmField
    public val schemaId: Int = 0
  }
}
