/*
 * Creates, opens and checks the on-disk Room schema for runs and their location points. Room calls
 * createAllTables for a new file, onOpen on every open, and onValidateSchema after migrations.
 * Validation rebuilds the expected columns, foreign keys and indices of each table and compares
 * them with what SQLite reports. The CREATE statements, the validation maps and the identity hash
 * in room_master_table must change together, or opening an existing database fails.
 */
package app.run.dao

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import com.example.relay_apk.db.AppDatabase_Impl

/**
 * Room compares the hash stored in room_master_table with these two hashes and refuses to open a
 * file whose stored hash matches neither; the first hash is the one createAllTables writes.
 */
class RoomSchemaDelegate(private val database: AppDatabase_Impl) : RoomOpenDelegate(
    16,
    "8833d2ce37c8f8bd48e1911a58978885",
    "efa02d14d97a0b4675fe2ee2663c5637"
) {
    /**
     * Runs only for a new database file; IF NOT EXISTS keeps each statement from failing on a
     * table that already exists.
     */
    override fun createAllTables(connection: androidx.sqlite.SQLiteConnection) {
        // Every DEFAULT here must match the default text in onValidateSchema exactly, for example
        // DEFAULT 180 pairs with "180" and DEFAULT 'unknown' with "'unknown'"; columns without NOT
        // NULL are the ones marked nullable there.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `runs` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerNamespace` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `endedAtEpochMs` INTEGER, `durationSeconds` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `avgPaceSecPerKm` INTEGER, `avgHr` INTEGER, `maxHr` INTEGER, `source` TEXT NOT NULL, `note` TEXT, `noteRevision` INTEGER NOT NULL DEFAULT 0, `noteSyncedRevision` INTEGER NOT NULL DEFAULT 0, `serverNoteRevision` INTEGER NOT NULL DEFAULT 0, `noteSyncError` TEXT, `feelTagsCsv` TEXT, `serverId` INTEGER, `syncState` TEXT NOT NULL, `lastSyncError` TEXT, `followRouteId` INTEGER, `localFollowRouteId` TEXT, `indoorMode` INTEGER NOT NULL, `avgInclinePct` REAL, `workoutType` TEXT, `physiologicalMaxHrBpm` INTEGER NOT NULL DEFAULT 180, `heartRatePolicySource` TEXT NOT NULL DEFAULT 'conservative_default', `sportType` TEXT NOT NULL DEFAULT 'unknown', `elapsedSeconds` INTEGER, `movingSeconds` INTEGER, `durationBasis` TEXT NOT NULL DEFAULT 'active', `ascentMeters` REAL, `descentMeters` REAL, `elevationSource` TEXT NOT NULL DEFAULT 'unavailable', `trainingThresholdsSnapshot` TEXT, `avgCyclingCadenceRpm` INTEGER, `avgPowerWatts` INTEGER, `recordName` TEXT, `manualLapsJson` TEXT, `virtualPacerSummaryJson` TEXT, `shareDeviceNamesJson` TEXT, `uploadShareContextVersion` INTEGER NOT NULL DEFAULT 0, `avgRowingStrokeRateSpm` INTEGER, `totalRowingStrokeCount` INTEGER, `rowingDistanceKnown` INTEGER)")
        // Lets lookups filtered by ownerNamespace use an index instead of scanning runs; its name
        // and column must match the index entry in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_runs_ownerNamespace` ON `runs` (`ownerNamespace`)")
        // Each point belongs to one run through runLocalId; ON DELETE CASCADE removes a run's
        // points when the run row is deleted, but only while foreign keys are enabled, as onOpen
        // does.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `location_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerNamespace` TEXT NOT NULL, `runLocalId` INTEGER NOT NULL, `tsEpochMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `altitude` REAL, `speed` REAL, `accuracy` REAL, `hr` INTEGER, `segmentIndex` INTEGER NOT NULL DEFAULT 0, `locationSource` TEXT NOT NULL DEFAULT 'legacy', `validity` TEXT NOT NULL DEFAULT 'unknown', `altitudeSource` TEXT NOT NULL DEFAULT 'unavailable', FOREIGN KEY(`runLocalId`) REFERENCES `runs`(`localId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child column of the foreign key, which SQLite uses to find the points to
        // cascade when a run is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_points_runLocalId` ON `location_points` (`runLocalId`)")
        // Composite index with ownerNamespace first, so queries filtering on owner and run can use
        // it; the column order must stay ownerNamespace, runLocalId to pass validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_points_ownerNamespace_runLocalId` ON `location_points` (`ownerNamespace`, `runLocalId`)")
        // Room reads this single row, keyed 42, on each open and compares its hash with the
        // constructor's identity hashes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8833d2ce37c8f8bd48e1911a58978885')")
    }

    /**
     * Drops only the two entity tables; room_master_table is left in place.
     */
    override fun dropAllTables(connection: androidx.sqlite.SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `runs`")
        connection.execSQL("DROP TABLE IF EXISTS `location_points`")
    }

    override fun onCreate(connection: androidx.sqlite.SQLiteConnection) {
    }

    /**
     * Runs on every open, after creation or migration, so per-connection settings belong here.
     */
    override fun onOpen(connection: androidx.sqlite.SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        val schemaId = AppDatabase_Impl.schemaId
        // Hooks this connection into Room's invalidation tracker so observable queries rerun when
        // runs or location_points change.
        database.initInvalidationTracker(connection)
    }

    /**
     * Called before migrations run; clears any FTS sync triggers Room created so the migration
     * steps work on the plain tables.
     */
    override fun onPreMigrate(connection: androidx.sqlite.SQLiteConnection) {
        androidx.room.util.dropFtsSyncTriggers(connection)
    }

    override fun onPostMigrate(connection: androidx.sqlite.SQLiteConnection) {
    }

    /**
     * Returns a failed result with an Expected/Found message at the first table that differs from
     * what SQLite reports; runs is checked before location_points, so a mismatch in runs hides any
     * mismatch in location_points.
     */
    override fun onValidateSchema(connection: androidx.sqlite.SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are name, SQL type, not-null flag, primary key position, default value
        // text and created-from marker; localId has position 1 as the only primary key column and
        // every other column has 0.
        val map = linkedMapOf<String, TableInfo.Column>(
            "localId" to TableInfo.Column("localId", "INTEGER", true, 1, null, 1),
            "ownerNamespace" to TableInfo.Column("ownerNamespace", "TEXT", true, 0, null, 1),
            "startedAtEpochMs" to TableInfo.Column("startedAtEpochMs", "INTEGER", true, 0, null, 1),
            "endedAtEpochMs" to TableInfo.Column("endedAtEpochMs", "INTEGER", false, 0, null, 1),
            "durationSeconds" to TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, 1),
            "distanceMeters" to TableInfo.Column("distanceMeters", "REAL", true, 0, null, 1),
            "avgPaceSecPerKm" to TableInfo.Column("avgPaceSecPerKm", "INTEGER", false, 0, null, 1),
            "avgHr" to TableInfo.Column("avgHr", "INTEGER", false, 0, null, 1),
            "maxHr" to TableInfo.Column("maxHr", "INTEGER", false, 0, null, 1),
            "source" to TableInfo.Column("source", "TEXT", true, 0, null, 1),
            "note" to TableInfo.Column("note", "TEXT", false, 0, null, 1),
            "noteRevision" to TableInfo.Column("noteRevision", "INTEGER", true, 0, "0", 1),
            "noteSyncedRevision" to TableInfo.Column("noteSyncedRevision", "INTEGER", true, 0, "0", 1),
            "serverNoteRevision" to TableInfo.Column("serverNoteRevision", "INTEGER", true, 0, "0", 1),
            "noteSyncError" to TableInfo.Column("noteSyncError", "TEXT", false, 0, null, 1),
            "feelTagsCsv" to TableInfo.Column("feelTagsCsv", "TEXT", false, 0, null, 1),
            "serverId" to TableInfo.Column("serverId", "INTEGER", false, 0, null, 1),
            "syncState" to TableInfo.Column("syncState", "TEXT", true, 0, null, 1),
            "lastSyncError" to TableInfo.Column("lastSyncError", "TEXT", false, 0, null, 1),
            "followRouteId" to TableInfo.Column("followRouteId", "INTEGER", false, 0, null, 1),
            "localFollowRouteId" to TableInfo.Column("localFollowRouteId", "TEXT", false, 0, null, 1),
            "indoorMode" to TableInfo.Column("indoorMode", "INTEGER", true, 0, null, 1),
            "avgInclinePct" to TableInfo.Column("avgInclinePct", "REAL", false, 0, null, 1),
            "workoutType" to TableInfo.Column("workoutType", "TEXT", false, 0, null, 1),
            "physiologicalMaxHrBpm" to TableInfo.Column("physiologicalMaxHrBpm", "INTEGER", true, 0, "180", 1),
            "heartRatePolicySource" to TableInfo.Column("heartRatePolicySource", "TEXT", true, 0, "'conservative_default'", 1),
            "sportType" to TableInfo.Column("sportType", "TEXT", true, 0, "'unknown'", 1),
            "elapsedSeconds" to TableInfo.Column("elapsedSeconds", "INTEGER", false, 0, null, 1),
            "movingSeconds" to TableInfo.Column("movingSeconds", "INTEGER", false, 0, null, 1),
            "durationBasis" to TableInfo.Column("durationBasis", "TEXT", true, 0, "'active'", 1),
            "ascentMeters" to TableInfo.Column("ascentMeters", "REAL", false, 0, null, 1),
            "descentMeters" to TableInfo.Column("descentMeters", "REAL", false, 0, null, 1),
            "elevationSource" to TableInfo.Column("elevationSource", "TEXT", true, 0, "'unavailable'", 1),
            "trainingThresholdsSnapshot" to TableInfo.Column("trainingThresholdsSnapshot", "TEXT", false, 0, null, 1),
            "avgCyclingCadenceRpm" to TableInfo.Column("avgCyclingCadenceRpm", "INTEGER", false, 0, null, 1),
            "avgPowerWatts" to TableInfo.Column("avgPowerWatts", "INTEGER", false, 0, null, 1),
            "recordName" to TableInfo.Column("recordName", "TEXT", false, 0, null, 1),
            "manualLapsJson" to TableInfo.Column("manualLapsJson", "TEXT", false, 0, null, 1),
            "virtualPacerSummaryJson" to TableInfo.Column("virtualPacerSummaryJson", "TEXT", false, 0, null, 1),
            "shareDeviceNamesJson" to TableInfo.Column("shareDeviceNamesJson", "TEXT", false, 0, null, 1),
            "uploadShareContextVersion" to TableInfo.Column("uploadShareContextVersion", "INTEGER", true, 0, "0", 1),
            "avgRowingStrokeRateSpm" to TableInfo.Column("avgRowingStrokeRateSpm", "INTEGER", false, 0, null, 1),
            "totalRowingStrokeCount" to TableInfo.Column("totalRowingStrokeCount", "INTEGER", false, 0, null, 1),
            "rowingDistanceKnown" to TableInfo.Column("rowingDistanceKnown", "INTEGER", false, 0, null, 1)
        )
        // runs references no other table, so its expected foreign key set is empty and must match
        // an empty set read back from SQLite.
        val foreignKeys = linkedSetOf<TableInfo.ForeignKey>()
        val indices = linkedSetOf<TableInfo.Index>().apply {
            add(
                TableInfo.Index(
                    "index_runs_ownerNamespace",
                    false,
                    listOf("ownerNamespace"),
                    listOf("ASC")
                )
            )
        }
        // TableInfo equality compares name, columns, foreign keys and indices, so a column or
        // default added to the CREATE statement without a matching entry here fails this check.
        val expectedInfo = TableInfo("runs", map, foreignKeys, indices)
        // Reads the live columns, foreign keys and indices of runs from the same connection that
        // was just opened or migrated.
        val existingInfo = TableInfo.Companion.read(connection, "runs")
        if (!expectedInfo.equals(existingInfo)) {
            return RoomOpenDelegate.ValidationResult(
                false,
                "runs(com.example.relay_apk.db.RunEntity).\n Expected:\n$expectedInfo\n Found:\n$existingInfo"
            )
        }
        // Same layout for location_points: id is the primary key at position 1, and segmentIndex,
        // locationSource, validity and altitudeSource carry defaults that must match their DEFAULT
        // clauses in createAllTables.
        val map2 = linkedMapOf<String, TableInfo.Column>(
            "id" to TableInfo.Column("id", "INTEGER", true, 1, null, 1),
            "ownerNamespace" to TableInfo.Column("ownerNamespace", "TEXT", true, 0, null, 1),
            "runLocalId" to TableInfo.Column("runLocalId", "INTEGER", true, 0, null, 1),
            "tsEpochMs" to TableInfo.Column("tsEpochMs", "INTEGER", true, 0, null, 1),
            "lat" to TableInfo.Column("lat", "REAL", true, 0, null, 1),
            "lng" to TableInfo.Column("lng", "REAL", true, 0, null, 1),
            "altitude" to TableInfo.Column("altitude", "REAL", false, 0, null, 1),
            "speed" to TableInfo.Column("speed", "REAL", false, 0, null, 1),
            "accuracy" to TableInfo.Column("accuracy", "REAL", false, 0, null, 1),
            "hr" to TableInfo.Column("hr", "INTEGER", false, 0, null, 1),
            "segmentIndex" to TableInfo.Column("segmentIndex", "INTEGER", true, 0, "0", 1),
            "locationSource" to TableInfo.Column("locationSource", "TEXT", true, 0, "'legacy'", 1),
            "validity" to TableInfo.Column("validity", "TEXT", true, 0, "'unknown'", 1),
            "altitudeSource" to TableInfo.Column("altitudeSource", "TEXT", true, 0, "'unavailable'", 1)
        )
        // Arguments are the referenced table, on-delete action, on-update action, child columns
        // and parent columns, mirroring FOREIGN KEY(runLocalId) REFERENCES runs(localId) ON DELETE
        // CASCADE.
        val foreignKeys2 = linkedSetOf<TableInfo.ForeignKey>().apply {
            add(
                TableInfo.ForeignKey(
                    "runs",
                    "CASCADE",
                    "NO ACTION",
                    listOf("runLocalId"),
                    listOf("localId")
                )
            )
        }
        // Both indices are non-unique, and each lists one sort order per column, so the two-column
        // index carries two "ASC" entries.
        val indices2 = linkedSetOf<TableInfo.Index>().apply {
            add(
                TableInfo.Index(
                    "index_location_points_runLocalId",
                    false,
                    listOf("runLocalId"),
                    listOf("ASC")
                )
            )
            add(
                TableInfo.Index(
                    "index_location_points_ownerNamespace_runLocalId",
                    false,
                    listOf("ownerNamespace", "runLocalId"),
                    listOf("ASC", "ASC")
                )
            )
        }
        val expectedInfo2 = TableInfo("location_points", map2, foreignKeys2, indices2)
        val existingInfo2 = TableInfo.Companion.read(connection, "location_points")
        if (!expectedInfo2.equals(existingInfo2)) {
            return RoomOpenDelegate.ValidationResult(
                false,
                "location_points(com.example.relay_apk.db.LocationPointEntity).\n Expected:\n$expectedInfo2\n Found:\n$existingInfo2"
            )
        }
        // Both tables matched, so the open goes ahead with no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
    }
}
