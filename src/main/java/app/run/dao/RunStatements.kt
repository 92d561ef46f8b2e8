/*
 * Builds the run DAO's SQL work as functions of a connection. Most classes here extend RunSql: it
 * prepares the SQL, binds the arguments by position and hands the statement to one of the shared
 * readers. The subclasses choose the SQL text, the argument list and the reader from a kind or op
 * number, so one class serves several queries. Readers map rows by column name to RunEntity or
 * LocationPointEntity, or read a count, and writes report changed rows. Updates of a single run
 * match it by local id, owner and start time together, so a row under the same local id but with
 * another start time is left alone.
 */
package app.run.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity

/**
 * One statement of RunDaoImpl: prepares [sql], binds [args] in order and hands the statement to
 * [read]. The result type is the one the DAO method declares for the statement's kind.
 */
open class RunSql<R>(
    private val sql: String,
    private val args: List<Any?>,
    private val read: (SQLiteConnection, SQLiteStatement) -> Any?,
) : (SQLiteConnection) -> R {
    /**
     * The cast to R is unchecked, so a reader whose result does not fit the caller's expected type
     * fails only where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection): R = connection.prepare(sql).use { statement ->
        args.forEachIndexed { i, value ->
            when (value) {
                // SQLite parameters count from 1, so argument i binds at i + 1. Int and Boolean
                // are bound as integers (true 1, false 0), and any other value as its toString
                // text; for example listOf(7L, "me") binds 7 at 1 and "me" at 2.
                null -> statement.bindNull(i + 1)
                is Long -> statement.bindLong(i + 1, value)
                is Int -> statement.bindLong(i + 1, value.toLong())
                is Double -> statement.bindDouble(i + 1, value)
                is Boolean -> statement.bindLong(i + 1, if (value) 1L else 0L)
                else -> statement.bindText(i + 1, value.toString())
            }
        }
        // use closes the statement once read returns, so a reader must take all the rows it needs
        // before returning and cannot keep the statement.
        read(connection, statement) as R
    }

    companion object {
        /**
         * Every reader gets the connection and the prepared statement; only CHANGES uses the
         * connection.
         */
        val RUNS = { _: SQLiteConnection, s: SQLiteStatement -> readRuns(s) }
        /**
         * RUN reads every row and keeps the first, or gives null when no row matches.
         */
        val RUN = { _: SQLiteConnection, s: SQLiteStatement -> readRuns(s).firstOrNull() }
        val POINTS = { _: SQLiteConnection, s: SQLiteStatement -> readPoints(s) }
        val POINT = { _: SQLiteConnection, s: SQLiteStatement -> readPoints(s).firstOrNull() }
        /**
         * COUNT steps once and reads column 0 as an Int; when no row comes back it gives 0.
         */
        val COUNT = { _: SQLiteConnection, s: SQLiteStatement -> if (s.step()) s.getLong(0).toInt() else 0 }
        /**
         * CHANGES runs the write with one step and then reads the changed-row count from the
         * connection; for example it gives 0 when the WHERE matched nothing.
         */
        val CHANGES = { c: SQLiteConnection, s: SQLiteStatement -> s.step(); getTotalChangedRows(c) }

        /** Points of a run in the order they were taken. */
        const val POINTS_SQL = "SELECT * FROM location_points WHERE runLocalId = ? AND ownerNamespace = ?"

        /**
         * Each column is found by name with getColumnIndexOrThrow, so a missing column throws
         * instead of reading the wrong index.
         */
        fun readRuns(s: SQLiteStatement): List<RunEntity> {
            val c = { name: String -> getColumnIndexOrThrow(s, name) }
            fun long(n: String) = s.getLong(c(n))
            // Nullable columns check isNull first, because getLong and getDouble would turn a NULL
            // into 0.
            fun longN(n: String) = c(n).let { if (s.isNull(it)) null else s.getLong(it) }
            fun intN(n: String) = longN(n)?.toInt()
            fun dblN(n: String) = c(n).let { if (s.isNull(it)) null else s.getDouble(it) }
            fun text(n: String) = s.getText(c(n))
            fun textN(n: String) = c(n).let { if (s.isNull(it)) null else s.getText(it) }
            val rows = ArrayList<RunEntity>()
            while (s.step()) {
                // indoorMode is stored as an integer where any nonzero value means true. For
                // rowingDistanceKnown, NULL stays null, 0 is false and anything else is true.
                rows += RunEntity(
                    localId = long("localId"), ownerNamespace = text("ownerNamespace"),
                    startedAtEpochMs = long("startedAtEpochMs"), endedAtEpochMs = longN("endedAtEpochMs"),
                    durationSeconds = long("durationSeconds"), distanceMeters = s.getDouble(c("distanceMeters")),
                    avgPaceSecPerKm = intN("avgPaceSecPerKm"), avgHr = intN("avgHr"), maxHr = intN("maxHr"),
                    source = text("source"), note = textN("note"), noteRevision = long("noteRevision").toInt(),
                    noteSyncedRevision = long("noteSyncedRevision").toInt(),
                    serverNoteRevision = long("serverNoteRevision").toInt(), noteSyncError = textN("noteSyncError"),
                    feelTagsCsv = textN("feelTagsCsv"), serverId = longN("serverId"), syncState = text("syncState"),
                    lastSyncError = textN("lastSyncError"), followRouteId = longN("followRouteId"),
                    localFollowRouteId = textN("localFollowRouteId"), indoorMode = long("indoorMode") != 0L,
                    avgInclinePct = dblN("avgInclinePct"), workoutType = textN("workoutType"),
                    physiologicalMaxHrBpm = long("physiologicalMaxHrBpm").toInt(),
                    heartRatePolicySource = text("heartRatePolicySource"), sportType = text("sportType"),
                    elapsedSeconds = longN("elapsedSeconds"), movingSeconds = longN("movingSeconds"),
                    durationBasis = text("durationBasis"), ascentMeters = dblN("ascentMeters"),
                    descentMeters = dblN("descentMeters"), elevationSource = text("elevationSource"),
                    trainingThresholdsSnapshot = textN("trainingThresholdsSnapshot"),
                    avgCyclingCadenceRpm = intN("avgCyclingCadenceRpm"), avgPowerWatts = intN("avgPowerWatts"),
                    recordName = textN("recordName"), manualLapsJson = textN("manualLapsJson"),
                    virtualPacerSummaryJson = textN("virtualPacerSummaryJson"),
                    shareDeviceNamesJson = textN("shareDeviceNamesJson"),
                    uploadShareContextVersion = long("uploadShareContextVersion").toInt(),
                    avgRowingStrokeRateSpm = intN("avgRowingStrokeRateSpm"),
                    totalRowingStrokeCount = intN("totalRowingStrokeCount"),
                    rowingDistanceKnown = longN("rowingDistanceKnown")?.let { it != 0L },
                )
            }
            return rows
        }

        /**
         * Points are read the same way; accuracy is narrowed from double to Float and hr from long
         * to Int.
         */
        fun readPoints(s: SQLiteStatement): List<LocationPointEntity> {
            val c = { name: String -> getColumnIndexOrThrow(s, name) }
            fun dblN(n: String) = c(n).let { if (s.isNull(it)) null else s.getDouble(it) }
            val rows = ArrayList<LocationPointEntity>()
            while (s.step()) {
                rows += LocationPointEntity(
                    id = s.getLong(c("id")), ownerNamespace = s.getText(c("ownerNamespace")),
                    runLocalId = s.getLong(c("runLocalId")), tsEpochMs = s.getLong(c("tsEpochMs")),
                    lat = s.getDouble(c("lat")), lng = s.getDouble(c("lng")), altitude = dblN("altitude"),
                    speed = dblN("speed"), accuracy = dblN("accuracy")?.toFloat(),
                    hr = c("hr").let { if (s.isNull(it)) null else s.getLong(it).toInt() },
                    segmentIndex = s.getLong(c("segmentIndex")).toInt(), locationSource = s.getText(c("locationSource")),
                    validity = s.getText(c("validity")), altitudeSource = s.getText(c("altitudeSource")),
                )
            }
            return rows
        }
    }
}

/** Statements on the runs of one owner, by kind. */
class OwnerStatement<R>(ownerNamespace: String, kind: Int) : RunSql<R>(
    when (kind) {
        /**
         * Kinds 0 and 6 read run lists, 1 a count, 2 and 5 one run or null, and 3 and 4 the number
         * of rows deleted. Kind 0 lists newest first, with localId breaking ties on equal start
         * times.
         */
        0 -> "SELECT * FROM runs WHERE ownerNamespace = ? ORDER BY startedAtEpochMs DESC, localId DESC"
        1 -> "SELECT COUNT(*) FROM runs WHERE ownerNamespace = ?"
        /**
         * Kind 2 gives the latest ended run that is not waiting for deletion.
         */
        2 -> "SELECT * FROM runs WHERE ownerNamespace = ? AND endedAtEpochMs IS NOT NULL AND syncState != 'delete_pending' ORDER BY startedAtEpochMs DESC, localId DESC LIMIT 1"
        /**
         * Kind 3 removes every run of the owner.
         */
        3 -> "DELETE FROM runs WHERE ownerNamespace = ?"
        /**
         * Kind 4 removes only the runs marked server_deleted.
         */
        4 -> "DELETE FROM runs WHERE ownerNamespace = ? AND syncState = 'server_deleted'"
        /**
         * Kind 5 gives the newest run that has not ended.
         */
        5 -> "SELECT * FROM runs WHERE ownerNamespace = ? AND endedAtEpochMs IS NULL ORDER BY startedAtEpochMs DESC, localId DESC LIMIT 1"
        else -> "SELECT * FROM runs WHERE ownerNamespace = ? AND endedAtEpochMs IS NOT NULL AND (syncState IN ('pending', 'failed', 'delete_pending') OR (serverId IS NOT NULL AND noteRevision > noteSyncedRevision AND syncState != 'server_deleted')) ORDER BY startedAtEpochMs ASC"
    },
    listOf(ownerNamespace),
    when (kind) { 0, 6 -> RUNS; 1 -> COUNT; 2, 5 -> RUN; else -> CHANGES },
)

/** Statements on one run (or its points) of one owner, by kind. */
class OwnerRunStatement<R>(kind: Int, ownerNamespace: String, localId: Long) : RunSql<R>(
    when (kind) {
        // Kind 0 deletes the run; its reader (see below) answers whether any row went.
        0 -> "DELETE FROM runs WHERE localId = ? AND ownerNamespace = ?"
        1 -> "SELECT * FROM runs WHERE localId = ? AND ownerNamespace = ?"
        // Points come in time order, and id orders points that share a timestamp.
        2 -> "$POINTS_SQL ORDER BY tsEpochMs ASC, id ASC"
        3 -> "SELECT COUNT(*) FROM location_points WHERE runLocalId = ? AND ownerNamespace = ?"
        // Kinds 4 and 5 give the first and the last point of the run, or null when it has none.
        4 -> "$POINTS_SQL ORDER BY tsEpochMs ASC, id ASC LIMIT 1"
        5 -> "$POINTS_SQL ORDER BY tsEpochMs DESC, id DESC LIMIT 1"
        // Kind 6 gives the run only once it has ended; an open run reads as null.
        6 -> "SELECT * FROM runs WHERE localId = ? AND ownerNamespace = ? AND endedAtEpochMs IS NOT NULL"
        // Kind 7 leaves out points whose validity is rejected.
        7 -> "$POINTS_SQL AND validity != 'rejected' ORDER BY tsEpochMs ASC, id ASC"
        else -> "DELETE FROM location_points WHERE runLocalId = ? AND ownerNamespace = ?"
    },
    listOf(localId, ownerNamespace),
    when (kind) {
        // Wraps CHANGES so that deleting the run yields true when at least one row was removed.
        0 -> { c: SQLiteConnection, s: SQLiteStatement -> (CHANGES(c, s) as Int) > 0 }
        // Any kind above 7 deletes every point of the run and returns how many went.
        1, 6 -> RUN; 2, 7 -> POINTS; 3 -> COUNT; 4, 5 -> POINT; else -> CHANGES
    },
)

/** Finds a run of one owner by server id (kind 0), by client run id (1), or tells whether a server id is stored (2). */
class OwnerKeyStatement<R>(ownerNamespace: String, key: String, kind: Int) : RunSql<R>(
    when (kind) {
        // Kind 1 finds the run by local id and start time, both decoded from the client run id.
        1 -> "SELECT * FROM runs WHERE ownerNamespace = ? AND localId = ? AND startedAtEpochMs = ?"
        // Kind 2 counts rows with this server id; its reader turns the count into count > 0.
        2 -> "SELECT COUNT(*) FROM runs WHERE ownerNamespace = ? AND serverId = ?"
        else -> "SELECT * FROM runs WHERE ownerNamespace = ? AND serverId = ? ORDER BY localId DESC LIMIT 1"
    },
    if (kind == 1) {
        // Client run ids read android-run-<localId>-<startedAt>, both in base 36.
        val parts = key.removePrefix("android-run-").split('-')
        // For example, "android-run-a-1b" binds localId 10 and start 47. A missing or unparsable
        // part binds -1L.
        listOf(ownerNamespace, parts.getOrNull(0)?.toLongOrNull(36) ?: -1L, parts.getOrNull(1)?.toLongOrNull(36) ?: -1L)
    } else {
        // A key that is not a number binds -1L as the server id.
        listOf(ownerNamespace, key.toLongOrNull() ?: -1L)
    },
    when (kind) { 2 -> { c: SQLiteConnection, s: SQLiteStatement -> (COUNT(c, s) as Int) > 0 }; else -> RUN },
)

/** A run by local id alone, whatever its owner. */
class LocalIdStatement<R>(kind: Int, localId: Long) : RunSql<R>(
    "SELECT * FROM runs WHERE localId = ?", listOf(localId), RUN,
)

/** Inserts (op 0) or updates (op 1) a whole run row. */
class RunEntityWrite<R>(private val dao: RunDaoImpl, private val run: RunEntity, private val op: Int) : (SQLiteConnection) -> R {
    // Op 0 returns the new row id from the insert adapter; any other op returns the update
    // adapter's result.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection): R =
        (if (op == 0) dao.runInsertAdapter.insertAndReturnId(connection, run) else dao.runUpdateAdapter.handle(connection, run)) as R
}

/** Inserts one location point. */
class LocationPointInsert<R>(private val dao: RunDaoImpl, kind: Int, private val point: LocationPointEntity) : (SQLiteConnection) -> R {
    /**
     * kind is not used here; the result is the inserted point's row id.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection): R = dao.pointInsertAdapter.insertAndReturnId(connection, point) as R
}

/**
 * Appended to the single-run updates, it binds local id, owner and start time in that order, so
 * each of those argument lists ends with these three.
 */
private const val RUN_KEY = "WHERE localId = ? AND ownerNamespace = ? AND startedAtEpochMs = ?"

/** Ends a run with its sync state and totals. */
class RunStatusWrite(syncState: String, endedAtEpochMs: Long, movingTimeSec: Int, durationSec: Int, localId: Long, ownerNamespace: String, startedAtEpochMs: Long) : RunSql<Int>(
    "UPDATE runs SET endedAtEpochMs = ?, syncState = ?, durationSeconds = ?, movingSeconds = ?, elapsedSeconds = (? - startedAtEpochMs) / 1000 $RUN_KEY",
    listOf(endedAtEpochMs, syncState, durationSec, movingTimeSec, endedAtEpochMs, localId, ownerNamespace, startedAtEpochMs),
    CHANGES,
) {
    /**
     * Takes endedAtEpochMs last and passes everything on to the primary constructor in its order.
     * That constructor binds endedAtEpochMs twice, once for the column and once for
     * elapsedSeconds; the SQL divides as integers, so a run ending 125,500 ms after its start gets
     * 125.
     */
    constructor(syncState: String, movingTimeSec: Int, durationSec: Int, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, endedAtEpochMs: Long) :
        this(syncState, endedAtEpochMs, movingTimeSec, durationSec, localId, ownerNamespace, startedAtEpochMs)
}

/** Sets one text column of a run: 0 recordName, 1 sportType, 2 syncState. */
class RunFieldUpdate(kind: Int, localId: Long, startedAtEpochMs: Long, value: String, ownerNamespace: String) : RunSql<Int>(
    "UPDATE runs SET ${when (kind) { 0 -> "recordName"; 1 -> "sportType"; else -> "syncState" }} = ? $RUN_KEY",
    listOf(value, localId, ownerNamespace, startedAtEpochMs),
    CHANGES,
)

/** Changes nothing; counts 1 while the run still stands as it was started. */
class RunTimestampWrite(ownerNamespace: String, localId: Long, startedAtEpochMs: Long) : RunSql<Int>(
    "UPDATE runs SET syncState = syncState $RUN_KEY", listOf(localId, ownerNamespace, startedAtEpochMs), CHANGES,
)

/** Sets the end and the totals of a run; [order] 0 passes duration first, 1 moving time first. */
class RunCountersWrite(first: Int, second: Int, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, endedAtEpochMs: Long, order: Int) : RunSql<Int>(
    "UPDATE runs SET endedAtEpochMs = ?, durationSeconds = ?, movingSeconds = ?, elapsedSeconds = (? - startedAtEpochMs) / 1000 $RUN_KEY",
    listOf(endedAtEpochMs, if (order == 0) first else second, if (order == 0) second else first, endedAtEpochMs, localId, ownerNamespace, startedAtEpochMs),
    CHANGES,
)

/** Stores the server id and the sync state after an upload. */
class RunTextPairUpdate(serverId: String, localId: Long, startedAtEpochMs: Long, syncState: String, ownerNamespace: String) : RunSql<Int>(
    "UPDATE runs SET serverId = ?, syncState = ?, lastSyncError = NULL $RUN_KEY",
    listOf(serverId.toLong(), syncState, localId, ownerNamespace, startedAtEpochMs),
    CHANGES,
)

/** Ends an open run. */
class RunEndWrite(endedAtEpochMs: Long, localId: Long, startedAtEpochMs: Long, ownerNamespace: String) : RunSql<Int>(
    "UPDATE runs SET endedAtEpochMs = ?, elapsedSeconds = (? - startedAtEpochMs) / 1000 $RUN_KEY AND endedAtEpochMs IS NULL",
    listOf(endedAtEpochMs, endedAtEpochMs, localId, ownerNamespace, startedAtEpochMs),
    CHANGES,
)

/** One page of the run history; RunsByOwnerQuery binds the SQL that getRunHistoryPage builds. */
class RunHistoryQuery(
    sql: String, ownerNamespace: String, sportType: String?, startedFromEpochMs: Long, search: String,
    searchSportTypes: List<String>, size: Int, cursorStartedAtEpochMs: Long?, cursorLocalId: Long?, limit: Int,
) : (SQLiteConnection) -> List<RunEntity> {
    // The query is built once here and run again on each invoke.
    private val query = RunsByOwnerQuery(sql, ownerNamespace, sportType, startedFromEpochMs, search, searchSportTypes, size,
        cursorStartedAtEpochMs, cursorLocalId, limit)

    // Unchecked cast: this assumes RunsByOwnerQuery reads a list of RunEntity.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection): List<RunEntity> = query.invoke(connection) as List<RunEntity>
}
