/*
 * Schema upgrade steps for the runs and location_points tables from version 1 to 16, each written
 * as SQL statements for SqlStatementsMigration. Every step moves up exactly one version, and the
 * fifteen steps form an unbroken chain. A database at any version from 1 can therefore be walked
 * to 16, and dropping a step leaves older databases with no upgrade path. After the last step the
 * tables must match what Room expects for the current entities, because Room checks the schema
 * when it opens the database.
 */
package app.run.dao;

import androidx.room.migration.Migration;

import java.util.Collections;

import app.task.SqlStatementsMigration;

/**
 * Most steps are ALTER TABLE ADD COLUMN. SQLite refuses to add a NOT NULL column without a
 * non-null default, so every NOT NULL addition carries one, such as indoorMode 0 or
 * physiologicalMaxHrBpm 180, and existing rows take that value. Step 4 to 5 adds a NOT NULL
 * ownerNamespace and a foreign key, which ALTER cannot do. It therefore renames both tables aside
 * and creates runs before location_points so the key target exists. It then copies the rows with
 * their ids and ownerNamespace set to 'legacy:unclaimed', drops the old tables and adds the
 * indexes.
 */
public abstract class MigrationList {
	
	/**
	 * Order inside a step matters: in 6 to 7, sportType and elapsedSeconds are added before the
	 * UPDATEs that fill them. The CASE maps, for example, tempo to running and easy_ride to
	 * cycling, while NULL or any other workoutType falls to unknown. Integer division turns a run
	 * from 1000000 to 1061500 ms into 61 seconds, and rows with a NULL end or an end before the
	 * start stay NULL. location_points rows that have an altitude become legacy_unknown, and the
	 * rest keep unavailable.
	 */
	public static final Migration[] MIGRATIONS = new Migration[]{
			new SqlStatementsMigration(1, 2, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `followRouteId` INTEGER DEFAULT NULL")),
			new SqlStatementsMigration(2, 3, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `indoorMode` INTEGER NOT NULL DEFAULT 0", "ALTER TABLE `runs` ADD COLUMN `avgInclinePct` REAL DEFAULT NULL"})),
			new SqlStatementsMigration(3, 4, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `workoutType` TEXT DEFAULT NULL")),
			new SqlStatementsMigration(4, 5, D3.m_2.R(new String[]{"ALTER TABLE `location_points` RENAME TO `_legacy_location_points`", "ALTER TABLE `runs` RENAME TO `_legacy_runs`", "CREATE TABLE IF NOT EXISTS `runs` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerNamespace` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `endedAtEpochMs` INTEGER, `durationSeconds` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `avgPaceSecPerKm` INTEGER, `avgHr` INTEGER, `maxHr` INTEGER, `source` TEXT NOT NULL, `note` TEXT, `feelTagsCsv` TEXT, `serverId` INTEGER, `syncState` TEXT NOT NULL, `lastSyncError` TEXT, `followRouteId` INTEGER, `indoorMode` INTEGER NOT NULL, `avgInclinePct` REAL, `workoutType` TEXT)", "INSERT INTO `runs` (`localId`, `ownerNamespace`, `startedAtEpochMs`, `endedAtEpochMs`, `durationSeconds`, `distanceMeters`, `avgPaceSecPerKm`, `avgHr`, `maxHr`, `source`, `note`, `feelTagsCsv`, `serverId`, `syncState`, `lastSyncError`, `followRouteId`, `indoorMode`, `avgInclinePct`, `workoutType`) SELECT `localId`, 'legacy:unclaimed', `startedAtEpochMs`, `endedAtEpochMs`, `durationSeconds`, `distanceMeters`, `avgPaceSecPerKm`, `avgHr`, `maxHr`, `source`, `note`, `feelTagsCsv`, `serverId`, `syncState`, `lastSyncError`, `followRouteId`, `indoorMode`, `avgInclinePct`, `workoutType` FROM `_legacy_runs`", "CREATE TABLE IF NOT EXISTS `location_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerNamespace` TEXT NOT NULL, `runLocalId` INTEGER NOT NULL, `tsEpochMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `altitude` REAL, `speed` REAL, `accuracy` REAL, `hr` INTEGER, FOREIGN KEY(`runLocalId`) REFERENCES `runs`(`localId`) ON UPDATE NO ACTION ON DELETE CASCADE )", "INSERT INTO `location_points` (`id`, `ownerNamespace`, `runLocalId`, `tsEpochMs`, `lat`, `lng`, `altitude`, `speed`, `accuracy`, `hr`) SELECT `id`, 'legacy:unclaimed', `runLocalId`, `tsEpochMs`, `lat`, `lng`, `altitude`, `speed`, `accuracy`, `hr` FROM `_legacy_location_points`", "DROP TABLE `_legacy_location_points`", "DROP TABLE `_legacy_runs`", "CREATE INDEX IF NOT EXISTS `index_runs_ownerNamespace` ON `runs` (`ownerNamespace`)", "CREATE INDEX IF NOT EXISTS `index_location_points_runLocalId` ON `location_points` (`runLocalId`)", "CREATE INDEX IF NOT EXISTS `index_location_points_ownerNamespace_runLocalId` ON `location_points` (`ownerNamespace`, `runLocalId`)"})),
			new SqlStatementsMigration(5, 6, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `physiologicalMaxHrBpm` INTEGER NOT NULL DEFAULT 180", "ALTER TABLE `runs` ADD COLUMN `heartRatePolicySource` TEXT NOT NULL DEFAULT 'conservative_default'"})),
			new SqlStatementsMigration(6, 7, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `sportType` TEXT NOT NULL DEFAULT 'unknown'", "UPDATE `runs` SET `sportType` = CASE WHEN `workoutType` IN ('free','slow_jog','lsd','easy','interval','fartlek','tempo') THEN 'running' WHEN `workoutType` IN ('free_ride','easy_ride','recovery_ride') THEN 'cycling' ELSE 'unknown' END", "ALTER TABLE `runs` ADD COLUMN `elapsedSeconds` INTEGER DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `movingSeconds` INTEGER DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `durationBasis` TEXT NOT NULL DEFAULT 'active'", "ALTER TABLE `runs` ADD COLUMN `ascentMeters` REAL DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `descentMeters` REAL DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `elevationSource` TEXT NOT NULL DEFAULT 'unavailable'", "UPDATE `runs` SET `elapsedSeconds` = (`endedAtEpochMs` - `startedAtEpochMs`) / 1000 WHERE `endedAtEpochMs` >= `startedAtEpochMs`", "ALTER TABLE `location_points` ADD COLUMN `segmentIndex` INTEGER NOT NULL DEFAULT 0", "ALTER TABLE `location_points` ADD COLUMN `locationSource` TEXT NOT NULL DEFAULT 'legacy'", "ALTER TABLE `location_points` ADD COLUMN `validity` TEXT NOT NULL DEFAULT 'unknown'", "ALTER TABLE `location_points` ADD COLUMN `altitudeSource` TEXT NOT NULL DEFAULT 'unavailable'", "UPDATE `location_points` SET `altitudeSource` = 'legacy_unknown' WHERE `altitude` IS NOT NULL"})),
			new SqlStatementsMigration(7, 8, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `trainingThresholdsSnapshot` TEXT DEFAULT NULL")),
			new SqlStatementsMigration(8, 9, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `avgCyclingCadenceRpm` INTEGER DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `avgPowerWatts` INTEGER DEFAULT NULL"})),
			new SqlStatementsMigration(9, 10, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `localFollowRouteId` TEXT DEFAULT NULL")),
			new SqlStatementsMigration(10, 11, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `recordName` TEXT DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `manualLapsJson` TEXT DEFAULT NULL"})),
			new SqlStatementsMigration(11, 12, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `noteRevision` INTEGER NOT NULL DEFAULT 0", "ALTER TABLE `runs` ADD COLUMN `noteSyncedRevision` INTEGER NOT NULL DEFAULT 0", "ALTER TABLE `runs` ADD COLUMN `serverNoteRevision` INTEGER NOT NULL DEFAULT 0", "ALTER TABLE `runs` ADD COLUMN `noteSyncError` TEXT DEFAULT NULL"})),
			new SqlStatementsMigration(12, 13, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `virtualPacerSummaryJson` TEXT DEFAULT NULL")),
			new SqlStatementsMigration(13, 14, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `shareDeviceNamesJson` TEXT DEFAULT NULL")),
			new SqlStatementsMigration(14, 15, Collections.singletonList("ALTER TABLE `runs` ADD COLUMN `uploadShareContextVersion` INTEGER NOT NULL DEFAULT 0")),
			new SqlStatementsMigration(15, 16, D3.m_2.R(new String[]{"ALTER TABLE `runs` ADD COLUMN `avgRowingStrokeRateSpm` INTEGER DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `totalRowingStrokeCount` INTEGER DEFAULT NULL", "ALTER TABLE `runs` ADD COLUMN `rowingDistanceKnown` INTEGER DEFAULT NULL"}))
	};
}
