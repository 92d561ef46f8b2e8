/*
 * Turns one argument into one result through a single invoke method, and the integer mode fixed at
 * construction picks what that method does. Several modes format a Byte as two lowercase hex
 * digits. Two modes read the runs table over an SQLiteConnection: one counts matching rows and one
 * maps the newest matching row into a RunEntity list. Three modes run a supplied SQLiteStatement.
 * The rest unwrap a ValueHolder, call RequestCodeFactory, or narrow a coroutine context element.
 * Calls share no state besides mode, so they can come in any order, but each argument's runtime
 * type must match the cast its mode applies.
 */
package app.backup

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.listener.ConnectionAction
import app.results.RequestCodeFactory
import holder.ValueHolder
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.run.RunRecordingService
import java.util.ArrayList

/**
 * mode is read on every invoke call and never changes, so one instance always takes the same
 * branch. Each branch casts p1 without a check, so an argument of the wrong type throws
 * ClassCastException instead of returning null.
 */
class EntryStore(val mode: Int) : ConnectionAction<Any?, Any?> {
    /**
     * The return type is Any? because the branches return String, Int, Boolean, List, Set, Unit or
     * a nullable dispatcher, so the caller must know which type its mode yields and cast the
     * result back.
     */
    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                val str = p1 as String
                return "?"
            }

            1 -> {
                // Java's Formatter renders a negative Byte under %x as its unsigned value, and the
                // zero-padded width of 2 pads single digits. For example, byte 10 gives "0a" and
                // byte -1 gives "ff".
                val byte = p1 as Byte
                return String.format("%02x", byte)
            }

            2 -> {
                // Same two-digit formatting as mode 1, so byte 127 gives "7f" and byte -128 gives
                // "80".
                val byte = p1 as Byte
                return String.format("%02x", byte)
            }

            3 -> {
                val holder = p1 as ValueHolder
                return holder.value
            }

            15 -> {
                val byte = p1 as Byte
                // Masking with 255 first widens the byte to an Int in 0..255, so -1 becomes 255
                // and prints "ff", the same text that the unmasked byte branches produce.
                return String.format("%02x", byte.toInt() and 255)
            }

            11 -> {
                // Same two-digit formatting as mode 1; for example, byte -16 gives "f0".
                val byte = p1 as Byte
                return String.format("%02x", byte)
            }

            12 -> {
                val byte = p1 as Byte
                return String.format("%02x", byte)
            }

            5 -> {
                val connection = p1 as SQLiteConnection
                // Counts the runs whose ownerNamespace equals the value bound below. The value is
                // bound as a parameter rather than written into the SQL text.
                val statement = connection.prepare("SELECT COUNT(*) FROM runs WHERE ownerNamespace = ?")
                try {
                    statement.bindText(1, "legacy:unclaimed")
                    // COUNT(*) yields one row even when nothing matches, so step() normally
                    // returns true and no matches give 0. The 0 fallback covers a step that finds
                    // no row, and toInt() keeps only the low 32 bits of the Long count.
                    return if (statement.step()) statement.getLong(0).toInt() else 0
                } finally {
                    // Closing in finally releases the prepared statement even when binding or
                    // stepping throws, so the exception propagates without leaking the statement.
                    statement.close()
                }
            }

            6 -> return RequestCodeFactory.invoke()

            7 -> {
                val it = p1 as CoroutineContext.Element
                // The safe cast returns null when the helper is not a CoroutineDispatcher. A p1 of any
                // other type has already thrown on the cast above.
                return it as? CoroutineDispatcher
            }

            4 -> {
                val connection = p1 as SQLiteConnection
                // Selects rows for one ownerNamespace with the newest startedAtEpochMs first. The
                // row limit is bound as the second parameter rather than fixed in the SQL.
                val statement = connection.prepare("SELECT * FROM runs WHERE ownerNamespace = ? ORDER BY startedAtEpochMs DESC LIMIT ?")
                try {
                    statement.bindText(1, "legacy:unclaimed")
                    // A limit of 1 makes the returned list hold at most one RunEntity, the run
                    // with the latest start time. When no row matches, the list is empty rather
                    // than null.
                    statement.bindLong(2, 1L)
                    // Each column position is looked up by name once, before any row is read, so
                    // the column order of SELECT * does not matter. A column missing from the
                    // table throws here, before the loop starts.
                    val localIdIndex = getColumnIndexOrThrow(statement, "localId")
                    val ownerNamespaceIndex = getColumnIndexOrThrow(statement, "ownerNamespace")
                    val startedAtEpochMsIndex = getColumnIndexOrThrow(statement, "startedAtEpochMs")
                    val endedAtEpochMsIndex = getColumnIndexOrThrow(statement, "endedAtEpochMs")
                    val durationSecondsIndex = getColumnIndexOrThrow(statement, "durationSeconds")
                    val distanceMetersIndex = getColumnIndexOrThrow(statement, "distanceMeters")
                    val avgPaceSecPerKmIndex = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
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
                    val physiologicalMaxHrBpmIndex = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
                    val heartRatePolicySourceIndex = getColumnIndexOrThrow(statement, "heartRatePolicySource")
                    val sportTypeIndex = getColumnIndexOrThrow(statement, "sportType")
                    val elapsedSecondsIndex = getColumnIndexOrThrow(statement, "elapsedSeconds")
                    val movingSecondsIndex = getColumnIndexOrThrow(statement, "movingSeconds")
                    val durationBasisIndex = getColumnIndexOrThrow(statement, "durationBasis")
                    val ascentMetersIndex = getColumnIndexOrThrow(statement, "ascentMeters")
                    val descentMetersIndex = getColumnIndexOrThrow(statement, "descentMeters")
                    val elevationSourceIndex = getColumnIndexOrThrow(statement, "elevationSource")
                    val trainingThresholdsSnapshotIndex = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
                    val avgCyclingCadenceRpmIndex = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
                    val avgPowerWattsIndex = getColumnIndexOrThrow(statement, "avgPowerWatts")
                    val recordNameIndex = getColumnIndexOrThrow(statement, "recordName")
                    val manualLapsJsonIndex = getColumnIndexOrThrow(statement, "manualLapsJson")
                    val virtualPacerSummaryJsonIndex = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
                    val shareDeviceNamesJsonIndex = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
                    val uploadShareContextVersionIndex = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
                    val avgRowingStrokeRateSpmIndex = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
                    val totalRowingStrokeCountIndex = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
                    val rowingDistanceKnownIndex = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
                    val runs = ArrayList<RunEntity>()
                    // Each step() advances one row and returns false after the last one, which
                    // ends the loop. With the limit above, the body runs at most once.
                    while (statement.step()) {
                        val localId = statement.getLong(localIdIndex)
                        val ownerNamespace = statement.getText(ownerNamespaceIndex)
                        val startedAtEpochMs = statement.getLong(startedAtEpochMsIndex)
                        // Nullable columns are tested with isNull first because getLong and
                        // getDouble return 0 for a SQL NULL, which would be indistinguishable from
                        // a real zero. Columns read without this check have no null case in the
                        // resulting RunEntity.
                        val endedAtEpochMs = if (statement.isNull(endedAtEpochMsIndex)) null else statement.getLong(endedAtEpochMsIndex)
                        val durationSeconds = statement.getLong(durationSecondsIndex)
                        val distanceMeters = statement.getDouble(distanceMetersIndex)
                        // Values stored as 64-bit integers are narrowed with toInt(), which wraps
                        // anything outside the Int range instead of failing.
                        val avgPaceSecPerKm = if (statement.isNull(avgPaceSecPerKmIndex)) null else statement.getLong(avgPaceSecPerKmIndex).toInt()
                        val avgHr = if (statement.isNull(avgHrIndex)) null else statement.getLong(avgHrIndex).toInt()
                        val maxHr = if (statement.isNull(maxHrIndex)) null else statement.getLong(maxHrIndex).toInt()
                        val source = statement.getText(sourceIndex)
                        val note = if (statement.isNull(noteIndex)) null else statement.getText(noteIndex)
                        val noteRevision = statement.getLong(noteRevisionIndex).toInt()
                        val noteSyncedRevision = statement.getLong(noteSyncedRevisionIndex).toInt()
                        val serverNoteRevision = statement.getLong(serverNoteRevisionIndex).toInt()
                        val noteSyncError = if (statement.isNull(noteSyncErrorIndex)) null else statement.getText(noteSyncErrorIndex)
                        val feelTagsCsv = if (statement.isNull(feelTagsCsvIndex)) null else statement.getText(feelTagsCsvIndex)
                        val serverId = if (statement.isNull(serverIdIndex)) null else statement.getLong(serverIdIndex)
                        val syncState = statement.getText(syncStateIndex)
                        val lastSyncError = if (statement.isNull(lastSyncErrorIndex)) null else statement.getText(lastSyncErrorIndex)
                        val followRouteId = if (statement.isNull(followRouteIdIndex)) null else statement.getLong(followRouteIdIndex)
                        val localFollowRouteId = if (statement.isNull(localFollowRouteIdIndex)) null else statement.getText(localFollowRouteIdIndex)
                        // Any non-zero stored value maps to true, so 1 and 2 both give true and
                        // only 0 gives false.
                        val indoorMode = if (statement.getLong(indoorModeIndex).toInt() != 0) true else false
                        val avgInclinePct = if (statement.isNull(avgInclinePctIndex)) null else statement.getDouble(avgInclinePctIndex)
                        val workoutType = if (statement.isNull(workoutTypeIndex)) null else statement.getText(workoutTypeIndex)
                        val physiologicalMaxHrBpm = statement.getLong(physiologicalMaxHrBpmIndex).toInt()
                        val heartRatePolicySource = statement.getText(heartRatePolicySourceIndex)
                        val sportType = statement.getText(sportTypeIndex)
                        val elapsedSeconds = if (statement.isNull(elapsedSecondsIndex)) null else statement.getLong(elapsedSecondsIndex)
                        val movingSeconds = if (statement.isNull(movingSecondsIndex)) null else statement.getLong(movingSecondsIndex)
                        val durationBasis = statement.getText(durationBasisIndex)
                        val ascentMeters = if (statement.isNull(ascentMetersIndex)) null else statement.getDouble(ascentMetersIndex)
                        val descentMeters = if (statement.isNull(descentMetersIndex)) null else statement.getDouble(descentMetersIndex)
                        val elevationSource = statement.getText(elevationSourceIndex)
                        val trainingThresholdsSnapshot = if (statement.isNull(trainingThresholdsSnapshotIndex)) null else statement.getText(trainingThresholdsSnapshotIndex)
                        val avgCyclingCadenceRpm = if (statement.isNull(avgCyclingCadenceRpmIndex)) null else statement.getLong(avgCyclingCadenceRpmIndex).toInt()
                        val avgPowerWatts = if (statement.isNull(avgPowerWattsIndex)) null else statement.getLong(avgPowerWattsIndex).toInt()
                        val recordName = if (statement.isNull(recordNameIndex)) null else statement.getText(recordNameIndex)
                        val manualLapsJson = if (statement.isNull(manualLapsJsonIndex)) null else statement.getText(manualLapsJsonIndex)
                        val virtualPacerSummaryJson = if (statement.isNull(virtualPacerSummaryJsonIndex)) null else statement.getText(virtualPacerSummaryJsonIndex)
                        val shareDeviceNamesJson = if (statement.isNull(shareDeviceNamesJsonIndex)) null else statement.getText(shareDeviceNamesJsonIndex)
                        val uploadShareContextVersion = statement.getLong(uploadShareContextVersionIndex).toInt()
                        val avgRowingStrokeRateSpm = if (statement.isNull(avgRowingStrokeRateSpmIndex)) null else statement.getLong(avgRowingStrokeRateSpmIndex).toInt()
                        // Integer.valueOf boxes the narrowed count. The number is the same one a
                        // plain toInt() read would give, and the null case is kept for a NULL
                        // column.
                        val totalRowingStrokeCount = if (statement.isNull(totalRowingStrokeCountIndex)) null else Integer.valueOf(statement.getLong(totalRowingStrokeCountIndex).toInt())
                        val rowingDistanceKnownValue = if (statement.isNull(rowingDistanceKnownIndex)) null else Integer.valueOf(statement.getLong(rowingDistanceKnownIndex).toInt())
                        // A NULL column stays null; otherwise any non-zero value means true
                        val rowingDistanceKnown = if (rowingDistanceKnownValue != null) rowingDistanceKnownValue.toInt() != 0 else null
                        // The constructor arguments are positional, so their order must match
                        // RunEntity's parameter list. Swapping two fields of the same type would
                        // still compile and would silently store values in the wrong properties.
                        runs.add(
                            RunEntity(
                                localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs, durationSeconds, distanceMeters,
                                avgPaceSecPerKm, avgHr, maxHr, source, note,
                                noteRevision, noteSyncedRevision, serverNoteRevision, noteSyncError, feelTagsCsv,
                                serverId, syncState, lastSyncError, followRouteId, localFollowRouteId,
                                indoorMode, avgInclinePct, workoutType, physiologicalMaxHrBpm, heartRatePolicySource,
                                sportType, elapsedSeconds, movingSeconds, durationBasis, ascentMeters, descentMeters,
                                elevationSource, trainingThresholdsSnapshot, avgCyclingCadenceRpm, avgPowerWatts, recordName,
                                manualLapsJson, virtualPacerSummaryJson, shareDeviceNamesJson, uploadShareContextVersion, avgRowingStrokeRateSpm,
                                totalRowingStrokeCount, rowingDistanceKnown
                            )
                        )
                    }
                    // The list is returned from inside try, and the finally block still closes the
                    // statement before the caller receives it. Every row has already been copied
                    // into a RunEntity by then.
                    return runs
                } finally {
                    statement.close()
                }
            }

            // Room's statement lambdas: 8 the raw query's default binder (binds nothing), 9 a
            // statement executed once, 10 the invalidated table ids read from the first column.
            8 -> {
                p1 as SQLiteStatement
                return Unit
            }
            // Returns true when this step produced a row and false once the statement has
            // finished, so the caller can tell a result row from plain completion.
            9 -> return (p1 as SQLiteStatement).step()
            10 -> {
                val statement = p1 as SQLiteStatement
                // LinkedHashSet drops duplicate ids and keeps the rest in the order they were
                // first read. For example, rows holding 3, 1, 3 give the set [3, 1].
                val ids = LinkedHashSet<Int>()
                // Reads the first column until step() returns false, so an empty result gives an
                // empty set. This branch does not close the statement, so whoever passed it in
                // must close it.
                while (statement.step()) ids.add(statement.getLong(0).toInt())
                return ids
            }
            13 -> {
                // Same two-digit formatting as mode 1; for example, byte 5 gives "05".
                val byte = p1 as Byte
                return String.format("%02x", byte)
            }

            14 -> {
                val it = p1 as Boolean
                RunRecordingService.instance
                return Unit
            }

            else -> {
                // Any mode without its own branch, such as 16 or -1, arrives here. It formats a
                // Byte the same way as mode 1, and any other argument type throws on the cast.
                val byte = p1 as Byte
                return String.format("%02x", byte)
            }
        }
    }
}
