/*
 * Reads, counts and deletes rows of the runs and location_points tables for one owner namespace,
 * and also performs two actions that are not queries, with the integer kind passed to the
 * constructor choosing which. invoke is the single entry point: it switches on kind, casts its
 * untyped argument to what that branch needs, runs the branch and returns its result boxed as
 * Any?. The argument is an androidx SQLiteConnection for kinds 0 to 6, a String for kind 7 and a
 * SupportSQLiteDatabase for every other value. The four private query methods share one pattern:
 * prepare the SQL, bind ownerNamespace as parameter 1, resolve each column index once, step
 * through rows building RunEntity objects by position, and close the statement in finally.
 * ownerNamespace is the only shared state and is only read; depending on kind it serves as a bound
 * filter value, a text prefix or a whole SQL statement.
 */
package app.run.dao

import app.journey.TextJoiner
import app.listener.ConnectionAction
import androidx.sqlite.db.SupportSQLiteDatabase as SupportDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.example.relay_apk.db.RunEntity
import runMode.isBlankString

/**
 * Connection callbacks for the run queries; [kind] selects which query runs in [invoke].
 */
class RunQueries(
    val ownerNamespace: String,
    val kind: Int,
) : ConnectionAction<Any?, Any?> {

    /**
     * Returns the finished runs of ownerNamespace whose syncState is anything other than 'synced',
     * 'server_deleted' or 'delete_pending', newest start first. Only invoke with kind 0 reaches
     * it. An empty table or no matching row yields an empty list, never null.
     */
    private fun processRunQueriesList(
        raw: SQLiteConnection,
    ): List<RunEntity> {
        // prepare compiles the SQL on this connection, and the single ? is its only parameter.
        // Because the WHERE clause requires endedAtEpochMs to be set, a run with a NULL end never
        // appears here; kind 2 selects those instead. NOT IN also drops rows whose syncState is
        // NULL, because comparing NULL yields NULL rather than true.
        val statement = raw.prepare(
            "SELECT * FROM runs WHERE ownerNamespace = ? AND syncState NOT IN ('synced', 'server_deleted', 'delete_pending') AND endedAtEpochMs IS NOT NULL ORDER BY startedAtEpochMs DESC",
        )
        // The try wraps everything after prepare, so the finally closes the statement whether the
        // method returns normally or an exception from binding, index lookup or stepping
        // propagates to the caller.
        return try {
            // Parameter indexes are 1-based, so 1 is the first and only ?. Binding must come
            // before the first step; an unbound parameter is NULL, and ownerNamespace = NULL
            // matches no row.
            statement.bindText(1, ownerNamespace)
            // run scopes the index variables and the list, so that its last expression, the list,
            // becomes the value of the try.
            run {
                // Each of the 44 column indexes is resolved by name once, before any row is read,
                // and reused for every row. getColumnIndexOrThrow throws when a name is missing
                // from the result, so a schema without one of these columns fails here instead of
                // reading the wrong slot. With SELECT *, positions follow the table's column
                // order, and looking up by name keeps the mapping correct whatever that order is.
                val columnIndexOrThrow = getColumnIndexOrThrow(statement, "localId")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(statement, "ownerNamespace")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(statement, "startedAtEpochMs")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(statement, "endedAtEpochMs")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(statement, "durationSeconds")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(statement, "distanceMeters")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(statement, "avgHr")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(statement, "maxHr")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(statement, "source")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(statement, "note")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(statement, "noteRevision")
                val columnIndexOrThrow13 = getColumnIndexOrThrow(statement, "noteSyncedRevision")
                val columnIndexOrThrow14 = getColumnIndexOrThrow(statement, "serverNoteRevision")
                val columnIndexOrThrow15 = getColumnIndexOrThrow(statement, "noteSyncError")
                val columnIndexOrThrow16 = getColumnIndexOrThrow(statement, "feelTagsCsv")
                val columnIndexOrThrow17 = getColumnIndexOrThrow(statement, "serverId")
                val columnIndexOrThrow18 = getColumnIndexOrThrow(statement, "syncState")
                val columnIndexOrThrow19 = getColumnIndexOrThrow(statement, "lastSyncError")
                val columnIndexOrThrow20 = getColumnIndexOrThrow(statement, "followRouteId")
                val columnIndexOrThrow21 = getColumnIndexOrThrow(statement, "localFollowRouteId")
                val columnIndexOrThrow22 = getColumnIndexOrThrow(statement, "indoorMode")
                val columnIndexOrThrow23 = getColumnIndexOrThrow(statement, "avgInclinePct")
                val columnIndexOrThrow24 = getColumnIndexOrThrow(statement, "workoutType")
                val columnIndexOrThrow25 = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
                val columnIndexOrThrow26 = getColumnIndexOrThrow(statement, "heartRatePolicySource")
                val columnIndexOrThrow27 = getColumnIndexOrThrow(statement, "sportType")
                val columnIndexOrThrow28 = getColumnIndexOrThrow(statement, "elapsedSeconds")
                val columnIndexOrThrow29 = getColumnIndexOrThrow(statement, "movingSeconds")
                val columnIndexOrThrow30 = getColumnIndexOrThrow(statement, "durationBasis")
                val columnIndexOrThrow31 = getColumnIndexOrThrow(statement, "ascentMeters")
                val columnIndexOrThrow32 = getColumnIndexOrThrow(statement, "descentMeters")
                val columnIndexOrThrow33 = getColumnIndexOrThrow(statement, "elevationSource")
                val columnIndexOrThrow34 = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
                val columnIndexOrThrow35 = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
                val columnIndexOrThrow36 = getColumnIndexOrThrow(statement, "avgPowerWatts")
                val columnIndexOrThrow37 = getColumnIndexOrThrow(statement, "recordName")
                val columnIndexOrThrow38 = getColumnIndexOrThrow(statement, "manualLapsJson")
                val columnIndexOrThrow39 = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
                val columnIndexOrThrow40 = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
                val columnIndexOrThrow41 = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
                val columnIndexOrThrow42 = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
                val columnIndexOrThrow43 = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
                // This index is named after its column instead of numbered. It is looked up the
                // same way as the others and feeds the last constructor argument.
                val rowingDistanceKnown = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
                // Rows are appended in the order SQLite returns them, so the list keeps the
                // startedAtEpochMs DESC order. The SQL sets no order for runs with equal start
                // times.
                val list = mutableListOf<RunEntity>()
                // step returns true while a row is available and false after the last one. With
                // zero matching rows the body never runs and the empty list is returned.
                while (statement.step()) {
                    // Arguments are passed by position, so their order must match the RunEntity
                    // constructor exactly. Adding or moving a column means editing this call and
                    // the three matching calls in the other query methods. Columns guarded with
                    // isNull become null; the rest are read unconditionally. Values narrowed with
                    // toInt() keep only their low 32 bits, so a stored 4294967297 would arrive as
                    // 1. indoorMode becomes a Boolean by a non-zero test: stored 0 gives false, 1
                    // or 2 give true.
                    list.add(
                        RunEntity(
                            statement.getLong(columnIndexOrThrow),
                            statement.getText(columnIndexOrThrow2),
                            statement.getLong(columnIndexOrThrow3),
                            if (statement.isNull(columnIndexOrThrow4)) null else statement.getLong(columnIndexOrThrow4),
                            statement.getLong(columnIndexOrThrow5),
                            statement.getDouble(columnIndexOrThrow6),
                            if (statement.isNull(columnIndexOrThrow7)) null else statement.getLong(columnIndexOrThrow7).toInt(),
                            if (statement.isNull(columnIndexOrThrow8)) null else statement.getLong(columnIndexOrThrow8).toInt(),
                            if (statement.isNull(columnIndexOrThrow9)) null else statement.getLong(columnIndexOrThrow9).toInt(),
                            statement.getText(columnIndexOrThrow10),
                            if (statement.isNull(columnIndexOrThrow11)) null else statement.getText(columnIndexOrThrow11),
                            statement.getLong(columnIndexOrThrow12).toInt(),
                            statement.getLong(columnIndexOrThrow13).toInt(),
                            statement.getLong(columnIndexOrThrow14).toInt(),
                            if (statement.isNull(columnIndexOrThrow15)) null else statement.getText(columnIndexOrThrow15),
                            if (statement.isNull(columnIndexOrThrow16)) null else statement.getText(columnIndexOrThrow16),
                            if (statement.isNull(columnIndexOrThrow17)) null else statement.getLong(columnIndexOrThrow17),
                            statement.getText(columnIndexOrThrow18),
                            if (statement.isNull(columnIndexOrThrow19)) null else statement.getText(columnIndexOrThrow19),
                            if (statement.isNull(columnIndexOrThrow20)) null else statement.getLong(columnIndexOrThrow20),
                            if (statement.isNull(columnIndexOrThrow21)) null else statement.getText(columnIndexOrThrow21),
                            statement.getLong(columnIndexOrThrow22).toInt() != 0,
                            if (statement.isNull(columnIndexOrThrow23)) null else statement.getDouble(columnIndexOrThrow23),
                            if (statement.isNull(columnIndexOrThrow24)) null else statement.getText(columnIndexOrThrow24),
                            statement.getLong(columnIndexOrThrow25).toInt(),
                            statement.getText(columnIndexOrThrow26),
                            statement.getText(columnIndexOrThrow27),
                            if (statement.isNull(columnIndexOrThrow28)) null else statement.getLong(columnIndexOrThrow28),
                            if (statement.isNull(columnIndexOrThrow29)) null else statement.getLong(columnIndexOrThrow29),
                            statement.getText(columnIndexOrThrow30),
                            if (statement.isNull(columnIndexOrThrow31)) null else statement.getDouble(columnIndexOrThrow31),
                            if (statement.isNull(columnIndexOrThrow32)) null else statement.getDouble(columnIndexOrThrow32),
                            statement.getText(columnIndexOrThrow33),
                            if (statement.isNull(columnIndexOrThrow34)) null else statement.getText(columnIndexOrThrow34),
                            if (statement.isNull(columnIndexOrThrow35)) null else statement.getLong(columnIndexOrThrow35).toInt(),
                            if (statement.isNull(columnIndexOrThrow36)) null else statement.getLong(columnIndexOrThrow36).toInt(),
                            if (statement.isNull(columnIndexOrThrow37)) null else statement.getText(columnIndexOrThrow37),
                            if (statement.isNull(columnIndexOrThrow38)) null else statement.getText(columnIndexOrThrow38),
                            if (statement.isNull(columnIndexOrThrow39)) null else statement.getText(columnIndexOrThrow39),
                            if (statement.isNull(columnIndexOrThrow40)) null else statement.getText(columnIndexOrThrow40),
                            statement.getLong(columnIndexOrThrow41).toInt(),
                            if (statement.isNull(columnIndexOrThrow42)) null else statement.getLong(columnIndexOrThrow42).toInt(),
                            if (statement.isNull(columnIndexOrThrow43)) null else statement.getLong(columnIndexOrThrow43).toInt(),
                            if (statement.isNull(rowingDistanceKnown)) {
                                // A NULL rowingDistanceKnown stays null, so this field has three
                                // states: null, false or true.
                                null
                            } else {
                                // Uses the same non-zero test as indoorMode: stored 0 gives false,
                                // and any other integer gives true.
                                statement.getLong(rowingDistanceKnown).toInt() != 0
                            },
                        ),
                    )
                }
                // The list is the value of run and therefore of the try. The finally still runs
                // before the method hands it back.
                list
            }
        } finally {
            // Releases the prepared statement exactly once per call, on both the success path and
            // the exception path. No statement outlives the call that prepared it.
            statement.close()
        }
    }

    /**
     * Returns the finished runs of ownerNamespace whose syncState is exactly 'delete_pending',
     * oldest start first; only invoke with kind 1 calls it. Its row mapping is the same as in
     * processRunQueriesList, and only the filter and sort direction differ. Kind 0 excludes
     * 'delete_pending' and this query admits nothing else, so the two result sets never share a
     * row.
     */
    private fun processRunQueriesList2(
        raw: SQLiteConnection,
    ): List<RunEntity> {
        // The equality test also excludes NULL sync states. Sorting in ascending order puts the
        // earliest start first: runs that started at 1000 and 2000 ms come back as [1000, 2000].
        // Runs without an end time are left out, as in kind 0.
        val statement = raw.prepare(
            "SELECT * FROM runs WHERE ownerNamespace = ? AND syncState = 'delete_pending' AND endedAtEpochMs IS NOT NULL ORDER BY startedAtEpochMs ASC",
        )
        // The finally closes the statement whether binding, index lookup or stepping succeeds or
        // throws.
        return try {
            // Bound before the first step, as in the other queries; 1 is the only parameter index.
            statement.bindText(1, ownerNamespace)
            run {
                // Indexes are resolved by name once; a missing column throws here before any row
                // is read.
                val columnIndexOrThrow = getColumnIndexOrThrow(statement, "localId")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(statement, "ownerNamespace")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(statement, "startedAtEpochMs")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(statement, "endedAtEpochMs")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(statement, "durationSeconds")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(statement, "distanceMeters")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(statement, "avgHr")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(statement, "maxHr")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(statement, "source")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(statement, "note")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(statement, "noteRevision")
                val columnIndexOrThrow13 = getColumnIndexOrThrow(statement, "noteSyncedRevision")
                val columnIndexOrThrow14 = getColumnIndexOrThrow(statement, "serverNoteRevision")
                val columnIndexOrThrow15 = getColumnIndexOrThrow(statement, "noteSyncError")
                val columnIndexOrThrow16 = getColumnIndexOrThrow(statement, "feelTagsCsv")
                val columnIndexOrThrow17 = getColumnIndexOrThrow(statement, "serverId")
                val columnIndexOrThrow18 = getColumnIndexOrThrow(statement, "syncState")
                val columnIndexOrThrow19 = getColumnIndexOrThrow(statement, "lastSyncError")
                val columnIndexOrThrow20 = getColumnIndexOrThrow(statement, "followRouteId")
                val columnIndexOrThrow21 = getColumnIndexOrThrow(statement, "localFollowRouteId")
                val columnIndexOrThrow22 = getColumnIndexOrThrow(statement, "indoorMode")
                val columnIndexOrThrow23 = getColumnIndexOrThrow(statement, "avgInclinePct")
                val columnIndexOrThrow24 = getColumnIndexOrThrow(statement, "workoutType")
                val columnIndexOrThrow25 = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
                val columnIndexOrThrow26 = getColumnIndexOrThrow(statement, "heartRatePolicySource")
                val columnIndexOrThrow27 = getColumnIndexOrThrow(statement, "sportType")
                val columnIndexOrThrow28 = getColumnIndexOrThrow(statement, "elapsedSeconds")
                val columnIndexOrThrow29 = getColumnIndexOrThrow(statement, "movingSeconds")
                val columnIndexOrThrow30 = getColumnIndexOrThrow(statement, "durationBasis")
                val columnIndexOrThrow31 = getColumnIndexOrThrow(statement, "ascentMeters")
                val columnIndexOrThrow32 = getColumnIndexOrThrow(statement, "descentMeters")
                val columnIndexOrThrow33 = getColumnIndexOrThrow(statement, "elevationSource")
                val columnIndexOrThrow34 = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
                val columnIndexOrThrow35 = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
                val columnIndexOrThrow36 = getColumnIndexOrThrow(statement, "avgPowerWatts")
                val columnIndexOrThrow37 = getColumnIndexOrThrow(statement, "recordName")
                val columnIndexOrThrow38 = getColumnIndexOrThrow(statement, "manualLapsJson")
                val columnIndexOrThrow39 = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
                val columnIndexOrThrow40 = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
                val columnIndexOrThrow41 = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
                val columnIndexOrThrow42 = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
                val columnIndexOrThrow43 = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
                val rowingDistanceKnown = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
                // Entries are collected in the ascending order fixed by the query.
                val list = mutableListOf<RunEntity>()
                // Loops until step reports no further row; no match returns an empty list.
                while (statement.step()) {
                    // This mapping is the same as in processRunQueriesList, so both must change
                    // together whenever the RunEntity constructor changes.
                    list.add(
                        RunEntity(
                            statement.getLong(columnIndexOrThrow),
                            statement.getText(columnIndexOrThrow2),
                            statement.getLong(columnIndexOrThrow3),
                            if (statement.isNull(columnIndexOrThrow4)) null else statement.getLong(columnIndexOrThrow4),
                            statement.getLong(columnIndexOrThrow5),
                            statement.getDouble(columnIndexOrThrow6),
                            if (statement.isNull(columnIndexOrThrow7)) null else statement.getLong(columnIndexOrThrow7).toInt(),
                            if (statement.isNull(columnIndexOrThrow8)) null else statement.getLong(columnIndexOrThrow8).toInt(),
                            if (statement.isNull(columnIndexOrThrow9)) null else statement.getLong(columnIndexOrThrow9).toInt(),
                            statement.getText(columnIndexOrThrow10),
                            if (statement.isNull(columnIndexOrThrow11)) null else statement.getText(columnIndexOrThrow11),
                            statement.getLong(columnIndexOrThrow12).toInt(),
                            statement.getLong(columnIndexOrThrow13).toInt(),
                            statement.getLong(columnIndexOrThrow14).toInt(),
                            if (statement.isNull(columnIndexOrThrow15)) null else statement.getText(columnIndexOrThrow15),
                            if (statement.isNull(columnIndexOrThrow16)) null else statement.getText(columnIndexOrThrow16),
                            if (statement.isNull(columnIndexOrThrow17)) null else statement.getLong(columnIndexOrThrow17),
                            statement.getText(columnIndexOrThrow18),
                            if (statement.isNull(columnIndexOrThrow19)) null else statement.getText(columnIndexOrThrow19),
                            if (statement.isNull(columnIndexOrThrow20)) null else statement.getLong(columnIndexOrThrow20),
                            if (statement.isNull(columnIndexOrThrow21)) null else statement.getText(columnIndexOrThrow21),
                            statement.getLong(columnIndexOrThrow22).toInt() != 0,
                            if (statement.isNull(columnIndexOrThrow23)) null else statement.getDouble(columnIndexOrThrow23),
                            if (statement.isNull(columnIndexOrThrow24)) null else statement.getText(columnIndexOrThrow24),
                            statement.getLong(columnIndexOrThrow25).toInt(),
                            statement.getText(columnIndexOrThrow26),
                            statement.getText(columnIndexOrThrow27),
                            if (statement.isNull(columnIndexOrThrow28)) null else statement.getLong(columnIndexOrThrow28),
                            if (statement.isNull(columnIndexOrThrow29)) null else statement.getLong(columnIndexOrThrow29),
                            statement.getText(columnIndexOrThrow30),
                            if (statement.isNull(columnIndexOrThrow31)) null else statement.getDouble(columnIndexOrThrow31),
                            if (statement.isNull(columnIndexOrThrow32)) null else statement.getDouble(columnIndexOrThrow32),
                            statement.getText(columnIndexOrThrow33),
                            if (statement.isNull(columnIndexOrThrow34)) null else statement.getText(columnIndexOrThrow34),
                            if (statement.isNull(columnIndexOrThrow35)) null else statement.getLong(columnIndexOrThrow35).toInt(),
                            if (statement.isNull(columnIndexOrThrow36)) null else statement.getLong(columnIndexOrThrow36).toInt(),
                            if (statement.isNull(columnIndexOrThrow37)) null else statement.getText(columnIndexOrThrow37),
                            if (statement.isNull(columnIndexOrThrow38)) null else statement.getText(columnIndexOrThrow38),
                            if (statement.isNull(columnIndexOrThrow39)) null else statement.getText(columnIndexOrThrow39),
                            if (statement.isNull(columnIndexOrThrow40)) null else statement.getText(columnIndexOrThrow40),
                            statement.getLong(columnIndexOrThrow41).toInt(),
                            if (statement.isNull(columnIndexOrThrow42)) null else statement.getLong(columnIndexOrThrow42).toInt(),
                            if (statement.isNull(columnIndexOrThrow43)) null else statement.getLong(columnIndexOrThrow43).toInt(),
                            if (statement.isNull(rowingDistanceKnown)) {
                                // NULL stays null, which keeps the unknown state apart from false.
                                null
                            } else {
                                // Any non-zero stored value becomes true and 0 becomes false.
                                statement.getLong(rowingDistanceKnown).toInt() != 0
                            },
                        ),
                    )
                }
                // Returned to invoke after the finally has closed the statement.
                list
            }
        } finally {
            // Runs once on every path out of the method.
            statement.close()
        }
    }

    /**
     * Returns the single run of ownerNamespace that has no end time, choosing the latest start
     * when several are open, or null when there is none. Only invoke with kind 2 calls it. Unlike
     * the list methods it steps at most once, so any further open rows are never read.
     */
    private fun processRunQueriesList3(
        raw: SQLiteConnection,
    ): RunEntity? {
        // endedAtEpochMs IS NULL is the complement of the IS NOT NULL test in kinds 0, 1, 5 and 6.
        // LIMIT 1 after ORDER BY DESC keeps the newest: open runs that started at 1000 and 3000 ms
        // yield the 3000 one. There is no syncState filter, so an open run in any sync state
        // qualifies.
        val statement = raw.prepare(
            "SELECT * FROM runs WHERE ownerNamespace = ? AND endedAtEpochMs IS NULL ORDER BY startedAtEpochMs DESC LIMIT 1",
        )
        // The if/else below is the value of the try, so the nullable entity is returned after the
        // finally closes the statement.
        return try {
            // The only parameter, bound before the single step.
            statement.bindText(1, ownerNamespace)
            run {
                // Indexes are looked up even when no row exists, so a missing column throws before
                // the empty check runs.
                val columnIndexOrThrow = getColumnIndexOrThrow(statement, "localId")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(statement, "ownerNamespace")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(statement, "startedAtEpochMs")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(statement, "endedAtEpochMs")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(statement, "durationSeconds")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(statement, "distanceMeters")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(statement, "avgHr")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(statement, "maxHr")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(statement, "source")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(statement, "note")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(statement, "noteRevision")
                val columnIndexOrThrow13 = getColumnIndexOrThrow(statement, "noteSyncedRevision")
                val columnIndexOrThrow14 = getColumnIndexOrThrow(statement, "serverNoteRevision")
                val columnIndexOrThrow15 = getColumnIndexOrThrow(statement, "noteSyncError")
                val columnIndexOrThrow16 = getColumnIndexOrThrow(statement, "feelTagsCsv")
                val columnIndexOrThrow17 = getColumnIndexOrThrow(statement, "serverId")
                val columnIndexOrThrow18 = getColumnIndexOrThrow(statement, "syncState")
                val columnIndexOrThrow19 = getColumnIndexOrThrow(statement, "lastSyncError")
                val columnIndexOrThrow20 = getColumnIndexOrThrow(statement, "followRouteId")
                val columnIndexOrThrow21 = getColumnIndexOrThrow(statement, "localFollowRouteId")
                val columnIndexOrThrow22 = getColumnIndexOrThrow(statement, "indoorMode")
                val columnIndexOrThrow23 = getColumnIndexOrThrow(statement, "avgInclinePct")
                val columnIndexOrThrow24 = getColumnIndexOrThrow(statement, "workoutType")
                val columnIndexOrThrow25 = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
                val columnIndexOrThrow26 = getColumnIndexOrThrow(statement, "heartRatePolicySource")
                val columnIndexOrThrow27 = getColumnIndexOrThrow(statement, "sportType")
                val columnIndexOrThrow28 = getColumnIndexOrThrow(statement, "elapsedSeconds")
                val columnIndexOrThrow29 = getColumnIndexOrThrow(statement, "movingSeconds")
                val columnIndexOrThrow30 = getColumnIndexOrThrow(statement, "durationBasis")
                val columnIndexOrThrow31 = getColumnIndexOrThrow(statement, "ascentMeters")
                val columnIndexOrThrow32 = getColumnIndexOrThrow(statement, "descentMeters")
                val columnIndexOrThrow33 = getColumnIndexOrThrow(statement, "elevationSource")
                val columnIndexOrThrow34 = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
                val columnIndexOrThrow35 = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
                val columnIndexOrThrow36 = getColumnIndexOrThrow(statement, "avgPowerWatts")
                val columnIndexOrThrow37 = getColumnIndexOrThrow(statement, "recordName")
                val columnIndexOrThrow38 = getColumnIndexOrThrow(statement, "manualLapsJson")
                val columnIndexOrThrow39 = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
                val columnIndexOrThrow40 = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
                val columnIndexOrThrow41 = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
                val columnIndexOrThrow42 = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
                val columnIndexOrThrow43 = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
                val rowingDistanceKnown = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
                // A false first step means the owner has no open run, and the method returns null
                // instead of an entity.
                if (!statement.step()) {
                    // This null passes through invoke unchanged to its caller.
                    null
                } else {
                    // Built from the one current row with the same positional mapping as the list
                    // methods. The isNull guard on endedAtEpochMs always gives null here, because
                    // the WHERE clause selects only rows whose end is NULL.
                    RunEntity(
                        statement.getLong(columnIndexOrThrow),
                        statement.getText(columnIndexOrThrow2),
                        statement.getLong(columnIndexOrThrow3),
                        if (statement.isNull(columnIndexOrThrow4)) null else statement.getLong(columnIndexOrThrow4),
                        statement.getLong(columnIndexOrThrow5),
                        statement.getDouble(columnIndexOrThrow6),
                        if (statement.isNull(columnIndexOrThrow7)) null else statement.getLong(columnIndexOrThrow7).toInt(),
                        if (statement.isNull(columnIndexOrThrow8)) null else statement.getLong(columnIndexOrThrow8).toInt(),
                        if (statement.isNull(columnIndexOrThrow9)) null else statement.getLong(columnIndexOrThrow9).toInt(),
                        statement.getText(columnIndexOrThrow10),
                        if (statement.isNull(columnIndexOrThrow11)) null else statement.getText(columnIndexOrThrow11),
                        statement.getLong(columnIndexOrThrow12).toInt(),
                        statement.getLong(columnIndexOrThrow13).toInt(),
                        statement.getLong(columnIndexOrThrow14).toInt(),
                        if (statement.isNull(columnIndexOrThrow15)) null else statement.getText(columnIndexOrThrow15),
                        if (statement.isNull(columnIndexOrThrow16)) null else statement.getText(columnIndexOrThrow16),
                        if (statement.isNull(columnIndexOrThrow17)) null else statement.getLong(columnIndexOrThrow17),
                        statement.getText(columnIndexOrThrow18),
                        if (statement.isNull(columnIndexOrThrow19)) null else statement.getText(columnIndexOrThrow19),
                        if (statement.isNull(columnIndexOrThrow20)) null else statement.getLong(columnIndexOrThrow20),
                        if (statement.isNull(columnIndexOrThrow21)) null else statement.getText(columnIndexOrThrow21),
                        statement.getLong(columnIndexOrThrow22).toInt() != 0,
                        if (statement.isNull(columnIndexOrThrow23)) null else statement.getDouble(columnIndexOrThrow23),
                        if (statement.isNull(columnIndexOrThrow24)) null else statement.getText(columnIndexOrThrow24),
                        statement.getLong(columnIndexOrThrow25).toInt(),
                        statement.getText(columnIndexOrThrow26),
                        statement.getText(columnIndexOrThrow27),
                        if (statement.isNull(columnIndexOrThrow28)) null else statement.getLong(columnIndexOrThrow28),
                        if (statement.isNull(columnIndexOrThrow29)) null else statement.getLong(columnIndexOrThrow29),
                        statement.getText(columnIndexOrThrow30),
                        if (statement.isNull(columnIndexOrThrow31)) null else statement.getDouble(columnIndexOrThrow31),
                        if (statement.isNull(columnIndexOrThrow32)) null else statement.getDouble(columnIndexOrThrow32),
                        statement.getText(columnIndexOrThrow33),
                        if (statement.isNull(columnIndexOrThrow34)) null else statement.getText(columnIndexOrThrow34),
                        if (statement.isNull(columnIndexOrThrow35)) null else statement.getLong(columnIndexOrThrow35).toInt(),
                        if (statement.isNull(columnIndexOrThrow36)) null else statement.getLong(columnIndexOrThrow36).toInt(),
                        if (statement.isNull(columnIndexOrThrow37)) null else statement.getText(columnIndexOrThrow37),
                        if (statement.isNull(columnIndexOrThrow38)) null else statement.getText(columnIndexOrThrow38),
                        if (statement.isNull(columnIndexOrThrow39)) null else statement.getText(columnIndexOrThrow39),
                        if (statement.isNull(columnIndexOrThrow40)) null else statement.getText(columnIndexOrThrow40),
                        statement.getLong(columnIndexOrThrow41).toInt(),
                        if (statement.isNull(columnIndexOrThrow42)) null else statement.getLong(columnIndexOrThrow42).toInt(),
                        if (statement.isNull(columnIndexOrThrow43)) null else statement.getLong(columnIndexOrThrow43).toInt(),
                        if (statement.isNull(rowingDistanceKnown)) {
                            // NULL rowingDistanceKnown is kept as null.
                            null
                        } else {
                            // A non-zero stored value becomes true.
                            statement.getLong(rowingDistanceKnown).toInt() != 0
                        },
                    )
                }
            }
        } finally {
            // Closes the statement once, whether a row was found, no row was found or an exception
            // occurred.
            statement.close()
        }
    }

    /**
     * Returns the finished runs of ownerNamespace that have a positive serverId and a noteRevision
     * greater than noteSyncedRevision, oldest start first; only invoke with kind 6 calls it. The
     * row mapping is the same as in the other query methods.
     */
    private fun processRunQueriesNoteSync(
        raw: SQLiteConnection,
    ): List<RunEntity> {
        // serverId > 0 excludes NULL and non-positive ids, since NULL > 0 is not true. The
        // revision test admits 3 against 2 but not 2 against 2 or 1 against 2. 'server_deleted'
        // and 'delete_pending' rows are excluded, while 'synced' rows stay eligible, unlike kind
        // 0. The parenthesised test is needed because noteSyncError != 'note_conflict' alone would
        // drop NULL errors; with it, NULL and any other error text pass and only 'note_conflict'
        // is excluded.
        val statement = raw.prepare(
            "SELECT * FROM runs WHERE ownerNamespace = ? AND serverId > 0 AND noteRevision > noteSyncedRevision AND endedAtEpochMs IS NOT NULL AND syncState NOT IN ('server_deleted', 'delete_pending') AND (noteSyncError IS NULL OR noteSyncError != 'note_conflict') ORDER BY startedAtEpochMs ASC",
        )
        // The finally closes the statement on every exit, including exceptions thrown while
        // binding or reading.
        return try {
            // Binds the single parameter before stepping.
            statement.bindText(1, ownerNamespace)
            run {
                // Indexes are resolved once by name; a missing column throws before any row is
                // read.
                val columnIndexOrThrow = getColumnIndexOrThrow(statement, "localId")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(statement, "ownerNamespace")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(statement, "startedAtEpochMs")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(statement, "endedAtEpochMs")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(statement, "durationSeconds")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(statement, "distanceMeters")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(statement, "avgPaceSecPerKm")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(statement, "avgHr")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(statement, "maxHr")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(statement, "source")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(statement, "note")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(statement, "noteRevision")
                val columnIndexOrThrow13 = getColumnIndexOrThrow(statement, "noteSyncedRevision")
                val columnIndexOrThrow14 = getColumnIndexOrThrow(statement, "serverNoteRevision")
                val columnIndexOrThrow15 = getColumnIndexOrThrow(statement, "noteSyncError")
                val columnIndexOrThrow16 = getColumnIndexOrThrow(statement, "feelTagsCsv")
                val columnIndexOrThrow17 = getColumnIndexOrThrow(statement, "serverId")
                val columnIndexOrThrow18 = getColumnIndexOrThrow(statement, "syncState")
                val columnIndexOrThrow19 = getColumnIndexOrThrow(statement, "lastSyncError")
                val columnIndexOrThrow20 = getColumnIndexOrThrow(statement, "followRouteId")
                val columnIndexOrThrow21 = getColumnIndexOrThrow(statement, "localFollowRouteId")
                val columnIndexOrThrow22 = getColumnIndexOrThrow(statement, "indoorMode")
                val columnIndexOrThrow23 = getColumnIndexOrThrow(statement, "avgInclinePct")
                val columnIndexOrThrow24 = getColumnIndexOrThrow(statement, "workoutType")
                val columnIndexOrThrow25 = getColumnIndexOrThrow(statement, "physiologicalMaxHrBpm")
                val columnIndexOrThrow26 = getColumnIndexOrThrow(statement, "heartRatePolicySource")
                val columnIndexOrThrow27 = getColumnIndexOrThrow(statement, "sportType")
                val columnIndexOrThrow28 = getColumnIndexOrThrow(statement, "elapsedSeconds")
                val columnIndexOrThrow29 = getColumnIndexOrThrow(statement, "movingSeconds")
                val columnIndexOrThrow30 = getColumnIndexOrThrow(statement, "durationBasis")
                val columnIndexOrThrow31 = getColumnIndexOrThrow(statement, "ascentMeters")
                val columnIndexOrThrow32 = getColumnIndexOrThrow(statement, "descentMeters")
                val columnIndexOrThrow33 = getColumnIndexOrThrow(statement, "elevationSource")
                val columnIndexOrThrow34 = getColumnIndexOrThrow(statement, "trainingThresholdsSnapshot")
                val columnIndexOrThrow35 = getColumnIndexOrThrow(statement, "avgCyclingCadenceRpm")
                val columnIndexOrThrow36 = getColumnIndexOrThrow(statement, "avgPowerWatts")
                val columnIndexOrThrow37 = getColumnIndexOrThrow(statement, "recordName")
                val columnIndexOrThrow38 = getColumnIndexOrThrow(statement, "manualLapsJson")
                val columnIndexOrThrow39 = getColumnIndexOrThrow(statement, "virtualPacerSummaryJson")
                val columnIndexOrThrow40 = getColumnIndexOrThrow(statement, "shareDeviceNamesJson")
                val columnIndexOrThrow41 = getColumnIndexOrThrow(statement, "uploadShareContextVersion")
                val columnIndexOrThrow42 = getColumnIndexOrThrow(statement, "avgRowingStrokeRateSpm")
                val columnIndexOrThrow43 = getColumnIndexOrThrow(statement, "totalRowingStrokeCount")
                val rowingDistanceKnown = getColumnIndexOrThrow(statement, "rowingDistanceKnown")
                // Collected in the ascending start order set by the query.
                val list = mutableListOf<RunEntity>()
                // Stops when step returns false; with no qualifying run the list stays empty.
                while (statement.step()) {
                    // The same positional mapping as the other three construction calls; keep them
                    // in step when RunEntity changes.
                    list.add(
                        RunEntity(
                            statement.getLong(columnIndexOrThrow),
                            statement.getText(columnIndexOrThrow2),
                            statement.getLong(columnIndexOrThrow3),
                            if (statement.isNull(columnIndexOrThrow4)) null else statement.getLong(columnIndexOrThrow4),
                            statement.getLong(columnIndexOrThrow5),
                            statement.getDouble(columnIndexOrThrow6),
                            if (statement.isNull(columnIndexOrThrow7)) null else statement.getLong(columnIndexOrThrow7).toInt(),
                            if (statement.isNull(columnIndexOrThrow8)) null else statement.getLong(columnIndexOrThrow8).toInt(),
                            if (statement.isNull(columnIndexOrThrow9)) null else statement.getLong(columnIndexOrThrow9).toInt(),
                            statement.getText(columnIndexOrThrow10),
                            if (statement.isNull(columnIndexOrThrow11)) null else statement.getText(columnIndexOrThrow11),
                            statement.getLong(columnIndexOrThrow12).toInt(),
                            statement.getLong(columnIndexOrThrow13).toInt(),
                            statement.getLong(columnIndexOrThrow14).toInt(),
                            if (statement.isNull(columnIndexOrThrow15)) null else statement.getText(columnIndexOrThrow15),
                            if (statement.isNull(columnIndexOrThrow16)) null else statement.getText(columnIndexOrThrow16),
                            if (statement.isNull(columnIndexOrThrow17)) null else statement.getLong(columnIndexOrThrow17),
                            statement.getText(columnIndexOrThrow18),
                            if (statement.isNull(columnIndexOrThrow19)) null else statement.getText(columnIndexOrThrow19),
                            if (statement.isNull(columnIndexOrThrow20)) null else statement.getLong(columnIndexOrThrow20),
                            if (statement.isNull(columnIndexOrThrow21)) null else statement.getText(columnIndexOrThrow21),
                            statement.getLong(columnIndexOrThrow22).toInt() != 0,
                            if (statement.isNull(columnIndexOrThrow23)) null else statement.getDouble(columnIndexOrThrow23),
                            if (statement.isNull(columnIndexOrThrow24)) null else statement.getText(columnIndexOrThrow24),
                            statement.getLong(columnIndexOrThrow25).toInt(),
                            statement.getText(columnIndexOrThrow26),
                            statement.getText(columnIndexOrThrow27),
                            if (statement.isNull(columnIndexOrThrow28)) null else statement.getLong(columnIndexOrThrow28),
                            if (statement.isNull(columnIndexOrThrow29)) null else statement.getLong(columnIndexOrThrow29),
                            statement.getText(columnIndexOrThrow30),
                            if (statement.isNull(columnIndexOrThrow31)) null else statement.getDouble(columnIndexOrThrow31),
                            if (statement.isNull(columnIndexOrThrow32)) null else statement.getDouble(columnIndexOrThrow32),
                            statement.getText(columnIndexOrThrow33),
                            if (statement.isNull(columnIndexOrThrow34)) null else statement.getText(columnIndexOrThrow34),
                            if (statement.isNull(columnIndexOrThrow35)) null else statement.getLong(columnIndexOrThrow35).toInt(),
                            if (statement.isNull(columnIndexOrThrow36)) null else statement.getLong(columnIndexOrThrow36).toInt(),
                            if (statement.isNull(columnIndexOrThrow37)) null else statement.getText(columnIndexOrThrow37),
                            if (statement.isNull(columnIndexOrThrow38)) null else statement.getText(columnIndexOrThrow38),
                            if (statement.isNull(columnIndexOrThrow39)) null else statement.getText(columnIndexOrThrow39),
                            if (statement.isNull(columnIndexOrThrow40)) null else statement.getText(columnIndexOrThrow40),
                            statement.getLong(columnIndexOrThrow41).toInt(),
                            if (statement.isNull(columnIndexOrThrow42)) null else statement.getLong(columnIndexOrThrow42).toInt(),
                            if (statement.isNull(columnIndexOrThrow43)) null else statement.getLong(columnIndexOrThrow43).toInt(),
                            if (statement.isNull(rowingDistanceKnown)) {
                                // NULL remains null.
                                null
                            } else {
                                // Non-zero becomes true and 0 becomes false.
                                statement.getLong(rowingDistanceKnown).toInt() != 0
                            },
                        ),
                    )
                }
                // Returned once the finally has closed the statement.
                list
            }
        } finally {
            // Runs exactly once per call.
            statement.close()
        }
    }

    /**
     * Dispatches on kind and returns the branch result as Any?. Kinds 0, 1 and 6 return
     * List<RunEntity>, kind 2 returns RunEntity?, kinds 3, 4 and 5 return Int, kind 7 returns
     * String and every other kind returns null. Each branch casts raw with a non-nullable as, so a
     * null raw or the wrong type for the kind throws before any SQL is prepared.
     */
    override fun invoke(raw: Any?): Any? {
        // kind is set at construction and never changes, so one instance always takes the same
        // branch.
        return when (kind) {
            // Filtered list of finished runs, newest first.
            0 -> processRunQueriesList(raw as SQLiteConnection)
            // Runs waiting in 'delete_pending', oldest first.
            1 -> processRunQueriesList2(raw as SQLiteConnection)
            // The latest open run, or null.
            2 -> processRunQueriesList3(raw as SQLiteConnection)
            // Deletes every location_points row of the owner and returns how many rows were
            // removed.
            3 -> {
                val raw2 = raw as SQLiteConnection
                // The same ownerNamespace filter as the run queries, but on location_points.
                val statement = raw2.prepare("DELETE FROM location_points WHERE ownerNamespace = ?")
                try {
                    // The single parameter is bound before step executes the delete.
                    statement.bindText(1, ownerNamespace)
                    // For a DELETE, step runs the whole statement and yields no row; its Boolean
                    // result is ignored.
                    statement.step()
                    // getTotalChangedRows asks the connection how many rows the most recent write
                    // changed, so it must follow step with no other write in between. Deleting 12
                    // points returns 12, and an owner with none returns 0.
                    getTotalChangedRows(raw2)
                } finally {
                    // Closes the delete statement even if the delete or the count throws.
                    statement.close()
                }
            }
            // Deletes every runs row of the owner, in any sync state and whether finished or not,
            // and returns the number removed.
            4 -> {
                val raw2 = raw as SQLiteConnection
                // This single-table delete does not touch location_points; kind 3 clears that
                // table.
                val statement = raw2.prepare("DELETE FROM runs WHERE ownerNamespace = ?")
                try {
                    statement.bindText(1, ownerNamespace)
                    // Executes the delete; no row is produced.
                    statement.step()
                    // Read right after step so that the count belongs to this delete.
                    getTotalChangedRows(raw2)
                } finally {
                    // Released on every path.
                    statement.close()
                }
            }
            // Counts the owner's finished runs, leaving out 'server_deleted' and 'delete_pending'.
            // Unlike kind 0 it includes 'synced' rows, so the count can exceed the size of the
            // kind 0 list.
            5 -> {
                val raw2 = raw as SQLiteConnection
                // The filter matches the non-conflict part of kind 6's state test and the end-time
                // test of kinds 0 and 1.
                val statement = raw2.prepare(
                    "SELECT COUNT(*) FROM runs WHERE ownerNamespace = ? AND endedAtEpochMs IS NOT NULL AND syncState NOT IN ('server_deleted', 'delete_pending')",
                )
                try {
                    // Bound before the aggregate is stepped.
                    statement.bindText(1, ownerNamespace)
                    // COUNT(*) always produces exactly one row, so hasRow is true in practice, and
                    // the 0 fallback covers a step that returns false. Column 0 is the only result
                    // column: a count of 7 returns 7 as an Int.
                    statement.step().let { hasRow ->
                        if (hasRow) statement.getLong(0).toInt() else 0
                    }
                } finally {
                    // Closes the count statement whichever way the block exits.
                    statement.close()
                }
            }
            // Runs whose local note revision is ahead of the synced one, oldest first.
            6 -> processRunQueriesNoteSync(raw as SQLiteConnection)
            7 -> {
                // A blank value is replaced by the stored text when shorter; otherwise the two are joined.
                var text = raw as String
                // Which inputs count as blank is decided by isBlankString, not here.
                val isBlank = isBlankString(text)
                // In this branch ownerNamespace is not a filter but the text that may replace raw
                // or be joined with it.
                val prefix = ownerNamespace
                if (isBlank) {
                    // Only lengths are compared: a blank input of 2 characters with a 5-character
                    // ownerNamespace becomes ownerNamespace, while a blank input of 6 characters
                    // is returned unchanged.
                    if (text.length < prefix.length) {
                        text = prefix
                    }
                } else {
                    // ownerNamespace is passed first and the caller's text second; TextJoiner.join
                    // decides how they are combined.
                    text = TextJoiner.join(prefix, text)
                }
                // The resulting String is returned boxed as Any?.
                text
            }
            else -> {
                // Here ownerNamespace holds a SQL statement that is run on the database.
                (raw as SupportDatabase).execSQL(ownerNamespace)
                // execSQL yields no value, so this branch returns null. It handles every kind
                // outside 0 to 7, such as -1 or 8.
                null
            }
        }
    }
}
