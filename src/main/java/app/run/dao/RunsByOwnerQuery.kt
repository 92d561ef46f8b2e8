/*
 * Runs a SELECT supplied by the caller on a SQLite connection and turns every returned row into a
 * RunEntity, returning them as a list. invoke binds placeholders in a fixed layout: ownerNamespace
 * at 1, followRouteId at 2 and 3, startedAtEpochMs at 4, syncState at 5 to 7, the serverIds values
 * from 8, then fromEpochMs three times, toEpochMs and maxRows at offsets from baseIndex. It then
 * resolves each column position once, reads rows until the cursor is exhausted, and closes the
 * statement whether or not anything throws. The SQL text and this binding order must therefore
 * change together.
 */
package app.run.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.listener.ConnectionAction
import com.example.relay_apk.db.RunEntity

/** 创建按 ownerNamespace 查询有限 RunEntity 行的 ConnectionAction 实例。 */
class RunsByOwnerQuery(
    val sql: String,
    val ownerNamespace: String,
    val followRouteId: String?,
    val startedAtEpochMs: Long,
    val syncState: String,
    val serverIds: List<String>,
    val baseIndex: Int,
    val fromEpochMs: Long?,
    val toEpochMs: Long?,
    val maxRows: Int,
) : ConnectionAction<Any?, Any?> {
    /** 绑定参数、执行查询并将结果行映射为 RunEntity 列表。 */
    override fun invoke(input: Any?): Any? {
        // The argument is cast to SQLiteConnection, so any other input fails with
        // ClassCastException before a statement is prepared.
        val connection = input as SQLiteConnection
        // The caller's sql is prepared as given, so every position bound below must exist in it,
        // and it must select every column looked up after binding.
        val _stmt = connection.prepare(sql)
        try {
            // Placeholder positions are 1-based, so ownerNamespace takes the first slot.
            var _argIndex = 1
            _stmt.bindText(_argIndex, ownerNamespace)
            _argIndex = 2
            // Positions 2 and 3 both receive the same followRouteId, each as SQL NULL when it is
            // null, so the sql must expect that one value in both slots.
            if (followRouteId == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, followRouteId)
            }
            _argIndex = 3
            if (followRouteId == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, followRouteId)
            }
            _argIndex = 4
            _stmt.bindLong(_argIndex, startedAtEpochMs)
            _argIndex = 5
            // syncState is bound identically at positions 5, 6 and 7, so all three slots must be
            // present in the sql.
            _stmt.bindText(_argIndex, syncState)
            _argIndex = 6
            _stmt.bindText(_argIndex, syncState)
            _argIndex = 7
            _stmt.bindText(_argIndex, syncState)
            _argIndex = 8
            // Each serverIds entry gets its own placeholder from position 8 in list order, so the
            // sql needs exactly serverIds.size slots there; an empty list binds nothing.
            for (_item in serverIds) {
                _stmt.bindText(_argIndex, _item)
                _argIndex++
            }
            // The index restarts from baseIndex instead of continuing from the loop, so the slots
            // line up only when baseIndex equals serverIds.size; with three ids they fill 8, 9 and
            // 10, and baseIndex 3 puts fromEpochMs at 11.
            _argIndex = baseIndex + 8
            // fromEpochMs fills three consecutive slots, baseIndex+8 through baseIndex+10, and
            // each is bound as NULL when the value is null.
            if (fromEpochMs == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, fromEpochMs)
            }
            _argIndex++
            if (fromEpochMs == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, fromEpochMs)
            }
            _argIndex++
            if (fromEpochMs == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, fromEpochMs)
            }
            // toEpochMs follows at baseIndex+11; continuing the example with three ids and
            // baseIndex 3, that is position 14.
            _argIndex = baseIndex + 11
            if (toEpochMs == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, toEpochMs)
            }
            _argIndex = baseIndex + 12
            // maxRows goes through bindLong, so the Int is widened first, and it takes the last
            // slot, baseIndex+12, which is 15 in the three-id example.
            _stmt.bindLong(_argIndex, maxRows.toLong())
            // Column positions are looked up by name once, before stepping, and reused for every
            // row; getColumnIndexOrThrow throws when the result lacks a column, so an sql that
            // omits or renames any of these columns fails here before any row is read.
            val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
            val _columnIndexOfOwnerNamespace: Int = getColumnIndexOrThrow(_stmt, "ownerNamespace")
            val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
            val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
            val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
            val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
            val _columnIndexOfAvgPaceSecPerKm: Int = getColumnIndexOrThrow(_stmt, "avgPaceSecPerKm")
            val _columnIndexOfAvgHr: Int = getColumnIndexOrThrow(_stmt, "avgHr")
            val _columnIndexOfMaxHr: Int = getColumnIndexOrThrow(_stmt, "maxHr")
            val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
            val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
            val _columnIndexOfNoteRevision: Int = getColumnIndexOrThrow(_stmt, "noteRevision")
            val _columnIndexOfNoteSyncedRevision: Int = getColumnIndexOrThrow(_stmt, "noteSyncedRevision")
            val _columnIndexOfServerNoteRevision: Int = getColumnIndexOrThrow(_stmt, "serverNoteRevision")
            val _columnIndexOfNoteSyncError: Int = getColumnIndexOrThrow(_stmt, "noteSyncError")
            val _columnIndexOfFeelTagsCsv: Int = getColumnIndexOrThrow(_stmt, "feelTagsCsv")
            val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
            val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
            val _columnIndexOfLastSyncError: Int = getColumnIndexOrThrow(_stmt, "lastSyncError")
            val _columnIndexOfFollowRouteId: Int = getColumnIndexOrThrow(_stmt, "followRouteId")
            val _columnIndexOfLocalFollowRouteId: Int = getColumnIndexOrThrow(_stmt, "localFollowRouteId")
            val _columnIndexOfIndoorMode: Int = getColumnIndexOrThrow(_stmt, "indoorMode")
            val _columnIndexOfAvgInclinePct: Int = getColumnIndexOrThrow(_stmt, "avgInclinePct")
            val _columnIndexOfWorkoutType: Int = getColumnIndexOrThrow(_stmt, "workoutType")
            val _columnIndexOfPhysiologicalMaxHrBpm: Int = getColumnIndexOrThrow(_stmt, "physiologicalMaxHrBpm")
            val _columnIndexOfHeartRatePolicySource: Int = getColumnIndexOrThrow(_stmt, "heartRatePolicySource")
            val _columnIndexOfSportType: Int = getColumnIndexOrThrow(_stmt, "sportType")
            val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
            val _columnIndexOfMovingSeconds: Int = getColumnIndexOrThrow(_stmt, "movingSeconds")
            val _columnIndexOfDurationBasis: Int = getColumnIndexOrThrow(_stmt, "durationBasis")
            val _columnIndexOfAscentMeters: Int = getColumnIndexOrThrow(_stmt, "ascentMeters")
            val _columnIndexOfDescentMeters: Int = getColumnIndexOrThrow(_stmt, "descentMeters")
            val _columnIndexOfElevationSource: Int = getColumnIndexOrThrow(_stmt, "elevationSource")
            val _columnIndexOfTrainingThresholdsSnapshot: Int = getColumnIndexOrThrow(_stmt, "trainingThresholdsSnapshot")
            val _columnIndexOfAvgCyclingCadenceRpm: Int = getColumnIndexOrThrow(_stmt, "avgCyclingCadenceRpm")
            val _columnIndexOfAvgPowerWatts: Int = getColumnIndexOrThrow(_stmt, "avgPowerWatts")
            val _columnIndexOfRecordName: Int = getColumnIndexOrThrow(_stmt, "recordName")
            val _columnIndexOfManualLapsJson: Int = getColumnIndexOrThrow(_stmt, "manualLapsJson")
            val _columnIndexOfVirtualPacerSummaryJson: Int = getColumnIndexOrThrow(_stmt, "virtualPacerSummaryJson")
            val _columnIndexOfShareDeviceNamesJson: Int = getColumnIndexOrThrow(_stmt, "shareDeviceNamesJson")
            val _columnIndexOfUploadShareContextVersion: Int = getColumnIndexOrThrow(_stmt, "uploadShareContextVersion")
            val _columnIndexOfAvgRowingStrokeRateSpm: Int = getColumnIndexOrThrow(_stmt, "avgRowingStrokeRateSpm")
            val _columnIndexOfTotalRowingStrokeCount: Int = getColumnIndexOrThrow(_stmt, "totalRowingStrokeCount")
            val _columnIndexOfRowingDistanceKnown: Int = getColumnIndexOrThrow(_stmt, "rowingDistanceKnown")
            // Rows are kept in the order the cursor returns them, and when the query matches
            // nothing the loop never runs and an empty list is returned.
            val _result: MutableList<RunEntity> = mutableListOf()
            // step moves to the next row and returns false once none remain, which ends the loop.
            while (_stmt.step()) {
                val _item_1: RunEntity
                val _tmpLocalId: Long
                // Columns that are non-null in RunEntity, such as localId and ownerNamespace, are
                // read without a NULL check, so the query must not yield NULL in them.
                _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
                val _tmpOwnerNamespace: String
                _tmpOwnerNamespace = _stmt.getText(_columnIndexOfOwnerNamespace)
                val _tmpStartedAtEpochMs: Long
                _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
                val _tmpEndedAtEpochMs: Long?
                if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
                    _tmpEndedAtEpochMs = null
                } else {
                    _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
                }
                val _tmpDurationSeconds: Long
                _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
                val _tmpDistanceMeters: Double
                _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
                val _tmpAvgPaceSecPerKm: Int?
                if (_stmt.isNull(_columnIndexOfAvgPaceSecPerKm)) {
                    _tmpAvgPaceSecPerKm = null
                } else {
                    // SQLite integers come back as Long and are narrowed with toInt, which keeps
                    // only the low 32 bits, so a stored 4294967297 would become 1; the same
                    // narrowing applies to every Int field below.
                    _tmpAvgPaceSecPerKm = _stmt.getLong(_columnIndexOfAvgPaceSecPerKm).toInt()
                }
                val _tmpAvgHr: Int?
                if (_stmt.isNull(_columnIndexOfAvgHr)) {
                    _tmpAvgHr = null
                } else {
                    _tmpAvgHr = _stmt.getLong(_columnIndexOfAvgHr).toInt()
                }
                val _tmpMaxHr: Int?
                if (_stmt.isNull(_columnIndexOfMaxHr)) {
                    _tmpMaxHr = null
                } else {
                    _tmpMaxHr = _stmt.getLong(_columnIndexOfMaxHr).toInt()
                }
                val _tmpSource: String
                _tmpSource = _stmt.getText(_columnIndexOfSource)
                val _tmpNote: String?
                if (_stmt.isNull(_columnIndexOfNote)) {
                    _tmpNote = null
                } else {
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                }
                val _tmpNoteRevision: Int
                // noteRevision, noteSyncedRevision and serverNoteRevision are non-null Ints, so
                // each is read directly and narrowed with no NULL check.
                _tmpNoteRevision = _stmt.getLong(_columnIndexOfNoteRevision).toInt()
                val _tmpNoteSyncedRevision: Int
                _tmpNoteSyncedRevision = _stmt.getLong(_columnIndexOfNoteSyncedRevision).toInt()
                val _tmpServerNoteRevision: Int
                _tmpServerNoteRevision = _stmt.getLong(_columnIndexOfServerNoteRevision).toInt()
                val _tmpNoteSyncError: String?
                if (_stmt.isNull(_columnIndexOfNoteSyncError)) {
                    _tmpNoteSyncError = null
                } else {
                    _tmpNoteSyncError = _stmt.getText(_columnIndexOfNoteSyncError)
                }
                val _tmpFeelTagsCsv: String?
                if (_stmt.isNull(_columnIndexOfFeelTagsCsv)) {
                    _tmpFeelTagsCsv = null
                } else {
                    _tmpFeelTagsCsv = _stmt.getText(_columnIndexOfFeelTagsCsv)
                }
                val _tmpServerId: Long?
                if (_stmt.isNull(_columnIndexOfServerId)) {
                    _tmpServerId = null
                } else {
                    _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
                }
                val _tmpSyncState: String
                _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
                val _tmpLastSyncError: String?
                if (_stmt.isNull(_columnIndexOfLastSyncError)) {
                    _tmpLastSyncError = null
                } else {
                    _tmpLastSyncError = _stmt.getText(_columnIndexOfLastSyncError)
                }
                val _tmpFollowRouteId: Long?
                if (_stmt.isNull(_columnIndexOfFollowRouteId)) {
                    _tmpFollowRouteId = null
                } else {
                    _tmpFollowRouteId = _stmt.getLong(_columnIndexOfFollowRouteId)
                }
                val _tmpLocalFollowRouteId: String?
                if (_stmt.isNull(_columnIndexOfLocalFollowRouteId)) {
                    _tmpLocalFollowRouteId = null
                } else {
                    _tmpLocalFollowRouteId = _stmt.getText(_columnIndexOfLocalFollowRouteId)
                }
                val _tmpIndoorMode: Boolean
                val _tmp: Int
                // indoorMode is stored as an integer and is true for any nonzero value, so 1 and 2
                // both map to true and only 0 maps to false.
                _tmp = _stmt.getLong(_columnIndexOfIndoorMode).toInt()
                _tmpIndoorMode = _tmp != 0
                val _tmpAvgInclinePct: Double?
                if (_stmt.isNull(_columnIndexOfAvgInclinePct)) {
                    _tmpAvgInclinePct = null
                } else {
                    _tmpAvgInclinePct = _stmt.getDouble(_columnIndexOfAvgInclinePct)
                }
                val _tmpWorkoutType: String?
                if (_stmt.isNull(_columnIndexOfWorkoutType)) {
                    _tmpWorkoutType = null
                } else {
                    _tmpWorkoutType = _stmt.getText(_columnIndexOfWorkoutType)
                }
                // physiologicalMaxHrBpm is non-null in the entity, unlike avgHr and maxHr, so it
                // is read without an isNull check.
                val _tmpPhysiologicalMaxHrBpm: Int
                _tmpPhysiologicalMaxHrBpm = _stmt.getLong(_columnIndexOfPhysiologicalMaxHrBpm).toInt()
                val _tmpHeartRatePolicySource: String
                _tmpHeartRatePolicySource = _stmt.getText(_columnIndexOfHeartRatePolicySource)
                val _tmpSportType: String
                _tmpSportType = _stmt.getText(_columnIndexOfSportType)
                val _tmpElapsedSeconds: Long?
                if (_stmt.isNull(_columnIndexOfElapsedSeconds)) {
                    _tmpElapsedSeconds = null
                } else {
                    _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds)
                }
                val _tmpMovingSeconds: Long?
                if (_stmt.isNull(_columnIndexOfMovingSeconds)) {
                    _tmpMovingSeconds = null
                } else {
                    _tmpMovingSeconds = _stmt.getLong(_columnIndexOfMovingSeconds)
                }
                val _tmpDurationBasis: String
                // Text columns read without a NULL check, such as durationBasis,
                // heartRatePolicySource and elevationSource, feed non-null String parameters of
                // RunEntity.
                _tmpDurationBasis = _stmt.getText(_columnIndexOfDurationBasis)
                val _tmpAscentMeters: Double?
                if (_stmt.isNull(_columnIndexOfAscentMeters)) {
                    _tmpAscentMeters = null
                } else {
                    _tmpAscentMeters = _stmt.getDouble(_columnIndexOfAscentMeters)
                }
                val _tmpDescentMeters: Double?
                if (_stmt.isNull(_columnIndexOfDescentMeters)) {
                    _tmpDescentMeters = null
                } else {
                    _tmpDescentMeters = _stmt.getDouble(_columnIndexOfDescentMeters)
                }
                val _tmpElevationSource: String
                _tmpElevationSource = _stmt.getText(_columnIndexOfElevationSource)
                val _tmpTrainingThresholdsSnapshot: String?
                if (_stmt.isNull(_columnIndexOfTrainingThresholdsSnapshot)) {
                    _tmpTrainingThresholdsSnapshot = null
                } else {
                    _tmpTrainingThresholdsSnapshot = _stmt.getText(_columnIndexOfTrainingThresholdsSnapshot)
                }
                val _tmpAvgCyclingCadenceRpm: Int?
                if (_stmt.isNull(_columnIndexOfAvgCyclingCadenceRpm)) {
                    _tmpAvgCyclingCadenceRpm = null
                } else {
                    _tmpAvgCyclingCadenceRpm = _stmt.getLong(_columnIndexOfAvgCyclingCadenceRpm).toInt()
                }
                val _tmpAvgPowerWatts: Int?
                if (_stmt.isNull(_columnIndexOfAvgPowerWatts)) {
                    _tmpAvgPowerWatts = null
                } else {
                    _tmpAvgPowerWatts = _stmt.getLong(_columnIndexOfAvgPowerWatts).toInt()
                }
                val _tmpRecordName: String?
                if (_stmt.isNull(_columnIndexOfRecordName)) {
                    _tmpRecordName = null
                } else {
                    _tmpRecordName = _stmt.getText(_columnIndexOfRecordName)
                }
                val _tmpManualLapsJson: String?
                if (_stmt.isNull(_columnIndexOfManualLapsJson)) {
                    _tmpManualLapsJson = null
                } else {
                    _tmpManualLapsJson = _stmt.getText(_columnIndexOfManualLapsJson)
                }
                val _tmpVirtualPacerSummaryJson: String?
                if (_stmt.isNull(_columnIndexOfVirtualPacerSummaryJson)) {
                    _tmpVirtualPacerSummaryJson = null
                } else {
                    _tmpVirtualPacerSummaryJson = _stmt.getText(_columnIndexOfVirtualPacerSummaryJson)
                }
                val _tmpShareDeviceNamesJson: String?
                if (_stmt.isNull(_columnIndexOfShareDeviceNamesJson)) {
                    _tmpShareDeviceNamesJson = null
                } else {
                    _tmpShareDeviceNamesJson = _stmt.getText(_columnIndexOfShareDeviceNamesJson)
                }
                val _tmpUploadShareContextVersion: Int
                // uploadShareContextVersion is a non-null Int, read straight from its column and
                // narrowed like the other integers.
                _tmpUploadShareContextVersion = _stmt.getLong(_columnIndexOfUploadShareContextVersion).toInt()
                val _tmpAvgRowingStrokeRateSpm: Int?
                if (_stmt.isNull(_columnIndexOfAvgRowingStrokeRateSpm)) {
                    _tmpAvgRowingStrokeRateSpm = null
                } else {
                    _tmpAvgRowingStrokeRateSpm = _stmt.getLong(_columnIndexOfAvgRowingStrokeRateSpm).toInt()
                }
                val _tmpTotalRowingStrokeCount: Int?
                if (_stmt.isNull(_columnIndexOfTotalRowingStrokeCount)) {
                    _tmpTotalRowingStrokeCount = null
                } else {
                    _tmpTotalRowingStrokeCount = _stmt.getLong(_columnIndexOfTotalRowingStrokeCount).toInt()
                }
                val _tmpRowingDistanceKnown: Boolean?
                val _tmp_1: Int?
                if (_stmt.isNull(_columnIndexOfRowingDistanceKnown)) {
                    // rowingDistanceKnown has three states: NULL stays null, 0 becomes false and
                    // any other integer becomes true, which is why it is read into a nullable Int
                    // first.
                    _tmp_1 = null
                } else {
                    _tmp_1 = _stmt.getLong(_columnIndexOfRowingDistanceKnown).toInt()
                }
                // The let runs only for a non-null value, so a null Int passes through as a null
                // Boolean.
                _tmpRowingDistanceKnown = _tmp_1?.let { it != 0 }
                // RunEntity is built positionally from 44 values, so this order must match its
                // constructor exactly; swapping two neighbouring fields of the same type, such as
                // ascentMeters and descentMeters, would still compile and quietly misplace data.
                _item_1 =
                    RunEntity(_tmpLocalId,_tmpOwnerNamespace,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDurationSeconds,_tmpDistanceMeters,_tmpAvgPaceSecPerKm,_tmpAvgHr,_tmpMaxHr,_tmpSource,_tmpNote,_tmpNoteRevision,_tmpNoteSyncedRevision,_tmpServerNoteRevision,_tmpNoteSyncError,_tmpFeelTagsCsv,_tmpServerId,_tmpSyncState,_tmpLastSyncError,_tmpFollowRouteId,_tmpLocalFollowRouteId,_tmpIndoorMode,_tmpAvgInclinePct,_tmpWorkoutType,_tmpPhysiologicalMaxHrBpm,_tmpHeartRatePolicySource,_tmpSportType,_tmpElapsedSeconds,_tmpMovingSeconds,_tmpDurationBasis,_tmpAscentMeters,_tmpDescentMeters,_tmpElevationSource,_tmpTrainingThresholdsSnapshot,_tmpAvgCyclingCadenceRpm,_tmpAvgPowerWatts,_tmpRecordName,_tmpManualLapsJson,_tmpVirtualPacerSummaryJson,_tmpShareDeviceNamesJson,_tmpUploadShareContextVersion,_tmpAvgRowingStrokeRateSpm,_tmpTotalRowingStrokeCount,_tmpRowingDistanceKnown)
                _result.add(_item_1)
            }
            // The list is complete before it is returned, and the finally block still closes the
            // statement afterwards.
            return _result
        } finally {
            // Closing in finally releases the prepared statement even when a bind, a column lookup
            // or a row read throws, so a failed query does not leave the statement open.
            _stmt.close()
        }
    }
}
