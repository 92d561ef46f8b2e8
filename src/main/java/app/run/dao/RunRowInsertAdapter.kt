/*
 * Turns run and location-point entities into table rows for Room's insert path. Each adapter pairs
 * a fixed INSERT from createQuery with a bind method that fills its placeholders from one entity,
 * so placeholder n always matches the n-th listed column. Nullable properties become SQL NULL and
 * Booleans become 1 or 0. Numbers are converted to Long or Double before binding.
 */
package app.run.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity

/**
 * Writes one RunEntity into runs across 44 columns. Adding or reordering a column means changing
 * the column list and every bind index after it together.
 */
internal class RunRowInsertAdapter : EntityInsertAdapter<RunEntity>() {
    /**
     * The first value goes through nullif, so a localId of 0 is stored as NULL and the database
     * can assign the key, while any other id is inserted as given. OR ABORT makes a constraint
     * failure, such as a duplicate key, raise an error and undo this statement's changes.
     */
    public override fun createQuery(): String = "INSERT OR ABORT INTO `runs` (`localId`,`ownerNamespace`,`startedAtEpochMs`,`endedAtEpochMs`,`durationSeconds`,`distanceMeters`,`avgPaceSecPerKm`,`avgHr`,`maxHr`,`source`,`note`,`noteRevision`,`noteSyncedRevision`,`serverNoteRevision`,`noteSyncError`,`feelTagsCsv`,`serverId`,`syncState`,`lastSyncError`,`followRouteId`,`localFollowRouteId`,`indoorMode`,`avgInclinePct`,`workoutType`,`physiologicalMaxHrBpm`,`heartRatePolicySource`,`sportType`,`elapsedSeconds`,`movingSeconds`,`durationBasis`,`ascentMeters`,`descentMeters`,`elevationSource`,`trainingThresholdsSnapshot`,`avgCyclingCadenceRpm`,`avgPowerWatts`,`recordName`,`manualLapsJson`,`virtualPacerSummaryJson`,`shareDeviceNamesJson`,`uploadShareContextVersion`,`avgRowingStrokeRateSpm`,`totalRowingStrokeCount`,`rowingDistanceKnown`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Every one of the 44 indexes is bound on each call, with NULL where a value is missing, so no
     * index is left without a value.
     */
    public override fun bind(statement: SQLiteStatement, entity: RunEntity) {
        // localId is bound as it is; the nullif in the query, not this code, turns 0 into NULL.
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.ownerNamespace)
        statement.bindLong(3, entity.startedAtEpochMs)
        // Each nullable column reads the property once into a local, then binds NULL or the value;
        // the same pattern repeats for every optional column below.
        val _endedAtEpochMs = entity.endedAtEpochMs
        if (_endedAtEpochMs == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _endedAtEpochMs)
        }
        statement.bindLong(5, entity.durationSeconds)
        statement.bindDouble(6, entity.distanceMeters)
        val _avgPaceSecPerKm = entity.avgPaceSecPerKm
        if (_avgPaceSecPerKm == null) {
            statement.bindNull(7)
        } else {
            // Integer values are converted with toLong before binding, because the statement binds
            // integers only as Long.
            statement.bindLong(7, _avgPaceSecPerKm.toLong())
        }
        val _avgHr = entity.avgHr
        if (_avgHr == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, _avgHr.toLong())
        }
        val _maxHr = entity.maxHr
        if (_maxHr == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _maxHr.toLong())
        }
        statement.bindText(10, entity.source)
        val _note = entity.note
        if (_note == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _note)
        }
        statement.bindLong(12, entity.noteRevision.toLong())
        statement.bindLong(13, entity.noteSyncedRevision.toLong())
        statement.bindLong(14, entity.serverNoteRevision.toLong())
        val _noteSyncError = entity.noteSyncError
        if (_noteSyncError == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _noteSyncError)
        }
        val _feelTagsCsv = entity.feelTagsCsv
        if (_feelTagsCsv == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _feelTagsCsv)
        }
        val _serverId = entity.serverId
        if (_serverId == null) {
            statement.bindNull(17)
        } else {
            statement.bindLong(17, _serverId)
        }
        statement.bindText(18, entity.syncState)
        val _lastSyncError = entity.lastSyncError
        if (_lastSyncError == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _lastSyncError)
        }
        val _followRouteId = entity.followRouteId
        if (_followRouteId == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, _followRouteId)
        }
        val _localFollowRouteId = entity.localFollowRouteId
        if (_localFollowRouteId == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _localFollowRouteId)
        }
        // indoorMode is non-null, so it always stores 1 for true and 0 for false.
        val _tmp = entity.indoorMode
        statement.bindLong(22, if (_tmp) 1L else 0L)
        val _avgInclinePct = entity.avgInclinePct
        if (_avgInclinePct == null) {
            statement.bindNull(23)
        } else {
            statement.bindDouble(23, _avgInclinePct)
        }
        val _workoutType = entity.workoutType
        if (_workoutType == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _workoutType)
        }
        // physiologicalMaxHrBpm, heartRatePolicySource and sportType are bound without null
        // checks, so the entity must always supply them.
        statement.bindLong(25, entity.physiologicalMaxHrBpm.toLong())
        statement.bindText(26, entity.heartRatePolicySource)
        statement.bindText(27, entity.sportType)
        val _elapsedSeconds = entity.elapsedSeconds
        if (_elapsedSeconds == null) {
            statement.bindNull(28)
        } else {
            statement.bindLong(28, _elapsedSeconds)
        }
        val _movingSeconds = entity.movingSeconds
        if (_movingSeconds == null) {
            statement.bindNull(29)
        } else {
            statement.bindLong(29, _movingSeconds)
        }
        statement.bindText(30, entity.durationBasis)
        val _ascentMeters = entity.ascentMeters
        if (_ascentMeters == null) {
            statement.bindNull(31)
        } else {
            statement.bindDouble(31, _ascentMeters)
        }
        val _descentMeters = entity.descentMeters
        if (_descentMeters == null) {
            statement.bindNull(32)
        } else {
            statement.bindDouble(32, _descentMeters)
        }
        // elevationSource is required text even though the ascent and descent values beside it may
        // be NULL.
        statement.bindText(33, entity.elevationSource)
        val _trainingThresholdsSnapshot = entity.trainingThresholdsSnapshot
        if (_trainingThresholdsSnapshot == null) {
            statement.bindNull(34)
        } else {
            statement.bindText(34, _trainingThresholdsSnapshot)
        }
        val _avgCyclingCadenceRpm = entity.avgCyclingCadenceRpm
        if (_avgCyclingCadenceRpm == null) {
            statement.bindNull(35)
        } else {
            statement.bindLong(35, _avgCyclingCadenceRpm.toLong())
        }
        val _avgPowerWatts = entity.avgPowerWatts
        if (_avgPowerWatts == null) {
            statement.bindNull(36)
        } else {
            statement.bindLong(36, _avgPowerWatts.toLong())
        }
        val _recordName = entity.recordName
        if (_recordName == null) {
            statement.bindNull(37)
        } else {
            statement.bindText(37, _recordName)
        }
        val _manualLapsJson = entity.manualLapsJson
        if (_manualLapsJson == null) {
            statement.bindNull(38)
        } else {
            statement.bindText(38, _manualLapsJson)
        }
        val _virtualPacerSummaryJson = entity.virtualPacerSummaryJson
        if (_virtualPacerSummaryJson == null) {
            statement.bindNull(39)
        } else {
            statement.bindText(39, _virtualPacerSummaryJson)
        }
        val _shareDeviceNamesJson = entity.shareDeviceNamesJson
        if (_shareDeviceNamesJson == null) {
            statement.bindNull(40)
        } else {
            statement.bindText(40, _shareDeviceNamesJson)
        }
        // uploadShareContextVersion is bound unconditionally, so every inserted run row carries a
        // value for it.
        statement.bindLong(41, entity.uploadShareContextVersion.toLong())
        val _avgRowingStrokeRateSpm = entity.avgRowingStrokeRateSpm
        if (_avgRowingStrokeRateSpm == null) {
            statement.bindNull(42)
        } else {
            statement.bindLong(42, _avgRowingStrokeRateSpm.toLong())
        }
        val _totalRowingStrokeCount = entity.totalRowingStrokeCount
        if (_totalRowingStrokeCount == null) {
            statement.bindNull(43)
        } else {
            statement.bindLong(43, _totalRowingStrokeCount.toLong())
        }
        // rowingDistanceKnown has three states: null stays NULL, true becomes 1 and false becomes
        // 0, so an unknown flag stays distinct from false.
        val _tmpRowingDistanceKnown: Int? = entity.rowingDistanceKnown?.let { if (it) 1 else 0 }
        if (_tmpRowingDistanceKnown == null) {
            statement.bindNull(44)
        } else {
            statement.bindLong(44, _tmpRowingDistanceKnown.toLong())
        }
    }
}

/**
 * Writes one LocationPointEntity into location_points across 14 columns, storing runLocalId and
 * ownerNamespace with each sample.
 */
internal class LocationPointInsertAdapter : EntityInsertAdapter<LocationPointEntity>() {
    /**
     * As with runs, an id of 0 becomes NULL through nullif so the database can assign the key. OR
     * ABORT turns a constraint failure into an error.
     */
    public override fun createQuery(): String = "INSERT OR ABORT INTO `location_points` (`id`,`ownerNamespace`,`runLocalId`,`tsEpochMs`,`lat`,`lng`,`altitude`,`speed`,`accuracy`,`hr`,`segmentIndex`,`locationSource`,`validity`,`altitudeSource`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Indexes 1 to 6 and 11 to 14 are required; altitude, speed, accuracy and hr may be null and
     * then store NULL.
     */
    public override fun bind(statement: SQLiteStatement, entity: LocationPointEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.ownerNamespace)
        statement.bindLong(3, entity.runLocalId)
        statement.bindLong(4, entity.tsEpochMs)
        statement.bindDouble(5, entity.lat)
        statement.bindDouble(6, entity.lng)
        val _altitude = entity.altitude
        if (_altitude == null) {
            statement.bindNull(7)
        } else {
            statement.bindDouble(7, _altitude)
        }
        val _speed = entity.speed
        if (_speed == null) {
            statement.bindNull(8)
        } else {
            statement.bindDouble(8, _speed)
        }
        val _accuracy = entity.accuracy
        if (_accuracy == null) {
            statement.bindNull(9)
        } else {
            statement.bindDouble(9, _accuracy.toDouble())
        }
        val _hr = entity.hr
        if (_hr == null) {
            statement.bindNull(10)
        } else {
            statement.bindLong(10, _hr.toLong())
        }
        // segmentIndex is required and is widened to Long before binding.
        statement.bindLong(11, entity.segmentIndex.toLong())
        statement.bindText(12, entity.locationSource)
        statement.bindText(13, entity.validity)
        statement.bindText(14, entity.altitudeSource)
    }
}
