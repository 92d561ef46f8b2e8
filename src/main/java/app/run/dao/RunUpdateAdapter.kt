/*
 * Builds Room's UPDATE statement for RunEntity rows in the runs table and fills it in. Room calls
 * createQuery for the SQL text, then calls bind for each entity to fill its 45 placeholders. The
 * first 44 placeholders map to the SET columns and the last one to the WHERE key. Nullable
 * properties become SQL NULL, booleans become 1 or 0, and integer-like values are widened with
 * toLong. The column order in the SQL string and the bind indices must therefore change together.
 */
package app.run.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.example.relay_apk.db.RunEntity

/**
 * It holds no state, so one instance can build and bind statements for any number of entities.
 */
internal class RunUpdateAdapter : EntityDeleteOrUpdateAdapter<RunEntity>() {
    /**
     * UPDATE OR ABORT makes SQLite stop this statement and undo its changes when a constraint
     * fails, instead of replacing or ignoring rows. The WHERE clause matches on localId, so an
     * entity whose localId has no row updates nothing.
     */
    override fun createQuery(): String =
        "UPDATE OR ABORT `runs` SET `localId` = ?,`ownerNamespace` = ?,`startedAtEpochMs` = ?,`endedAtEpochMs` = ?,`durationSeconds` = ?,`distanceMeters` = ?,`avgPaceSecPerKm` = ?,`avgHr` = ?,`maxHr` = ?,`source` = ?,`note` = ?,`noteRevision` = ?,`noteSyncedRevision` = ?,`serverNoteRevision` = ?,`noteSyncError` = ?,`feelTagsCsv` = ?,`serverId` = ?,`syncState` = ?,`lastSyncError` = ?,`followRouteId` = ?,`localFollowRouteId` = ?,`indoorMode` = ?,`avgInclinePct` = ?,`workoutType` = ?,`physiologicalMaxHrBpm` = ?,`heartRatePolicySource` = ?,`sportType` = ?,`elapsedSeconds` = ?,`movingSeconds` = ?,`durationBasis` = ?,`ascentMeters` = ?,`descentMeters` = ?,`elevationSource` = ?,`trainingThresholdsSnapshot` = ?,`avgCyclingCadenceRpm` = ?,`avgPowerWatts` = ?,`recordName` = ?,`manualLapsJson` = ?,`virtualPacerSummaryJson` = ?,`shareDeviceNamesJson` = ?,`uploadShareContextVersion` = ?,`avgRowingStrokeRateSpm` = ?,`totalRowingStrokeCount` = ?,`rowingDistanceKnown` = ? WHERE `localId` = ?"

    /**
     * Binds by 1-based placeholder position, so index n must name the n-th ? in createQuery. Every
     * column is rewritten from the entity, so an entity read earlier overwrites any column changed
     * since it was read.
     */
    override fun bind(
        statement: SQLiteStatement,
        entity: RunEntity,
    ) {
        // localId is written back into its own column here and bound again at index 45 as the key,
        // so the row's key keeps the same value.
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.ownerNamespace)
        statement.bindLong(3, entity.startedAtEpochMs)
        // Each nullable property is read into a local once, then bound either as NULL or as its
        // value. For example, an endedAtEpochMs of null leaves column 4 NULL rather than zero.
        val _tmpEndedAtEpochMs = entity.endedAtEpochMs
        if (_tmpEndedAtEpochMs == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _tmpEndedAtEpochMs)
        }
        statement.bindLong(5, entity.durationSeconds)
        statement.bindDouble(6, entity.distanceMeters)
        // Nullable integer columns such as pace and heart rate are widened with toLong because
        // bindLong takes a Long. An avgHr of 152 is stored as 152.
        val _tmpAvgPaceSecPerKm = entity.avgPaceSecPerKm
        if (_tmpAvgPaceSecPerKm == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmpAvgPaceSecPerKm.toLong())
        }
        val _tmpAvgHr = entity.avgHr
        if (_tmpAvgHr == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, _tmpAvgHr.toLong())
        }
        val _tmpMaxHr = entity.maxHr
        if (_tmpMaxHr == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpMaxHr.toLong())
        }
        statement.bindText(10, entity.source)
        val _tmpNote = entity.note
        if (_tmpNote == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpNote)
        }
        // These revision counters are non-null and are always bound, even when zero.
        statement.bindLong(12, entity.noteRevision.toLong())
        statement.bindLong(13, entity.noteSyncedRevision.toLong())
        statement.bindLong(14, entity.serverNoteRevision.toLong())
        val _tmpNoteSyncError = entity.noteSyncError
        if (_tmpNoteSyncError == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpNoteSyncError)
        }
        val _tmpFeelTagsCsv = entity.feelTagsCsv
        if (_tmpFeelTagsCsv == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpFeelTagsCsv)
        }
        val _tmpServerId = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(17)
        } else {
            statement.bindLong(17, _tmpServerId)
        }
        statement.bindText(18, entity.syncState)
        val _tmpLastSyncError = entity.lastSyncError
        if (_tmpLastSyncError == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpLastSyncError)
        }
        val _tmpFollowRouteId = entity.followRouteId
        if (_tmpFollowRouteId == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, _tmpFollowRouteId)
        }
        val _tmpLocalFollowRouteId = entity.localFollowRouteId
        if (_tmpLocalFollowRouteId == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpLocalFollowRouteId)
        }
        // SQLite has no boolean type, so indoorMode is stored as an integer: true binds 1 and
        // false binds 0.
        val _tmp = if (entity.indoorMode) 1 else 0
        statement.bindLong(22, _tmp.toLong())
        val _tmpAvgInclinePct = entity.avgInclinePct
        if (_tmpAvgInclinePct == null) {
            statement.bindNull(23)
        } else {
            statement.bindDouble(23, _tmpAvgInclinePct)
        }
        val _tmpWorkoutType = entity.workoutType
        if (_tmpWorkoutType == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _tmpWorkoutType)
        }
        // physiologicalMaxHrBpm and the text fields at indices 26, 27 and 30 are non-null, so they
        // are bound without a null check.
        statement.bindLong(25, entity.physiologicalMaxHrBpm.toLong())
        statement.bindText(26, entity.heartRatePolicySource)
        statement.bindText(27, entity.sportType)
        val _tmpElapsedSeconds = entity.elapsedSeconds
        if (_tmpElapsedSeconds == null) {
            statement.bindNull(28)
        } else {
            statement.bindLong(28, _tmpElapsedSeconds)
        }
        val _tmpMovingSeconds = entity.movingSeconds
        if (_tmpMovingSeconds == null) {
            statement.bindNull(29)
        } else {
            statement.bindLong(29, _tmpMovingSeconds)
        }
        statement.bindText(30, entity.durationBasis)
        val _tmpAscentMeters = entity.ascentMeters
        if (_tmpAscentMeters == null) {
            statement.bindNull(31)
        } else {
            statement.bindDouble(31, _tmpAscentMeters)
        }
        val _tmpDescentMeters = entity.descentMeters
        if (_tmpDescentMeters == null) {
            statement.bindNull(32)
        } else {
            statement.bindDouble(32, _tmpDescentMeters)
        }
        statement.bindText(33, entity.elevationSource)
        val _tmpTrainingThresholdsSnapshot = entity.trainingThresholdsSnapshot
        if (_tmpTrainingThresholdsSnapshot == null) {
            statement.bindNull(34)
        } else {
            statement.bindText(34, _tmpTrainingThresholdsSnapshot)
        }
        // Cadence and power are nullable integers handled like heart rate: NULL when absent,
        // otherwise widened to long.
        val _tmpAvgCyclingCadenceRpm = entity.avgCyclingCadenceRpm
        if (_tmpAvgCyclingCadenceRpm == null) {
            statement.bindNull(35)
        } else {
            statement.bindLong(35, _tmpAvgCyclingCadenceRpm.toLong())
        }
        val _tmpAvgPowerWatts = entity.avgPowerWatts
        if (_tmpAvgPowerWatts == null) {
            statement.bindNull(36)
        } else {
            statement.bindLong(36, _tmpAvgPowerWatts.toLong())
        }
        val _tmpRecordName = entity.recordName
        if (_tmpRecordName == null) {
            statement.bindNull(37)
        } else {
            statement.bindText(37, _tmpRecordName)
        }
        val _tmpManualLapsJson = entity.manualLapsJson
        if (_tmpManualLapsJson == null) {
            statement.bindNull(38)
        } else {
            statement.bindText(38, _tmpManualLapsJson)
        }
        val _tmpVirtualPacerSummaryJson = entity.virtualPacerSummaryJson
        if (_tmpVirtualPacerSummaryJson == null) {
            statement.bindNull(39)
        } else {
            statement.bindText(39, _tmpVirtualPacerSummaryJson)
        }
        val _tmpShareDeviceNamesJson = entity.shareDeviceNamesJson
        if (_tmpShareDeviceNamesJson == null) {
            statement.bindNull(40)
        } else {
            statement.bindText(40, _tmpShareDeviceNamesJson)
        }
        // uploadShareContextVersion is non-null and is always bound as an integer.
        statement.bindLong(41, entity.uploadShareContextVersion.toLong())
        val _tmpAvgRowingStrokeRateSpm = entity.avgRowingStrokeRateSpm
        if (_tmpAvgRowingStrokeRateSpm == null) {
            statement.bindNull(42)
        } else {
            statement.bindLong(42, _tmpAvgRowingStrokeRateSpm.toLong())
        }
        val _tmpTotalRowingStrokeCount = entity.totalRowingStrokeCount
        if (_tmpTotalRowingStrokeCount == null) {
            statement.bindNull(43)
        } else {
            statement.bindLong(43, _tmpTotalRowingStrokeCount.toLong())
        }
        // rowingDistanceKnown has three states: null binds NULL, true binds 1 and false binds 0.
        // An unknown value therefore stays distinct from a known false.
        val _tmpRowingDistanceKnown = entity.rowingDistanceKnown
        val _tmp_1 =
            if (_tmpRowingDistanceKnown == null) {
                null
            } else {
                if (_tmpRowingDistanceKnown) 1 else 0
            }
        if (_tmp_1 == null) {
            statement.bindNull(44)
        } else {
            statement.bindLong(44, _tmp_1.toLong())
        }
        // Key for the WHERE clause
        statement.bindLong(45, entity.localId)
    }
}
