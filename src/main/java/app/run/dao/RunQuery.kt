/*
 * Runs one of three fixed SQL reads against the runs table for a single owner namespace and
 * returns the result as Any. Kinds 0 and 1 return a mutable list of RunEntity rows, and every
 * other kind returns one SportActivityTotals value, so callers must cast according to the kind
 * they built. The constructor values are the only inputs: invoke binds them as statement
 * parameters, steps through the rows and builds each entity from columns looked up by name. Each
 * prepared statement lives only inside its use block, which closes it whether the mapping finishes
 * or throws. No mutable state is kept between calls.
 */
package app.run.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.listener.ConnectionAction
import com.example.relay_apk.db.RunEntity

/**
 * Room query bodies for the runs table, chosen by [kind]:
 * 0 = the last five finished phone runs with clean GPS tracks,
 * 1 = finished runs, optionally limited to one sport type,
 * anything else = activity count and distance totals for one sport type.
 */
class RunQuery(
    val ownerNamespace: String,
    val sportType: String?,
    val kind: Int,
) : ConnectionAction<SQLiteConnection, Any> {

    /**
     * The branch is picked by comparing kind with 0 and 1 only, so 2, -1 or any other value falls
     * into the totals query. ownerNamespace and sportType are bound fresh on every call.
     */
    override fun invoke(connection: SQLiteConnection): Any = when (kind) {
        // A run qualifies only when every accepted location point has a gps or fused source and an
        // accuracy from 0 to 30, and at least two such points exist. Points with any other
        // validity are ignored by both subqueries. The speed test works in km/h: 5000 m over 1500
        // s gives 5000 * 3.6 / 1500 = 12, which is inside 2 to 30, while 300 m over 600 s gives
        // 1.8 and is dropped. Because durationSeconds must be at least 120, the division never
        // sees zero. Ties on start time fall back to the larger localId, so the five rows come out
        // in a fixed order.
        0 -> connection.prepare(
            """SELECT * FROM runs AS r WHERE r.ownerNamespace = ?
        AND r.sportType = ? AND r.endedAtEpochMs IS NOT NULL
        AND r.syncState NOT IN ('delete_pending', 'server_deleted')
        AND r.source = 'phone' AND r.indoorMode = 0
        AND r.durationSeconds >= 120 AND r.distanceMeters >= 200
        AND r.distanceMeters * 3.6 / r.durationSeconds BETWEEN 2.0 AND 30.0
        AND (SELECT COUNT(*) FROM location_points AS p WHERE p.runLocalId = r.localId
            AND p.ownerNamespace = r.ownerNamespace AND p.validity = 'accepted'
            AND p.locationSource IN ('gps', 'fused') AND p.accuracy BETWEEN 0 AND 30) >= 2
        AND NOT EXISTS (SELECT 1 FROM location_points AS p WHERE p.runLocalId = r.localId
            AND p.ownerNamespace = r.ownerNamespace
            AND p.validity = 'accepted' AND (p.locationSource NOT IN ('gps', 'fused')
                OR p.accuracy IS NULL OR p.accuracy NOT BETWEEN 0 AND 30))
        ORDER BY r.startedAtEpochMs DESC, r.localId DESC LIMIT 5""",
        ).use { statement ->
            statement.bindText(1, ownerNamespace)
            // Kind 0 needs a sport type. A null sportType throws NullPointerException here, before
            // any row is read, and use still closes the statement.
            statement.bindText(2, sportType!!)
            // Indexes are looked up by name once, before the loop, because SELECT * returns the
            // table's columns in schema order. If a named column does not exist, this lookup
            // throws instead of reading some other slot.
            val localIdColumn = getColumnIndexOrThrow(statement, "localId")
            val ownerNamespaceColumn = getColumnIndexOrThrow(statement, "ownerNamespace")
            val startedAtEpochMsColumn = getColumnIndexOrThrow(statement, "startedAtEpochMs")
            val endedAtEpochMsColumn = getColumnIndexOrThrow(statement, "endedAtEpochMs")
            val durationSecondsColumn = getColumnIndexOrThrow(statement, "durationSeconds")
            val distanceMetersColumn = getColumnIndexOrThrow(statement, "distanceMeters")
            val avgPaceSecPerKmColumn = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
            val avgHrColumn = getColumnIndexOrThrow(statement, "avgHr")
            val maxHrColumn = getColumnIndexOrThrow(statement, "maxHr")
            val sourceColumn = getColumnIndexOrThrow(statement, "source")
            val noteColumn = getColumnIndexOrThrow(statement, "note")
            val noteRevisionColumn = getColumnIndexOrThrow(statement, "noteRevision")
            val noteSyncedRevisionColumn = getColumnIndexOrThrow(statement, "noteSyncedRevision")
            val serverNoteRevisionColumn = getColumnIndexOrThrow(statement, "serverNoteRevision")
            val noteSyncErrorColumn = getColumnIndexOrThrow(statement, "noteSyncError")
            val feelTagsCsvColumn = getColumnIndexOrThrow(statement, "feelTagsCsv")
            val serverIdColumn = getColumnIndexOrThrow(statement, "serverId")
            val syncStateColumn = getColumnIndexOrThrow(statement, "syncState")
            val lastSyncErrorColumn = getColumnIndexOrThrow(statement, "lastSyncError")
            val followRouteIdColumn = getColumnIndexOrThrow(statement, "followRouteId")
            val localFollowRouteIdColumn = getColumnIndexOrThrow(statement, "localFollowRouteId")
            val indoorModeColumn = getColumnIndexOrThrow(statement, "indoorMode")
            val avgInclinePctColumn = getColumnIndexOrThrow(statement, "avgInclinePct")
            val workoutTypeColumn = getColumnIndexOrThrow(statement, "workoutType")
            val physiologicalMaxHrBpmColumn = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
            val heartRatePolicySourceColumn = getColumnIndexOrThrow(statement, "heartRatePolicySource")
            val sportTypeColumn = getColumnIndexOrThrow(statement, "sportType")
            val elapsedSecondsColumn = getColumnIndexOrThrow(statement, "elapsedSeconds")
            val movingSecondsColumn = getColumnIndexOrThrow(statement, "movingSeconds")
            val durationBasisColumn = getColumnIndexOrThrow(statement, "durationBasis")
            val ascentMetersColumn = getColumnIndexOrThrow(statement, "ascentMeters")
            val descentMetersColumn = getColumnIndexOrThrow(statement, "descentMeters")
            val elevationSourceColumn = getColumnIndexOrThrow(statement, "elevationSource")
            val trainingThresholdsSnapshotColumn = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
            val avgCyclingCadenceRpmColumn = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
            val avgPowerWattsColumn = getColumnIndexOrThrow(statement, "avgPowerWatts")
            val recordNameColumn = getColumnIndexOrThrow(statement, "recordName")
            val manualLapsJsonColumn = getColumnIndexOrThrow(statement, "manualLapsJson")
            val virtualPacerSummaryJsonColumn = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
            val shareDeviceNamesJsonColumn = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
            val uploadShareContextVersionColumn = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
            val avgRowingStrokeRateSpmColumn = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
            val totalRowingStrokeCountColumn = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
            val rowingDistanceKnownColumn = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
            // Collects rows in the query's order. With no matching runs the list stays empty and
            // is still returned.
            val result = mutableListOf<RunEntity>()
            // step() moves to the next row and returns false once the rows run out, which ends the
            // loop. In this branch at most five rows arrive, because of LIMIT 5.
            while (statement.step()) {
                val item: RunEntity
                val tmpLocalId: Long
                // Columns mapped to non-null Kotlin types are read directly with no isNull check,
                // so the mapping depends on the table keeping those columns filled.
                tmpLocalId = statement.getLong(localIdColumn)
                val tmpOwnerNamespace: String
                tmpOwnerNamespace = statement.getText(ownerNamespaceColumn)
                val tmpStartedAtEpochMs: Long
                tmpStartedAtEpochMs = statement.getLong(startedAtEpochMsColumn)
                // Each nullable column is tested with isNull first and set to null when empty, so
                // a stored NULL stays null instead of coming back as 0. The WHERE clause already
                // requires endedAtEpochMs IS NOT NULL, so in this branch the value is always set.
                val tmpEndedAtEpochMs: Long?
                if (statement.isNull(endedAtEpochMsColumn)) {
                    tmpEndedAtEpochMs = null
                } else {
                    tmpEndedAtEpochMs = statement.getLong(endedAtEpochMsColumn)
                }
                val tmpDurationSeconds: Long
                // durationSeconds is a non-null Long. In this branch it is at least 120, because
                // of the WHERE clause.
                tmpDurationSeconds = statement.getLong(durationSecondsColumn)
                val tmpDistanceMeters: Double
                // getDouble also converts integer-stored values. Every row here has at least 200
                // meters, because of the WHERE clause.
                tmpDistanceMeters = statement.getDouble(distanceMetersColumn)
                val tmpAvgPaceSecPerKm: Int?
                if (statement.isNull(avgPaceSecPerKmColumn)) {
                    tmpAvgPaceSecPerKm = null
                } else {
                    // SQLite integers are 64-bit, so Int fields are read with getLong and narrowed
                    // with toInt. toInt keeps only the low 32 bits, so a stored value above
                    // Int.MAX_VALUE would wrap around.
                    tmpAvgPaceSecPerKm = statement.getLong(avgPaceSecPerKmColumn).toInt()
                }
                val tmpAvgHr: Int?
                if (statement.isNull(avgHrColumn)) {
                    tmpAvgHr = null
                } else {
                    tmpAvgHr = statement.getLong(avgHrColumn).toInt()
                }
                val tmpMaxHr: Int?
                if (statement.isNull(maxHrColumn)) {
                    tmpMaxHr = null
                } else {
                    tmpMaxHr = statement.getLong(maxHrColumn).toInt()
                }
                val tmpSource: String
                // source is always 'phone' in this branch, since the query filters on it.
                tmpSource = statement.getText(sourceColumn)
                val tmpNote: String?
                if (statement.isNull(noteColumn)) {
                    tmpNote = null
                } else {
                    tmpNote = statement.getText(noteColumn)
                }
                val tmpNoteRevision: Int
                // noteRevision, noteSyncedRevision and serverNoteRevision are non-null Ints, read
                // with the same narrowing and with no null check.
                tmpNoteRevision = statement.getLong(noteRevisionColumn).toInt()
                val tmpNoteSyncedRevision: Int
                tmpNoteSyncedRevision = statement.getLong(noteSyncedRevisionColumn).toInt()
                val tmpServerNoteRevision: Int
                tmpServerNoteRevision = statement.getLong(serverNoteRevisionColumn).toInt()
                val tmpNoteSyncError: String?
                if (statement.isNull(noteSyncErrorColumn)) {
                    tmpNoteSyncError = null
                } else {
                    tmpNoteSyncError = statement.getText(noteSyncErrorColumn)
                }
                val tmpFeelTagsCsv: String?
                if (statement.isNull(feelTagsCsvColumn)) {
                    tmpFeelTagsCsv = null
                } else {
                    tmpFeelTagsCsv = statement.getText(feelTagsCsvColumn)
                }
                val tmpServerId: Long?
                if (statement.isNull(serverIdColumn)) {
                    tmpServerId = null
                } else {
                    tmpServerId = statement.getLong(serverIdColumn)
                }
                val tmpSyncState: String
                // syncState here is never 'delete_pending' or 'server_deleted', because the query
                // excludes rows in those states.
                tmpSyncState = statement.getText(syncStateColumn)
                val tmpLastSyncError: String?
                if (statement.isNull(lastSyncErrorColumn)) {
                    tmpLastSyncError = null
                } else {
                    tmpLastSyncError = statement.getText(lastSyncErrorColumn)
                }
                val tmpFollowRouteId: Long?
                if (statement.isNull(followRouteIdColumn)) {
                    tmpFollowRouteId = null
                } else {
                    tmpFollowRouteId = statement.getLong(followRouteIdColumn)
                }
                val tmpLocalFollowRouteId: String?
                if (statement.isNull(localFollowRouteIdColumn)) {
                    tmpLocalFollowRouteId = null
                } else {
                    tmpLocalFollowRouteId = statement.getText(localFollowRouteIdColumn)
                }
                val tmpIndoorMode: Boolean
                // Booleans are stored as integers, and any non-zero value maps to true. The WHERE
                // clause keeps only indoorMode = 0 rows, so this branch always yields false.
                tmpIndoorMode = statement.getLong(indoorModeColumn).toInt() != 0
                val tmpAvgInclinePct: Double?
                if (statement.isNull(avgInclinePctColumn)) {
                    tmpAvgInclinePct = null
                } else {
                    tmpAvgInclinePct = statement.getDouble(avgInclinePctColumn)
                }
                val tmpWorkoutType: String?
                if (statement.isNull(workoutTypeColumn)) {
                    tmpWorkoutType = null
                } else {
                    tmpWorkoutType = statement.getText(workoutTypeColumn)
                }
                val tmpPhysiologicalMaxHrBpm: Int
                // physiologicalMaxHrBpm is non-null in the entity, unlike avgHr and maxHr above,
                // so it has no isNull guard.
                tmpPhysiologicalMaxHrBpm = statement.getLong(physiologicalMaxHrBpmColumn).toInt()
                val tmpHeartRatePolicySource: String
                tmpHeartRatePolicySource = statement.getText(heartRatePolicySourceColumn)
                val tmpSportType: String
                // Every row of this branch has the sportType that was bound as parameter 2.
                tmpSportType = statement.getText(sportTypeColumn)
                val tmpElapsedSeconds: Long?
                if (statement.isNull(elapsedSecondsColumn)) {
                    tmpElapsedSeconds = null
                } else {
                    tmpElapsedSeconds = statement.getLong(elapsedSecondsColumn)
                }
                val tmpMovingSeconds: Long?
                if (statement.isNull(movingSecondsColumn)) {
                    tmpMovingSeconds = null
                } else {
                    tmpMovingSeconds = statement.getLong(movingSecondsColumn)
                }
                val tmpDurationBasis: String
                tmpDurationBasis = statement.getText(durationBasisColumn)
                val tmpAscentMeters: Double?
                if (statement.isNull(ascentMetersColumn)) {
                    tmpAscentMeters = null
                } else {
                    tmpAscentMeters = statement.getDouble(ascentMetersColumn)
                }
                val tmpDescentMeters: Double?
                if (statement.isNull(descentMetersColumn)) {
                    tmpDescentMeters = null
                } else {
                    tmpDescentMeters = statement.getDouble(descentMetersColumn)
                }
                val tmpElevationSource: String
                tmpElevationSource = statement.getText(elevationSourceColumn)
                val tmpTrainingThresholdsSnapshot: String?
                if (statement.isNull(trainingThresholdsSnapshotColumn)) {
                    tmpTrainingThresholdsSnapshot = null
                } else {
                    tmpTrainingThresholdsSnapshot = statement.getText(trainingThresholdsSnapshotColumn)
                }
                val tmpAvgCyclingCadenceRpm: Int?
                if (statement.isNull(avgCyclingCadenceRpmColumn)) {
                    tmpAvgCyclingCadenceRpm = null
                } else {
                    tmpAvgCyclingCadenceRpm = statement.getLong(avgCyclingCadenceRpmColumn).toInt()
                }
                val tmpAvgPowerWatts: Int?
                if (statement.isNull(avgPowerWattsColumn)) {
                    tmpAvgPowerWatts = null
                } else {
                    tmpAvgPowerWatts = statement.getLong(avgPowerWattsColumn).toInt()
                }
                val tmpRecordName: String?
                if (statement.isNull(recordNameColumn)) {
                    tmpRecordName = null
                } else {
                    tmpRecordName = statement.getText(recordNameColumn)
                }
                val tmpManualLapsJson: String?
                if (statement.isNull(manualLapsJsonColumn)) {
                    tmpManualLapsJson = null
                } else {
                    tmpManualLapsJson = statement.getText(manualLapsJsonColumn)
                }
                val tmpVirtualPacerSummaryJson: String?
                if (statement.isNull(virtualPacerSummaryJsonColumn)) {
                    tmpVirtualPacerSummaryJson = null
                } else {
                    tmpVirtualPacerSummaryJson = statement.getText(virtualPacerSummaryJsonColumn)
                }
                val tmpShareDeviceNamesJson: String?
                if (statement.isNull(shareDeviceNamesJsonColumn)) {
                    tmpShareDeviceNamesJson = null
                } else {
                    tmpShareDeviceNamesJson = statement.getText(shareDeviceNamesJsonColumn)
                }
                val tmpUploadShareContextVersion: Int
                tmpUploadShareContextVersion = statement.getLong(uploadShareContextVersionColumn).toInt()
                val tmpAvgRowingStrokeRateSpm: Int?
                if (statement.isNull(avgRowingStrokeRateSpmColumn)) {
                    tmpAvgRowingStrokeRateSpm = null
                } else {
                    tmpAvgRowingStrokeRateSpm = statement.getLong(avgRowingStrokeRateSpmColumn).toInt()
                }
                val tmpTotalRowingStrokeCount: Int?
                if (statement.isNull(totalRowingStrokeCountColumn)) {
                    tmpTotalRowingStrokeCount = null
                } else {
                    tmpTotalRowingStrokeCount = statement.getLong(totalRowingStrokeCountColumn).toInt()
                }
                val tmpRowingDistanceKnown: Boolean?
                val tmpRowingDistanceKnownInt: Int?
                if (statement.isNull(rowingDistanceKnownColumn)) {
                    tmpRowingDistanceKnownInt = null
                } else {
                    tmpRowingDistanceKnownInt = statement.getLong(rowingDistanceKnownColumn).toInt()
                }
                // rowingDistanceKnown keeps three states. A NULL column gives null, 0 gives false,
                // and any other integer gives true, so 1 and 2 both become true. The safe call
                // stops unknown from collapsing into false.
                tmpRowingDistanceKnown = tmpRowingDistanceKnownInt?.let { it != 0 }
                // The arguments are positional, so their order here has to follow the RunEntity
                // constructor's parameter order. A swapped pair of the same type, such as two
                // nullable Strings, would still compile and would put values in the wrong fields.
                item = RunEntity(tmpLocalId,tmpOwnerNamespace,tmpStartedAtEpochMs,tmpEndedAtEpochMs,tmpDurationSeconds,tmpDistanceMeters,tmpAvgPaceSecPerKm,tmpAvgHr,tmpMaxHr,tmpSource,tmpNote,tmpNoteRevision,tmpNoteSyncedRevision,tmpServerNoteRevision,tmpNoteSyncError,tmpFeelTagsCsv,tmpServerId,tmpSyncState,tmpLastSyncError,tmpFollowRouteId,tmpLocalFollowRouteId,tmpIndoorMode,tmpAvgInclinePct,tmpWorkoutType,tmpPhysiologicalMaxHrBpm,tmpHeartRatePolicySource,tmpSportType,tmpElapsedSeconds,tmpMovingSeconds,tmpDurationBasis,tmpAscentMeters,tmpDescentMeters,tmpElevationSource,tmpTrainingThresholdsSnapshot,tmpAvgCyclingCadenceRpm,tmpAvgPowerWatts,tmpRecordName,tmpManualLapsJson,tmpVirtualPacerSummaryJson,tmpShareDeviceNamesJson,tmpUploadShareContextVersion,tmpAvgRowingStrokeRateSpm,tmpTotalRowingStrokeCount,tmpRowingDistanceKnown,)
                // Rows are appended in query order, so the list stays newest start first, with
                // localId breaking ties.
                result.add(item)
            }
            // The list becomes the value of use, and through it the value of this when branch,
            // once the statement has been closed.
            result
        }
        // Lists finished runs newest first, capped at the row limit bound below. Unlike kind 0, it
        // does not check syncState, source, indoor mode or location points.
        1 -> connection.prepare(
            "SELECT * FROM runs WHERE ownerNamespace = ? AND endedAtEpochMs IS NOT NULL AND (? IS NULL OR sportType = ?) ORDER BY startedAtEpochMs DESC LIMIT ?",
        ).use { statement ->
            statement.bindText(1, ownerNamespace)
            // The same sportType is bound to parameters 2 and 3. When it is null, "? IS NULL" is
            // true and every sport matches. When it is a non-null value v, that test is false and
            // only rows with sportType = v pass.
            if (sportType == null) statement.bindNull(2) else statement.bindText(2, sportType)
            // Binding null here as well keeps both placeholders in step. With null in slot 2 the
            // OR already passes, so the value in slot 3 no longer decides anything.
            if (sportType == null) statement.bindNull(3) else statement.bindText(3, sportType)
            // The limit is bound as the fourth parameter, so at most 500 runs come back per call.
            // Finished runs older than the newest 500 are not returned.
            statement.bindLong(4, 500)
            // From here, the column lookup and row mapping are the same as in kind 0, including
            // the positional RunEntity construction, so a schema change has to be made in both
            // places.
            val localIdColumn = getColumnIndexOrThrow(statement, "localId")
            val ownerNamespaceColumn = getColumnIndexOrThrow(statement, "ownerNamespace")
            val startedAtEpochMsColumn = getColumnIndexOrThrow(statement, "startedAtEpochMs")
            val endedAtEpochMsColumn = getColumnIndexOrThrow(statement, "endedAtEpochMs")
            val durationSecondsColumn = getColumnIndexOrThrow(statement, "durationSeconds")
            val distanceMetersColumn = getColumnIndexOrThrow(statement, "distanceMeters")
            val avgPaceSecPerKmColumn = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
            val avgHrColumn = getColumnIndexOrThrow(statement, "avgHr")
            val maxHrColumn = getColumnIndexOrThrow(statement, "maxHr")
            val sourceColumn = getColumnIndexOrThrow(statement, "source")
            val noteColumn = getColumnIndexOrThrow(statement, "note")
            val noteRevisionColumn = getColumnIndexOrThrow(statement, "noteRevision")
            val noteSyncedRevisionColumn = getColumnIndexOrThrow(statement, "noteSyncedRevision")
            val serverNoteRevisionColumn = getColumnIndexOrThrow(statement, "serverNoteRevision")
            val noteSyncErrorColumn = getColumnIndexOrThrow(statement, "noteSyncError")
            val feelTagsCsvColumn = getColumnIndexOrThrow(statement, "feelTagsCsv")
            val serverIdColumn = getColumnIndexOrThrow(statement, "serverId")
            val syncStateColumn = getColumnIndexOrThrow(statement, "syncState")
            val lastSyncErrorColumn = getColumnIndexOrThrow(statement, "lastSyncError")
            val followRouteIdColumn = getColumnIndexOrThrow(statement, "followRouteId")
            val localFollowRouteIdColumn = getColumnIndexOrThrow(statement, "localFollowRouteId")
            val indoorModeColumn = getColumnIndexOrThrow(statement, "indoorMode")
            val avgInclinePctColumn = getColumnIndexOrThrow(statement, "avgInclinePct")
            val workoutTypeColumn = getColumnIndexOrThrow(statement, "workoutType")
            val physiologicalMaxHrBpmColumn = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
            val heartRatePolicySourceColumn = getColumnIndexOrThrow(statement, "heartRatePolicySource")
            val sportTypeColumn = getColumnIndexOrThrow(statement, "sportType")
            val elapsedSecondsColumn = getColumnIndexOrThrow(statement, "elapsedSeconds")
            val movingSecondsColumn = getColumnIndexOrThrow(statement, "movingSeconds")
            val durationBasisColumn = getColumnIndexOrThrow(statement, "durationBasis")
            val ascentMetersColumn = getColumnIndexOrThrow(statement, "ascentMeters")
            val descentMetersColumn = getColumnIndexOrThrow(statement, "descentMeters")
            val elevationSourceColumn = getColumnIndexOrThrow(statement, "elevationSource")
            val trainingThresholdsSnapshotColumn = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
            val avgCyclingCadenceRpmColumn = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
            val avgPowerWattsColumn = getColumnIndexOrThrow(statement, "avgPowerWatts")
            val recordNameColumn = getColumnIndexOrThrow(statement, "recordName")
            val manualLapsJsonColumn = getColumnIndexOrThrow(statement, "manualLapsJson")
            val virtualPacerSummaryJsonColumn = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
            val shareDeviceNamesJsonColumn = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
            val uploadShareContextVersionColumn = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
            val avgRowingStrokeRateSpmColumn = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
            val totalRowingStrokeCountColumn = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
            val rowingDistanceKnownColumn = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
            val result = mutableListOf<RunEntity>()
            // Unlike kind 0, up to 500 rows may arrive here, and each one is built into a full
            // RunEntity in memory.
            while (statement.step()) {
                val item: RunEntity
                val tmpLocalId: Long
                tmpLocalId = statement.getLong(localIdColumn)
                val tmpOwnerNamespace: String
                tmpOwnerNamespace = statement.getText(ownerNamespaceColumn)
                val tmpStartedAtEpochMs: Long
                // startedAtEpochMs is the column that orders this list newest first.
                tmpStartedAtEpochMs = statement.getLong(startedAtEpochMsColumn)
                // The WHERE clause also requires endedAtEpochMs here, so the null branch below
                // does not fire for rows of this query.
                val tmpEndedAtEpochMs: Long?
                if (statement.isNull(endedAtEpochMsColumn)) {
                    tmpEndedAtEpochMs = null
                } else {
                    tmpEndedAtEpochMs = statement.getLong(endedAtEpochMsColumn)
                }
                val tmpDurationSeconds: Long
                tmpDurationSeconds = statement.getLong(durationSecondsColumn)
                val tmpDistanceMeters: Double
                tmpDistanceMeters = statement.getDouble(distanceMetersColumn)
                val tmpAvgPaceSecPerKm: Int?
                if (statement.isNull(avgPaceSecPerKmColumn)) {
                    tmpAvgPaceSecPerKm = null
                } else {
                    tmpAvgPaceSecPerKm = statement.getLong(avgPaceSecPerKmColumn).toInt()
                }
                val tmpAvgHr: Int?
                if (statement.isNull(avgHrColumn)) {
                    tmpAvgHr = null
                } else {
                    tmpAvgHr = statement.getLong(avgHrColumn).toInt()
                }
                val tmpMaxHr: Int?
                if (statement.isNull(maxHrColumn)) {
                    tmpMaxHr = null
                } else {
                    tmpMaxHr = statement.getLong(maxHrColumn).toInt()
                }
                val tmpSource: String
                tmpSource = statement.getText(sourceColumn)
                val tmpNote: String?
                if (statement.isNull(noteColumn)) {
                    tmpNote = null
                } else {
                    tmpNote = statement.getText(noteColumn)
                }
                val tmpNoteRevision: Int
                tmpNoteRevision = statement.getLong(noteRevisionColumn).toInt()
                val tmpNoteSyncedRevision: Int
                tmpNoteSyncedRevision = statement.getLong(noteSyncedRevisionColumn).toInt()
                val tmpServerNoteRevision: Int
                tmpServerNoteRevision = statement.getLong(serverNoteRevisionColumn).toInt()
                val tmpNoteSyncError: String?
                if (statement.isNull(noteSyncErrorColumn)) {
                    tmpNoteSyncError = null
                } else {
                    tmpNoteSyncError = statement.getText(noteSyncErrorColumn)
                }
                val tmpFeelTagsCsv: String?
                if (statement.isNull(feelTagsCsvColumn)) {
                    tmpFeelTagsCsv = null
                } else {
                    tmpFeelTagsCsv = statement.getText(feelTagsCsvColumn)
                }
                val tmpServerId: Long?
                if (statement.isNull(serverIdColumn)) {
                    tmpServerId = null
                } else {
                    tmpServerId = statement.getLong(serverIdColumn)
                }
                val tmpSyncState: String
                // syncState may be any stored value here, including 'delete_pending', because this
                // query does not filter on it.
                tmpSyncState = statement.getText(syncStateColumn)
                val tmpLastSyncError: String?
                if (statement.isNull(lastSyncErrorColumn)) {
                    tmpLastSyncError = null
                } else {
                    tmpLastSyncError = statement.getText(lastSyncErrorColumn)
                }
                val tmpFollowRouteId: Long?
                if (statement.isNull(followRouteIdColumn)) {
                    tmpFollowRouteId = null
                } else {
                    tmpFollowRouteId = statement.getLong(followRouteIdColumn)
                }
                val tmpLocalFollowRouteId: String?
                if (statement.isNull(localFollowRouteIdColumn)) {
                    tmpLocalFollowRouteId = null
                } else {
                    tmpLocalFollowRouteId = statement.getText(localFollowRouteIdColumn)
                }
                val tmpIndoorMode: Boolean
                // indoorMode is not filtered in this query, so both values come through: 0 gives
                // false and any other integer gives true.
                tmpIndoorMode = statement.getLong(indoorModeColumn).toInt() != 0
                val tmpAvgInclinePct: Double?
                if (statement.isNull(avgInclinePctColumn)) {
                    tmpAvgInclinePct = null
                } else {
                    tmpAvgInclinePct = statement.getDouble(avgInclinePctColumn)
                }
                val tmpWorkoutType: String?
                if (statement.isNull(workoutTypeColumn)) {
                    tmpWorkoutType = null
                } else {
                    tmpWorkoutType = statement.getText(workoutTypeColumn)
                }
                val tmpPhysiologicalMaxHrBpm: Int
                tmpPhysiologicalMaxHrBpm = statement.getLong(physiologicalMaxHrBpmColumn).toInt()
                val tmpHeartRatePolicySource: String
                tmpHeartRatePolicySource = statement.getText(heartRatePolicySourceColumn)
                val tmpSportType: String
                // sportType equals the bound value when one was given. When sportType was null, it
                // can be any sport.
                tmpSportType = statement.getText(sportTypeColumn)
                val tmpElapsedSeconds: Long?
                if (statement.isNull(elapsedSecondsColumn)) {
                    tmpElapsedSeconds = null
                } else {
                    tmpElapsedSeconds = statement.getLong(elapsedSecondsColumn)
                }
                val tmpMovingSeconds: Long?
                if (statement.isNull(movingSecondsColumn)) {
                    tmpMovingSeconds = null
                } else {
                    tmpMovingSeconds = statement.getLong(movingSecondsColumn)
                }
                val tmpDurationBasis: String
                tmpDurationBasis = statement.getText(durationBasisColumn)
                val tmpAscentMeters: Double?
                if (statement.isNull(ascentMetersColumn)) {
                    tmpAscentMeters = null
                } else {
                    tmpAscentMeters = statement.getDouble(ascentMetersColumn)
                }
                val tmpDescentMeters: Double?
                if (statement.isNull(descentMetersColumn)) {
                    tmpDescentMeters = null
                } else {
                    tmpDescentMeters = statement.getDouble(descentMetersColumn)
                }
                val tmpElevationSource: String
                tmpElevationSource = statement.getText(elevationSourceColumn)
                val tmpTrainingThresholdsSnapshot: String?
                if (statement.isNull(trainingThresholdsSnapshotColumn)) {
                    tmpTrainingThresholdsSnapshot = null
                } else {
                    tmpTrainingThresholdsSnapshot = statement.getText(trainingThresholdsSnapshotColumn)
                }
                val tmpAvgCyclingCadenceRpm: Int?
                if (statement.isNull(avgCyclingCadenceRpmColumn)) {
                    tmpAvgCyclingCadenceRpm = null
                } else {
                    tmpAvgCyclingCadenceRpm = statement.getLong(avgCyclingCadenceRpmColumn).toInt()
                }
                val tmpAvgPowerWatts: Int?
                if (statement.isNull(avgPowerWattsColumn)) {
                    tmpAvgPowerWatts = null
                } else {
                    tmpAvgPowerWatts = statement.getLong(avgPowerWattsColumn).toInt()
                }
                val tmpRecordName: String?
                if (statement.isNull(recordNameColumn)) {
                    tmpRecordName = null
                } else {
                    tmpRecordName = statement.getText(recordNameColumn)
                }
                val tmpManualLapsJson: String?
                if (statement.isNull(manualLapsJsonColumn)) {
                    tmpManualLapsJson = null
                } else {
                    tmpManualLapsJson = statement.getText(manualLapsJsonColumn)
                }
                val tmpVirtualPacerSummaryJson: String?
                if (statement.isNull(virtualPacerSummaryJsonColumn)) {
                    tmpVirtualPacerSummaryJson = null
                } else {
                    tmpVirtualPacerSummaryJson = statement.getText(virtualPacerSummaryJsonColumn)
                }
                val tmpShareDeviceNamesJson: String?
                if (statement.isNull(shareDeviceNamesJsonColumn)) {
                    tmpShareDeviceNamesJson = null
                } else {
                    tmpShareDeviceNamesJson = statement.getText(shareDeviceNamesJsonColumn)
                }
                val tmpUploadShareContextVersion: Int
                tmpUploadShareContextVersion = statement.getLong(uploadShareContextVersionColumn).toInt()
                val tmpAvgRowingStrokeRateSpm: Int?
                if (statement.isNull(avgRowingStrokeRateSpmColumn)) {
                    tmpAvgRowingStrokeRateSpm = null
                } else {
                    tmpAvgRowingStrokeRateSpm = statement.getLong(avgRowingStrokeRateSpmColumn).toInt()
                }
                val tmpTotalRowingStrokeCount: Int?
                if (statement.isNull(totalRowingStrokeCountColumn)) {
                    tmpTotalRowingStrokeCount = null
                } else {
                    tmpTotalRowingStrokeCount = statement.getLong(totalRowingStrokeCountColumn).toInt()
                }
                val tmpRowingDistanceKnown: Boolean?
                val tmpRowingDistanceKnownInt: Int?
                if (statement.isNull(rowingDistanceKnownColumn)) {
                    tmpRowingDistanceKnownInt = null
                } else {
                    tmpRowingDistanceKnownInt = statement.getLong(rowingDistanceKnownColumn).toInt()
                }
                // Same three-state conversion as in kind 0: NULL stays null, 0 becomes false and
                // any other integer becomes true.
                tmpRowingDistanceKnown = tmpRowingDistanceKnownInt?.let { it != 0 }
                // Built with the same positional argument order as in kind 0.
                item = RunEntity(tmpLocalId,tmpOwnerNamespace,tmpStartedAtEpochMs,tmpEndedAtEpochMs,tmpDurationSeconds,tmpDistanceMeters,tmpAvgPaceSecPerKm,tmpAvgHr,tmpMaxHr,tmpSource,tmpNote,tmpNoteRevision,tmpNoteSyncedRevision,tmpServerNoteRevision,tmpNoteSyncError,tmpFeelTagsCsv,tmpServerId,tmpSyncState,tmpLastSyncError,tmpFollowRouteId,tmpLocalFollowRouteId,tmpIndoorMode,tmpAvgInclinePct,tmpWorkoutType,tmpPhysiologicalMaxHrBpm,tmpHeartRatePolicySource,tmpSportType,tmpElapsedSeconds,tmpMovingSeconds,tmpDurationBasis,tmpAscentMeters,tmpDescentMeters,tmpElevationSource,tmpTrainingThresholdsSnapshot,tmpAvgCyclingCadenceRpm,tmpAvgPowerWatts,tmpRecordName,tmpManualLapsJson,tmpVirtualPacerSummaryJson,tmpShareDeviceNamesJson,tmpUploadShareContextVersion,tmpAvgRowingStrokeRateSpm,tmpTotalRowingStrokeCount,tmpRowingDistanceKnown,)
                // Appended in query order, so the list stays sorted by newest start first.
                result.add(item)
            }
            // Empty when the owner has no finished runs matching the sport filter. The list itself
            // is never null.
            result
        }
        else -> connection.prepare(
            """SELECT COUNT(*) AS activityCount,
        SUM(CASE WHEN distanceMeters BETWEEN 0 AND 1.7976931348623157e308
                 THEN distanceMeters ELSE NULL END) AS distanceMeters
        FROM runs WHERE ownerNamespace = ? AND sportType = ?
          AND endedAtEpochMs IS NOT NULL AND startedAtEpochMs > 0
          AND syncState != 'delete_pending'""",
        ).use { statement ->
            statement.bindText(1, ownerNamespace)
            // The totals query also needs a sport type, so a null sportType throws
            // NullPointerException here before the statement is stepped. It counts finished runs
            // of that sport whose start time is above 0 and whose syncState is not
            // 'delete_pending'. The CASE adds only distances from 0 up to the largest finite
            // double, so a negative or infinite distance is left out of the sum while its run
            // still counts. For example, distances of 3000, -5 and 2000 give a count of 3 and a
            // sum of 5000.
            statement.bindText(2, sportType!!)
            // An aggregate query without GROUP BY always yields exactly one row, even when no run
            // matches. With no matching runs, step() still returns true and activityCount is 0.
            if (!statement.step()) error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.example.relay_apk.db.SportActivityTotals>.")
            // Columns are read by position, following the SELECT list: 0 is activityCount and 1 is
            // distanceMeters. SUM returns NULL when no distance passes the CASE, so the total
            // becomes null rather than 0. For example, no matching runs give
            // SportActivityTotals(0, null).
            SportActivityTotals(statement.getLong(0), if (statement.isNull(1)) null else statement.getDouble(1))
        }
    }
}
