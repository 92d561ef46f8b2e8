/*
 * Runs one database operation on the runs and location_points tables: a delete, a row count, a
 * list of location points or a single run row. The operation is chosen by the integer kind that
 * the class is built with. invoke casts the raw connection to an androidx SQLiteConnection and
 * dispatches on kind to one private method. Each private method prepares its own statement, binds
 * entityId as parameter 1 and namespace as parameter 2, reads or counts the result, and closes the
 * statement in a finally block. No state is shared between calls apart from the three constructor
 * values, so one instance can be invoked more than once on different connections.
 */
package app.run.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import app.listener.ConnectionAction
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity

/**
 * Runs one of the run or location point statements, chosen by [kind], for the run
 * identified by [entityId] (a local id, server id or start time) within [namespace].
 */
class RunDbAction(
    @JvmField val kind: Int,
    @JvmField val namespace: String,
    @JvmField val entityId: Long
) : ConnectionAction<Any, Any?> {
    /**
     * Entry point for the connection action. The result type depends on kind, so callers must cast
     * it. Kinds 0, 1, 3 and every value not listed (including 8 and negatives) return an Int.
     * Kinds 2 and 4 return a List of LocationPointEntity. Kinds 5, 6 and 7 return a RunEntity or
     * null. The connection is only borrowed: statements are closed here, but the connection itself
     * is never closed.
     */
    override fun invoke(connection: Any): Any? {
        // An unchecked-type cast, so passing anything other than an androidx SQLiteConnection
        // throws ClassCastException before any SQL runs.
        val db = connection as SQLiteConnection
        // entityId is read as a different column per kind. It is runs.localId for 0, 1 and 7, and
        // location_points.runLocalId for 2, 3, 4 and the default branch. For 5 it is
        // runs.startedAtEpochMs, and for 6 it is runs.serverId.
        return when (kind) {
            // Deletes only from the runs table; the run's location points are removed separately
            // through the default branch.
            0 -> deleteRun(db)
            1 -> runCount(db)
            2 -> runPointsBySegment(db)
            3 -> runPointCount(db)
            4 -> runPoints(db)
            // Here entityId is an epoch-millisecond start time, not an id.
            5 -> runByStartedAt(db)
            // Here entityId is matched against serverId, and only finished runs qualify.
            6 -> latestEndedRunByServerId(db)
            // The default branch below catches every other kind value, so an unexpected kind
            // deletes location points rather than failing.
            7 -> loadRunByLocalId(db)
            else -> deleteRunPoints(db)
        }
    }

    /**
     * Deletes every location point of run entityId in namespace and returns how many rows were
     * removed. The result is 0 when the run has no points or belongs to another namespace.
     */
    private fun deleteRunPoints(connection: SQLiteConnection): Int {
        // Both conditions are needed. A point is deleted only when its run id and its owner
        // namespace both match, so the same runLocalId under another namespace is left alone.
        val statement = connection.prepare("DELETE FROM location_points WHERE runLocalId = ? AND ownerNamespace = ?")
        return try {
            // Bind positions are 1-based and follow the order of the ? placeholders: run id first,
            // namespace second.
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // For a DELETE, step executes the whole statement and returns false because there is
            // no result row; the return value is ignored on purpose.
            statement.step()
            // Reads the number of rows changed by the most recent write on this connection. It
            // must run after step and before any other write on the same connection. Otherwise it
            // would report that write's count instead. Example: a run with 240 stored points
            // returns 240, and a second call returns 0.
            getTotalChangedRows(connection)
        } finally {
            // Closing in finally releases the prepared statement even when binding or stepping
            // throws; the exception still propagates to the caller.
            statement.close()
        }
    }

    /**
     * Counts runs rows with localId = entityId in namespace. A result of 0 means no such run
     * exists for that namespace.
     */
    private fun runCount(connection: SQLiteConnection): Int {
        val statement = connection.prepare("SELECT COUNT(*) FROM runs WHERE localId = ? AND ownerNamespace = ?")
        return try {
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // COUNT(*) always yields exactly one row, so step is expected to return true. The 0
            // fallback only covers a step that produced no row. The 64-bit count is narrowed to
            // Int.
            if (statement.step()) statement.getLong(0).toInt() else 0
        } finally {
            statement.close()
        }
    }

    /**
     * Loads all location points of run entityId in namespace, in insertion-id order. It returns an
     * empty list when none match.
     */
    private fun runPoints(connection: SQLiteConnection): List<LocationPointEntity> {
        // SELECT * is read by column name below, so the column order in the table does not matter.
        // ORDER BY id ASC gives ascending row-id order regardless of segment or timestamp.
        val statement = connection.prepare("SELECT * FROM location_points WHERE runLocalId = ? AND ownerNamespace = ? ORDER BY id ASC")
        return try {
            // The parameters are bound before the column lookups, but the lookups use only the
            // prepared statement's result column names, not row data.
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // Each column position is resolved once by name, as a 0-based result index, and reused
            // for every row. getColumnIndexOrThrow throws if a name is missing from the result.
            // This happens before any row is read, so a schema mismatch fails even when no points
            // match.
            val idIndex = getColumnIndexOrThrow(statement, "id")
            val ownerIndex = getColumnIndexOrThrow(statement, "ownerNamespace")
            val runIndex = getColumnIndexOrThrow(statement, "runLocalId")
            val tsIndex = getColumnIndexOrThrow(statement, "tsEpochMs")
            val latIndex = getColumnIndexOrThrow(statement, "lat")
            val lngIndex = getColumnIndexOrThrow(statement, "lng")
            val altitudeIndex = getColumnIndexOrThrow(statement, "altitude")
            val speedIndex = getColumnIndexOrThrow(statement, "speed")
            val accuracyIndex = getColumnIndexOrThrow(statement, "accuracy")
            val hrIndex = getColumnIndexOrThrow(statement, "hr")
            // The local named segmentIndex holds a column position, not the segment number itself.
            // The segment value is read from that position per row.
            val segmentIndex = getColumnIndexOrThrow(statement, "segmentIndex")
            val locationSourceIndex = getColumnIndexOrThrow(statement, "locationSource")
            val validityIndex = getColumnIndexOrThrow(statement, "validity")
            val altitudeSourceIndex = getColumnIndexOrThrow(statement, "altitudeSource")
            // buildList returns a read-only list. It stays empty when the first step returns
            // false.
            buildList {
                // Each step advances to the next matching row and returns false after the last
                // one, which ends the loop.
                while (statement.step()) {
                    // Nullable columns are checked with isNull first, because SQLite reads a NULL
                    // integer or real as 0. Without the check, a missing altitude or heart rate
                    // would become 0 instead of null. Accuracy is read as a double and narrowed to
                    // Float, and hr and segmentIndex are narrowed from Long to Int. Columns read
                    // without a null check are taken as they are stored.
                    add(
                        LocationPointEntity(
                            id = statement.getLong(idIndex),
                            ownerNamespace = statement.getText(ownerIndex),
                            runLocalId = statement.getLong(runIndex),
                            tsEpochMs = statement.getLong(tsIndex),
                            lat = statement.getDouble(latIndex),
                            lng = statement.getDouble(lngIndex),
                            altitude = if (statement.isNull(altitudeIndex)) null else statement.getDouble(altitudeIndex),
                            speed = if (statement.isNull(speedIndex)) null else statement.getDouble(speedIndex),
                            accuracy = if (statement.isNull(accuracyIndex)) null else statement.getDouble(accuracyIndex).toFloat(),
                            hr = if (statement.isNull(hrIndex)) null else statement.getLong(hrIndex).toInt(),
                            segmentIndex = statement.getLong(segmentIndex).toInt(),
                            locationSource = statement.getText(locationSourceIndex),
                            validity = statement.getText(validityIndex),
                            altitudeSource = statement.getText(altitudeSourceIndex)
                        )
                    )
                }
            }
        } finally {
            // The statement is closed whether the loop finished or a column read threw. The list
            // already built is returned only on success.
            statement.close()
        }
    }

    /**
     * Counts location points of run entityId in namespace without loading them. It returns 0 when
     * the run has no points.
     */
    private fun runPointCount(connection: SQLiteConnection): Int {
        val statement = connection.prepare("SELECT COUNT(*) FROM location_points WHERE runLocalId = ? AND ownerNamespace = ?")
        return try {
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // As with the run count, COUNT(*) returns one row, and the Long result is narrowed to
            // Int.
            if (statement.step()) statement.getLong(0).toInt() else 0
        } finally {
            statement.close()
        }
    }

    /**
     * Loads the same points as runPoints but ordered for segment-by-segment traversal. Example:
     * points (id 1, segment 1, ts 100), (id 2, segment 0, ts 200) and (id 3, segment 0, ts 150)
     * come back as 3, 2, 1. runPoints would return them as 1, 2, 3.
     */
    private fun runPointsBySegment(connection: SQLiteConnection): List<LocationPointEntity> {
        // The sort keys apply in order. Segment groups points, the timestamp orders them inside a
        // segment, and id breaks ties between points with equal timestamps, so the order is
        // stable.
        val statement = connection.prepare(
            "SELECT * FROM location_points WHERE runLocalId = ? AND ownerNamespace = ? " +
                "ORDER BY segmentIndex ASC, tsEpochMs ASC, id ASC"
        )
        return try {
            // Same binding order as the other queries: run id, then namespace.
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // Column positions are resolved by name once before stepping, and any missing column
            // throws here.
            val idIndex = getColumnIndexOrThrow(statement, "id")
            val ownerIndex = getColumnIndexOrThrow(statement, "ownerNamespace")
            val runIndex = getColumnIndexOrThrow(statement, "runLocalId")
            val tsIndex = getColumnIndexOrThrow(statement, "tsEpochMs")
            val latIndex = getColumnIndexOrThrow(statement, "lat")
            val lngIndex = getColumnIndexOrThrow(statement, "lng")
            val altitudeIndex = getColumnIndexOrThrow(statement, "altitude")
            val speedIndex = getColumnIndexOrThrow(statement, "speed")
            val accuracyIndex = getColumnIndexOrThrow(statement, "accuracy")
            val hrIndex = getColumnIndexOrThrow(statement, "hr")
            val segmentIndex = getColumnIndexOrThrow(statement, "segmentIndex")
            val locationSourceIndex = getColumnIndexOrThrow(statement, "locationSource")
            val validityIndex = getColumnIndexOrThrow(statement, "validity")
            val altitudeSourceIndex = getColumnIndexOrThrow(statement, "altitudeSource")
            // Row mapping is identical to runPoints, including the isNull guards and the
            // Long-to-Int and Double-to-Float narrowing. A change to one mapping usually needs the
            // same change in the other.
            buildList {
                while (statement.step()) {
                    add(
                        LocationPointEntity(
                            id = statement.getLong(idIndex),
                            ownerNamespace = statement.getText(ownerIndex),
                            runLocalId = statement.getLong(runIndex),
                            tsEpochMs = statement.getLong(tsIndex),
                            lat = statement.getDouble(latIndex),
                            lng = statement.getDouble(lngIndex),
                            altitude = if (statement.isNull(altitudeIndex)) null else statement.getDouble(altitudeIndex),
                            speed = if (statement.isNull(speedIndex)) null else statement.getDouble(speedIndex),
                            accuracy = if (statement.isNull(accuracyIndex)) null else statement.getDouble(accuracyIndex).toFloat(),
                            hr = if (statement.isNull(hrIndex)) null else statement.getLong(hrIndex).toInt(),
                            segmentIndex = statement.getLong(segmentIndex).toInt(),
                            locationSource = statement.getText(locationSourceIndex),
                            validity = statement.getText(validityIndex),
                            altitudeSource = statement.getText(altitudeSourceIndex)
                        )
                    )
                }
            }
        } finally {
            // Released in finally, as in every query method here.
            statement.close()
        }
    }

    /**
     * Finds a run in namespace whose startedAtEpochMs equals entityId. It returns null when none
     * matches.
     */
    private fun runByStartedAt(connection: SQLiteConnection): RunEntity? {
        // Start times need not be unique. When several runs share the same start time, ORDER BY
        // localId DESC LIMIT 1 picks the one with the highest localId. Example: runs 4 and 9 both
        // started at the same millisecond, so run 9 is returned.
        val statement = connection.prepare(
            "SELECT * FROM runs WHERE startedAtEpochMs = ? AND ownerNamespace = ? ORDER BY localId DESC LIMIT 1"
        )
        return try {
            // entityId is bound as the start time in milliseconds here, not as a local id.
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // All column positions are resolved before step. A missing runs column throws even
            // when no run matches the start time.
            val localIdIndex = getColumnIndexOrThrow(statement, "localId")
            val ownerIndex = getColumnIndexOrThrow(statement, "ownerNamespace")
            val startedIndex = getColumnIndexOrThrow(statement, "startedAtEpochMs")
            val endedIndex = getColumnIndexOrThrow(statement, "endedAtEpochMs")
            val durationIndex = getColumnIndexOrThrow(statement, "durationSeconds")
            val distanceIndex = getColumnIndexOrThrow(statement, "distanceMeters")
            val avgPaceIndex = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
            val avgHrIndex = getColumnIndexOrThrow(statement, "avgHr")
            val maxHrIndex = getColumnIndexOrThrow(statement, "maxHr")
            val sourceIndex = getColumnIndexOrThrow(statement, "source")
            val noteIndex = getColumnIndexOrThrow(statement, "note")
            val noteRevisionIndex = getColumnIndexOrThrow(statement, "noteRevision")
            val noteSyncedRevisionIndex = getColumnIndexOrThrow(statement, "noteSyncedRevision")
            val serverNoteRevisionIndex = getColumnIndexOrThrow(statement, "serverNoteRevision")
            val noteSyncErrorIndex = getColumnIndexOrThrow(statement, "noteSyncError")
            val feelTagsCsvIndex = getColumnIndexOrThrow(statement, "feelTagsCsv")
            val serverIdIndex = getColumnIndexOrThrow(statement, "serverId")
            val syncStateIndex = getColumnIndexOrThrow(statement, "syncState")
            val lastSyncErrorIndex = getColumnIndexOrThrow(statement, "lastSyncError")
            val followRouteIdIndex = getColumnIndexOrThrow(statement, "followRouteId")
            val localFollowRouteIdIndex = getColumnIndexOrThrow(statement, "localFollowRouteId")
            val indoorModeIndex = getColumnIndexOrThrow(statement, "indoorMode")
            val avgInclinePctIndex = getColumnIndexOrThrow(statement, "avgInclinePct")
            val workoutTypeIndex = getColumnIndexOrThrow(statement, "workoutType")
            // physiologicalMaxHrBpm, heartRatePolicySource, sportType, durationBasis and
            // elevationSource are read without an isNull guard, unlike most optional columns.
            val physiologicalMaxHrIndex = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
            val heartRatePolicySourceIndex = getColumnIndexOrThrow(statement, "heartRatePolicySource")
            val sportTypeIndex = getColumnIndexOrThrow(statement, "sportType")
            val elapsedIndex = getColumnIndexOrThrow(statement, "elapsedSeconds")
            val movingIndex = getColumnIndexOrThrow(statement, "movingSeconds")
            val basisIndex = getColumnIndexOrThrow(statement, "durationBasis")
            val ascentIndex = getColumnIndexOrThrow(statement, "ascentMeters")
            val descentIndex = getColumnIndexOrThrow(statement, "descentMeters")
            val elevationSourceIndex = getColumnIndexOrThrow(statement, "elevationSource")
            val thresholdsIndex = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
            val avgCadenceIndex = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
            // The following three index variables map to rowing columns. avgCadenceRpmIndex is the
            // position of avgRowingStrokeRateSpm, not of the cycling cadence column resolved just
            // above.
            val avgPowerIndex = getColumnIndexOrThrow(statement, "avgPowerWatts")
            val recordNameIndex = getColumnIndexOrThrow(statement, "recordName")
            val manualLapsIndex = getColumnIndexOrThrow(statement, "manualLapsJson")
            val pacerIndex = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
            val deviceNamesIndex = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
            val shareContextIndex = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
            // Kept separate from avgCadenceIndex, which points at avgCyclingCadenceRpm.
            val avgCadenceRpmIndex = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
            val totalStrokesIndex = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
            val distanceKnownIndex = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
            // Only one step is taken, so at most one row is mapped, and no row gives null. Integer
            // flags become booleans by testing for non-zero. For example, indoorMode 0 gives false
            // and 1 or 2 gives true. rowingDistanceKnown is three-valued: NULL gives null, 0 gives
            // false, any other value gives true.
            if (statement.step()) RunEntity(
                localId = statement.getLong(localIdIndex),
                ownerNamespace = statement.getText(ownerIndex),
                startedAtEpochMs = statement.getLong(startedIndex),
                endedAtEpochMs = if (statement.isNull(endedIndex)) null else statement.getLong(endedIndex),
                durationSeconds = statement.getLong(durationIndex),
                distanceMeters = statement.getDouble(distanceIndex),
                avgPaceSecPerKm = if (statement.isNull(avgPaceIndex)) null else statement.getLong(avgPaceIndex).toInt(),
                avgHr = if (statement.isNull(avgHrIndex)) null else statement.getLong(avgHrIndex).toInt(),
                maxHr = if (statement.isNull(maxHrIndex)) null else statement.getLong(maxHrIndex).toInt(),
                source = statement.getText(sourceIndex),
                note = if (statement.isNull(noteIndex)) null else statement.getText(noteIndex),
                noteRevision = statement.getLong(noteRevisionIndex).toInt(),
                noteSyncedRevision = statement.getLong(noteSyncedRevisionIndex).toInt(),
                serverNoteRevision = statement.getLong(serverNoteRevisionIndex).toInt(),
                noteSyncError = if (statement.isNull(noteSyncErrorIndex)) null else statement.getText(noteSyncErrorIndex),
                feelTagsCsv = if (statement.isNull(feelTagsCsvIndex)) null else statement.getText(feelTagsCsvIndex),
                serverId = if (statement.isNull(serverIdIndex)) null else statement.getLong(serverIdIndex),
                syncState = statement.getText(syncStateIndex),
                lastSyncError = if (statement.isNull(lastSyncErrorIndex)) null else statement.getText(lastSyncErrorIndex),
                followRouteId = if (statement.isNull(followRouteIdIndex)) null else statement.getLong(followRouteIdIndex),
                localFollowRouteId = if (statement.isNull(localFollowRouteIdIndex)) null else statement.getText(localFollowRouteIdIndex),
                indoorMode = statement.getLong(indoorModeIndex).toInt() != 0,
                avgInclinePct = if (statement.isNull(avgInclinePctIndex)) null else statement.getDouble(avgInclinePctIndex),
                workoutType = if (statement.isNull(workoutTypeIndex)) null else statement.getText(workoutTypeIndex),
                physiologicalMaxHrBpm = statement.getLong(physiologicalMaxHrIndex).toInt(),
                heartRatePolicySource = statement.getText(heartRatePolicySourceIndex),
                sportType = statement.getText(sportTypeIndex),
                elapsedSeconds = if (statement.isNull(elapsedIndex)) null else statement.getLong(elapsedIndex),
                movingSeconds = if (statement.isNull(movingIndex)) null else statement.getLong(movingIndex),
                durationBasis = statement.getText(basisIndex),
                ascentMeters = if (statement.isNull(ascentIndex)) null else statement.getDouble(ascentIndex),
                descentMeters = if (statement.isNull(descentIndex)) null else statement.getDouble(descentIndex),
                elevationSource = statement.getText(elevationSourceIndex),
                trainingThresholdsSnapshot = if (statement.isNull(thresholdsIndex)) null else statement.getText(thresholdsIndex),
                avgCyclingCadenceRpm = if (statement.isNull(avgCadenceIndex)) null else statement.getLong(avgCadenceIndex).toInt(),
                avgPowerWatts = if (statement.isNull(avgPowerIndex)) null else statement.getLong(avgPowerIndex).toInt(),
                recordName = if (statement.isNull(recordNameIndex)) null else statement.getText(recordNameIndex),
                manualLapsJson = if (statement.isNull(manualLapsIndex)) null else statement.getText(manualLapsIndex),
                virtualPacerSummaryJson = if (statement.isNull(pacerIndex)) null else statement.getText(pacerIndex),
                shareDeviceNamesJson = if (statement.isNull(deviceNamesIndex)) null else statement.getText(deviceNamesIndex),
                uploadShareContextVersion = statement.getLong(shareContextIndex).toInt(),
                avgRowingStrokeRateSpm = if (statement.isNull(avgCadenceRpmIndex)) null else statement.getLong(avgCadenceRpmIndex).toInt(),
                totalRowingStrokeCount = if (statement.isNull(totalStrokesIndex)) null else statement.getLong(totalStrokesIndex).toInt(),
                rowingDistanceKnown = if (statement.isNull(distanceKnownIndex)) null else statement.getLong(distanceKnownIndex).toInt() != 0
            ) else null
        } finally {
            // The statement is closed even when mapping a column throws.
            statement.close()
        }
    }

    /**
     * Deletes the runs row with localId entityId in namespace and returns the changed-row count. A
     * result of 0 means nothing matched. The location_points rows of that run are not touched by
     * this statement.
     */
    private fun deleteRun(connection: SQLiteConnection): Int {
        // The namespace filter keeps a local id from another namespace from being deleted.
        val statement = connection.prepare("DELETE FROM runs WHERE localId = ? AND ownerNamespace = ?")
        return try {
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // step runs the DELETE; it returns false because a delete produces no rows.
            statement.step()
            // Must follow step on the same connection so the count belongs to this DELETE.
            getTotalChangedRows(connection)
        } finally {
            // Closed in finally, whether the delete succeeded or threw.
            statement.close()
        }
    }

    /**
     * Finds the most recent finished run for server id entityId in namespace. It returns null when
     * no finished run has that server id.
     */
    private fun latestEndedRunByServerId(connection: SQLiteConnection): RunEntity? {
        // Runs still in progress, with endedAtEpochMs NULL, are skipped. Among several finished
        // rows with the same serverId, the highest localId wins. Example: localIds 3 (ended) and 7
        // (not ended) share a serverId, and 3 is returned.
        val statement = connection.prepare(
            "SELECT * FROM runs WHERE serverId = ? AND ownerNamespace = ? AND endedAtEpochMs IS NOT NULL ORDER BY localId DESC LIMIT 1"
        )
        return try {
            // entityId is compared with serverId here, not with the local id.
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // Positions are looked up by name before the row is read, using the same lookups as
            // runByStartedAt.
            val localIdIndex = getColumnIndexOrThrow(statement, "localId")
            val ownerIndex = getColumnIndexOrThrow(statement, "ownerNamespace")
            val startedIndex = getColumnIndexOrThrow(statement, "startedAtEpochMs")
            val endedIndex = getColumnIndexOrThrow(statement, "endedAtEpochMs")
            val durationIndex = getColumnIndexOrThrow(statement, "durationSeconds")
            val distanceIndex = getColumnIndexOrThrow(statement, "distanceMeters")
            val avgPaceIndex = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
            val avgHrIndex = getColumnIndexOrThrow(statement, "avgHr")
            val maxHrIndex = getColumnIndexOrThrow(statement, "maxHr")
            val sourceIndex = getColumnIndexOrThrow(statement, "source")
            val noteIndex = getColumnIndexOrThrow(statement, "note")
            val noteRevisionIndex = getColumnIndexOrThrow(statement, "noteRevision")
            val noteSyncedRevisionIndex = getColumnIndexOrThrow(statement, "noteSyncedRevision")
            val serverNoteRevisionIndex = getColumnIndexOrThrow(statement, "serverNoteRevision")
            val noteSyncErrorIndex = getColumnIndexOrThrow(statement, "noteSyncError")
            val feelTagsCsvIndex = getColumnIndexOrThrow(statement, "feelTagsCsv")
            val serverIdIndex = getColumnIndexOrThrow(statement, "serverId")
            val syncStateIndex = getColumnIndexOrThrow(statement, "syncState")
            val lastSyncErrorIndex = getColumnIndexOrThrow(statement, "lastSyncError")
            val followRouteIdIndex = getColumnIndexOrThrow(statement, "followRouteId")
            val localFollowRouteIdIndex = getColumnIndexOrThrow(statement, "localFollowRouteId")
            val indoorModeIndex = getColumnIndexOrThrow(statement, "indoorMode")
            val avgInclinePctIndex = getColumnIndexOrThrow(statement, "avgInclinePct")
            val workoutTypeIndex = getColumnIndexOrThrow(statement, "workoutType")
            val physiologicalMaxHrIndex = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
            val heartRatePolicySourceIndex = getColumnIndexOrThrow(statement, "heartRatePolicySource")
            val sportTypeIndex = getColumnIndexOrThrow(statement, "sportType")
            val elapsedIndex = getColumnIndexOrThrow(statement, "elapsedSeconds")
            val movingIndex = getColumnIndexOrThrow(statement, "movingSeconds")
            val basisIndex = getColumnIndexOrThrow(statement, "durationBasis")
            val ascentIndex = getColumnIndexOrThrow(statement, "ascentMeters")
            val descentIndex = getColumnIndexOrThrow(statement, "descentMeters")
            val elevationSourceIndex = getColumnIndexOrThrow(statement, "elevationSource")
            val thresholdsIndex = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
            val avgCadenceIndex = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
            val avgPowerIndex = getColumnIndexOrThrow(statement, "avgPowerWatts")
            val recordNameIndex = getColumnIndexOrThrow(statement, "recordName")
            val manualLapsIndex = getColumnIndexOrThrow(statement, "manualLapsJson")
            val pacerIndex = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
            val deviceNamesIndex = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
            val shareContextIndex = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
            // avgCadenceRpmIndex again holds the position of avgRowingStrokeRateSpm.
            val avgCadenceRpmIndex = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
            val totalStrokesIndex = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
            val distanceKnownIndex = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
            // The mapping matches runByStartedAt field for field. Because of the query filter,
            // endedAtEpochMs is never null on a returned row, yet it is still read through the
            // isNull guard.
            if (statement.step()) RunEntity(
                localId = statement.getLong(localIdIndex),
                ownerNamespace = statement.getText(ownerIndex),
                startedAtEpochMs = statement.getLong(startedIndex),
                endedAtEpochMs = if (statement.isNull(endedIndex)) null else statement.getLong(endedIndex),
                durationSeconds = statement.getLong(durationIndex),
                distanceMeters = statement.getDouble(distanceIndex),
                avgPaceSecPerKm = if (statement.isNull(avgPaceIndex)) null else statement.getLong(avgPaceIndex).toInt(),
                avgHr = if (statement.isNull(avgHrIndex)) null else statement.getLong(avgHrIndex).toInt(),
                maxHr = if (statement.isNull(maxHrIndex)) null else statement.getLong(maxHrIndex).toInt(),
                source = statement.getText(sourceIndex),
                note = if (statement.isNull(noteIndex)) null else statement.getText(noteIndex),
                noteRevision = statement.getLong(noteRevisionIndex).toInt(),
                noteSyncedRevision = statement.getLong(noteSyncedRevisionIndex).toInt(),
                serverNoteRevision = statement.getLong(serverNoteRevisionIndex).toInt(),
                noteSyncError = if (statement.isNull(noteSyncErrorIndex)) null else statement.getText(noteSyncErrorIndex),
                feelTagsCsv = if (statement.isNull(feelTagsCsvIndex)) null else statement.getText(feelTagsCsvIndex),
                serverId = if (statement.isNull(serverIdIndex)) null else statement.getLong(serverIdIndex),
                syncState = statement.getText(syncStateIndex),
                lastSyncError = if (statement.isNull(lastSyncErrorIndex)) null else statement.getText(lastSyncErrorIndex),
                followRouteId = if (statement.isNull(followRouteIdIndex)) null else statement.getLong(followRouteIdIndex),
                localFollowRouteId = if (statement.isNull(localFollowRouteIdIndex)) null else statement.getText(localFollowRouteIdIndex),
                indoorMode = statement.getLong(indoorModeIndex).toInt() != 0,
                avgInclinePct = if (statement.isNull(avgInclinePctIndex)) null else statement.getDouble(avgInclinePctIndex),
                workoutType = if (statement.isNull(workoutTypeIndex)) null else statement.getText(workoutTypeIndex),
                physiologicalMaxHrBpm = statement.getLong(physiologicalMaxHrIndex).toInt(),
                heartRatePolicySource = statement.getText(heartRatePolicySourceIndex),
                sportType = statement.getText(sportTypeIndex),
                elapsedSeconds = if (statement.isNull(elapsedIndex)) null else statement.getLong(elapsedIndex),
                movingSeconds = if (statement.isNull(movingIndex)) null else statement.getLong(movingIndex),
                durationBasis = statement.getText(basisIndex),
                ascentMeters = if (statement.isNull(ascentIndex)) null else statement.getDouble(ascentIndex),
                descentMeters = if (statement.isNull(descentIndex)) null else statement.getDouble(descentIndex),
                elevationSource = statement.getText(elevationSourceIndex),
                trainingThresholdsSnapshot = if (statement.isNull(thresholdsIndex)) null else statement.getText(thresholdsIndex),
                avgCyclingCadenceRpm = if (statement.isNull(avgCadenceIndex)) null else statement.getLong(avgCadenceIndex).toInt(),
                avgPowerWatts = if (statement.isNull(avgPowerIndex)) null else statement.getLong(avgPowerIndex).toInt(),
                recordName = if (statement.isNull(recordNameIndex)) null else statement.getText(recordNameIndex),
                manualLapsJson = if (statement.isNull(manualLapsIndex)) null else statement.getText(manualLapsIndex),
                virtualPacerSummaryJson = if (statement.isNull(pacerIndex)) null else statement.getText(pacerIndex),
                shareDeviceNamesJson = if (statement.isNull(deviceNamesIndex)) null else statement.getText(deviceNamesIndex),
                uploadShareContextVersion = statement.getLong(shareContextIndex).toInt(),
                avgRowingStrokeRateSpm = if (statement.isNull(avgCadenceRpmIndex)) null else statement.getLong(avgCadenceRpmIndex).toInt(),
                totalRowingStrokeCount = if (statement.isNull(totalStrokesIndex)) null else statement.getLong(totalStrokesIndex).toInt(),
                rowingDistanceKnown = if (statement.isNull(distanceKnownIndex)) null else statement.getLong(distanceKnownIndex).toInt() != 0
            ) else null
        } finally {
            // Closed in finally like the other lookups.
            statement.close()
        }
    }

    /**
     * Loads the run with localId entityId in namespace, or returns null when no such row exists in
     * that namespace.
     */
    private fun loadRunByLocalId(connection: SQLiteConnection): RunEntity? {
        // There is no ORDER BY or LIMIT. Only one step is taken below, so if more than one row
        // matched, only the first one the database returns would be mapped.
        val statement = connection.prepare(
            "SELECT * FROM runs WHERE localId = ? AND ownerNamespace = ?"
        )
        return try {
            // Binding order is localId first, then namespace, matching the placeholders.
            statement.bindLong(1, entityId)
            statement.bindText(2, namespace)
            // Column positions are resolved once by name before reading. A schema without one of
            // these columns throws here.
            val localIdIndex = getColumnIndexOrThrow(statement, "localId")
            val ownerIndex = getColumnIndexOrThrow(statement, "ownerNamespace")
            val startedIndex = getColumnIndexOrThrow(statement, "startedAtEpochMs")
            val endedIndex = getColumnIndexOrThrow(statement, "endedAtEpochMs")
            val durationIndex = getColumnIndexOrThrow(statement, "durationSeconds")
            val distanceIndex = getColumnIndexOrThrow(statement, "distanceMeters")
            val avgPaceIndex = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
            val avgHrIndex = getColumnIndexOrThrow(statement, "avgHr")
            val maxHrIndex = getColumnIndexOrThrow(statement, "maxHr")
            val sourceIndex = getColumnIndexOrThrow(statement, "source")
            val noteIndex = getColumnIndexOrThrow(statement, "note")
            val noteRevisionIndex = getColumnIndexOrThrow(statement, "noteRevision")
            val noteSyncedRevisionIndex = getColumnIndexOrThrow(statement, "noteSyncedRevision")
            val serverNoteRevisionIndex = getColumnIndexOrThrow(statement, "serverNoteRevision")
            val noteSyncErrorIndex = getColumnIndexOrThrow(statement, "noteSyncError")
            val feelTagsCsvIndex = getColumnIndexOrThrow(statement, "feelTagsCsv")
            val serverIdIndex = getColumnIndexOrThrow(statement, "serverId")
            val syncStateIndex = getColumnIndexOrThrow(statement, "syncState")
            val lastSyncErrorIndex = getColumnIndexOrThrow(statement, "lastSyncError")
            val followRouteIdIndex = getColumnIndexOrThrow(statement, "followRouteId")
            val localFollowRouteIdIndex = getColumnIndexOrThrow(statement, "localFollowRouteId")
            val indoorModeIndex = getColumnIndexOrThrow(statement, "indoorMode")
            val avgInclinePctIndex = getColumnIndexOrThrow(statement, "avgInclinePct")
            val workoutTypeIndex = getColumnIndexOrThrow(statement, "workoutType")
            val physiologicalMaxHrIndex = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
            val heartRatePolicySourceIndex = getColumnIndexOrThrow(statement, "heartRatePolicySource")
            val sportTypeIndex = getColumnIndexOrThrow(statement, "sportType")
            val elapsedIndex = getColumnIndexOrThrow(statement, "elapsedSeconds")
            val movingIndex = getColumnIndexOrThrow(statement, "movingSeconds")
            val basisIndex = getColumnIndexOrThrow(statement, "durationBasis")
            val ascentIndex = getColumnIndexOrThrow(statement, "ascentMeters")
            val descentIndex = getColumnIndexOrThrow(statement, "descentMeters")
            val elevationSourceIndex = getColumnIndexOrThrow(statement, "elevationSource")
            val thresholdsIndex = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
            val avgCadenceIndex = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
            val avgPowerIndex = getColumnIndexOrThrow(statement, "avgPowerWatts")
            val recordNameIndex = getColumnIndexOrThrow(statement, "recordName")
            val manualLapsIndex = getColumnIndexOrThrow(statement, "manualLapsJson")
            val pacerIndex = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
            val deviceNamesIndex = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
            val shareContextIndex = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
            // avgCadenceRpmIndex holds the position of avgRowingStrokeRateSpm, as in the other run
            // lookups.
            val avgCadenceRpmIndex = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
            val totalStrokesIndex = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
            val distanceKnownIndex = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
            // A single step maps at most one row. Nullable columns keep NULL as null, and integer
            // flags become booleans by testing for non-zero. For example, rowingDistanceKnown
            // stored as 1 gives true, and NULL gives null.
            if (statement.step()) RunEntity(
                localId = statement.getLong(localIdIndex),
                ownerNamespace = statement.getText(ownerIndex),
                startedAtEpochMs = statement.getLong(startedIndex),
                endedAtEpochMs = if (statement.isNull(endedIndex)) null else statement.getLong(endedIndex),
                durationSeconds = statement.getLong(durationIndex),
                distanceMeters = statement.getDouble(distanceIndex),
                avgPaceSecPerKm = if (statement.isNull(avgPaceIndex)) null else statement.getLong(avgPaceIndex).toInt(),
                avgHr = if (statement.isNull(avgHrIndex)) null else statement.getLong(avgHrIndex).toInt(),
                maxHr = if (statement.isNull(maxHrIndex)) null else statement.getLong(maxHrIndex).toInt(),
                source = statement.getText(sourceIndex),
                note = if (statement.isNull(noteIndex)) null else statement.getText(noteIndex),
                noteRevision = statement.getLong(noteRevisionIndex).toInt(),
                noteSyncedRevision = statement.getLong(noteSyncedRevisionIndex).toInt(),
                serverNoteRevision = statement.getLong(serverNoteRevisionIndex).toInt(),
                noteSyncError = if (statement.isNull(noteSyncErrorIndex)) null else statement.getText(noteSyncErrorIndex),
                feelTagsCsv = if (statement.isNull(feelTagsCsvIndex)) null else statement.getText(feelTagsCsvIndex),
                serverId = if (statement.isNull(serverIdIndex)) null else statement.getLong(serverIdIndex),
                syncState = statement.getText(syncStateIndex),
                lastSyncError = if (statement.isNull(lastSyncErrorIndex)) null else statement.getText(lastSyncErrorIndex),
                followRouteId = if (statement.isNull(followRouteIdIndex)) null else statement.getLong(followRouteIdIndex),
                localFollowRouteId = if (statement.isNull(localFollowRouteIdIndex)) null else statement.getText(localFollowRouteIdIndex),
                indoorMode = statement.getLong(indoorModeIndex).toInt() != 0,
                avgInclinePct = if (statement.isNull(avgInclinePctIndex)) null else statement.getDouble(avgInclinePctIndex),
                workoutType = if (statement.isNull(workoutTypeIndex)) null else statement.getText(workoutTypeIndex),
                physiologicalMaxHrBpm = statement.getLong(physiologicalMaxHrIndex).toInt(),
                heartRatePolicySource = statement.getText(heartRatePolicySourceIndex),
                sportType = statement.getText(sportTypeIndex),
                elapsedSeconds = if (statement.isNull(elapsedIndex)) null else statement.getLong(elapsedIndex),
                movingSeconds = if (statement.isNull(movingIndex)) null else statement.getLong(movingIndex),
                durationBasis = statement.getText(basisIndex),
                ascentMeters = if (statement.isNull(ascentIndex)) null else statement.getDouble(ascentIndex),
                descentMeters = if (statement.isNull(descentIndex)) null else statement.getDouble(descentIndex),
                elevationSource = statement.getText(elevationSourceIndex),
                trainingThresholdsSnapshot = if (statement.isNull(thresholdsIndex)) null else statement.getText(thresholdsIndex),
                avgCyclingCadenceRpm = if (statement.isNull(avgCadenceIndex)) null else statement.getLong(avgCadenceIndex).toInt(),
                avgPowerWatts = if (statement.isNull(avgPowerIndex)) null else statement.getLong(avgPowerIndex).toInt(),
                recordName = if (statement.isNull(recordNameIndex)) null else statement.getText(recordNameIndex),
                manualLapsJson = if (statement.isNull(manualLapsIndex)) null else statement.getText(manualLapsIndex),
                virtualPacerSummaryJson = if (statement.isNull(pacerIndex)) null else statement.getText(pacerIndex),
                shareDeviceNamesJson = if (statement.isNull(deviceNamesIndex)) null else statement.getText(deviceNamesIndex),
                uploadShareContextVersion = statement.getLong(shareContextIndex).toInt(),
                avgRowingStrokeRateSpm = if (statement.isNull(avgCadenceRpmIndex)) null else statement.getLong(avgCadenceRpmIndex).toInt(),
                totalRowingStrokeCount = if (statement.isNull(totalStrokesIndex)) null else statement.getLong(totalStrokesIndex).toInt(),
                rowingDistanceKnown = if (statement.isNull(distanceKnownIndex)) null else statement.getLong(distanceKnownIndex).toInt() != 0
            ) else null
        } finally {
            // The statement is released here; the connection stays open for the caller.
            statement.close()
        }
    }

}
