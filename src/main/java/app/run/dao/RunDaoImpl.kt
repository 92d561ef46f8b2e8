/*
 * Implements the run DAO over a Room database by passing each operation to Room's suspending
 * helpers. Reads hand a statement object to performSuspending as read-only and outside a
 * transaction. Single-statement writes hand one over as writable and inside a transaction.
 * Compound operations run the base class's own version inside performInTransactionSuspending.
 * Statement objects receive the caller's arguments plus an integer, and a few writes also receive
 * this DAO, whose three adapters are its only state besides the database handle. Only
 * getRunHistoryPage builds SQL here, sizing an IN list to the search's sport types and paging by a
 * keyset cursor.
 */
package app.run.dao

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import app.run.queries.GlobalRunQuery
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunDao
import com.example.relay_apk.db.RunEntity

/**
 * The database given to the constructor is stored in applyDeviceConfig and passed as the first
 * argument of every Room helper call below; no method here opens or holds a connection itself.
 */
public class RunDaoImpl(__db: RoomDatabase) : RunDao() {
    val applyDeviceConfig: RoomDatabase = __db

    /**
     * Each adapter is created once when the DAO is built and lives as long as the DAO; the aliases
     * below return these same instances rather than new ones.
     */
    internal val decodeResponse: RunRowInsertAdapter = RunRowInsertAdapter()

    internal val fetchPlanInternal: LocationPointInsertAdapter = LocationPointInsertAdapter()

    internal val buildAndSchedule: RunUpdateAdapter = RunUpdateAdapter()

    /**
     * Each alias is a getter over the field on its line, so both names always reach one object.
     */
    internal val runInsertAdapter get() = decodeResponse
    internal val pointInsertAdapter get() = fetchPlanInternal
    internal val runUpdateAdapter get() = buildAndSchedule

    /**
     * The flags true, false mean read-only and not in a transaction, and every read below uses
     * them. OwnerStatement takes the owner plus an integer, and only that integer separates this
     * call (6) from getRunsByOwner (0), countRunsByOwner (1), getLatestRun (2), deleteRunsByOwner
     * (3), purgeDeletedRuns (4) and getActiveRun (5).
     */
    override suspend fun getRunsPendingSync(ownerNamespace: String): List<RunEntity> =
        performSuspending(applyDeviceConfig, true, false, OwnerStatement(ownerNamespace, 6))

    // Transactional methods run the base implementation inside one database transaction.
    override suspend fun replacePoints(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, points: org.json.JSONArray): Int =
        performInTransactionSuspending(applyDeviceConfig) { super.replacePoints(localId, ownerNamespace, startedAtEpochMs, points) }
    /**
     * Because the base version runs inside one transaction, an exception thrown out of it rolls
     * back every change it made before the failure.
     */
    override suspend fun moveRunsToOwner(fromOwner: String, toOwner: String) =
        performInTransactionSuspending(applyDeviceConfig) { super.moveRunsToOwner(fromOwner, toOwner) }

    /**
     * OwnerRunStatement takes an integer, the owner and the local id. getRun (1), getRunSummary
     * (6) and getRunWithPoints (7) differ only in that integer and in their declared result type.
     */
    override suspend fun getRunSummary(localId: Long, ownerNamespace: String): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(6, ownerNamespace, localId))

    /**
     * The declared result is a list of LocationPointEntity rows; no RunEntity comes back from this
     * call.
     */
    override suspend fun getRunWithPoints(localId: Long, ownerNamespace: String): List<LocationPointEntity> =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(7, ownerNamespace, localId))

    /**
     * The result is nullable and callers must handle it; getFirstLocationPoint passes 4 and this
     * call passes 5 to the same statement class.
     */
    override suspend fun getLastLocationPoint(localId: Long, ownerNamespace: String): LocationPointEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(5, ownerNamespace, localId))

    /**
     * insertLocationPoint runs its one statement directly, but this method delegates to the base
     * class inside a transaction.
     */
    override suspend fun addLocationPoint(point: LocationPointEntity) =
        performInTransactionSuspending(applyDeviceConfig) { super.addLocationPoint(point) }

    /**
     * Writes pass false, true, which means a writable connection inside a transaction. This DAO is
     * handed over with the point, and the Long result is whatever the statement produces.
     */
    override suspend fun insertLocationPoint(point: LocationPointEntity): Long =
        performSuspending(applyDeviceConfig, false, true, LocationPointInsert(this, 0, point))

    override suspend fun saveRun(run: RunEntity) =
        performInTransactionSuspending(applyDeviceConfig) { super.saveRun(run) }

    /**
     * Shares RunEntityWrite with insertRun and differs only in the trailing integer (1 here, 0
     * there); the result is an Int here and a Long from insertRun.
     */
    override suspend fun updateRun(run: RunEntity): Int =
        performSuspending(applyDeviceConfig, false, true, RunEntityWrite(this, run, 1))

    override suspend fun getLatestRun(ownerNamespace: String): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerStatement(ownerNamespace, 2))

    /**
     * Every argument is forwarded unchanged, so the base class decides which columns change;
     * writeSyncFailure takes the same values as a single statement.
     */
    override suspend fun markSyncFailed(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        attemptCount: Int,
        error: String,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.markSyncFailed(localId, ownerNamespace, updatedAtEpochMs, attemptCount, error)
    }

    /**
     * Wrapped like markSyncFailed; writeServerIds takes the identical argument list as one
     * statement.
     */
    override suspend fun markUploaded(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        serverId: String,
        syncState: String,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.markUploaded(localId, ownerNamespace, updatedAtEpochMs, serverId, syncState)
    }

    /**
     * Wraps the base version; writeEndedAt accepts the same four values as a single write.
     */
    override suspend fun finishRun(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.finishRun(localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs)
    }

    /**
     * Looks the run up by owner and local id, unlike getRunByLocalId, which takes no owner.
     */
    override suspend fun getRun(localId: Long, ownerNamespace: String): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(1, ownerNamespace, localId))

    override suspend fun countRunsByOwner(ownerNamespace: String): Int =
        performSuspending(applyDeviceConfig, true, false, OwnerStatement(ownerNamespace, 1))

    override suspend fun getRunsByOwner(ownerNamespace: String): List<RunEntity> =
        performSuspending(applyDeviceConfig, true, false, OwnerStatement(ownerNamespace, 0))

    /**
     * Returns an Int for the same owner and id whose points getLocationPoints (integer 2) returns
     * in full.
     */
    override suspend fun countLocationPoints(localId: Long, ownerNamespace: String): Int =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(3, ownerNamespace, localId))

    override suspend fun getLocationPoints(localId: Long, ownerNamespace: String): List<LocationPointEntity> =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(2, ownerNamespace, localId))

    override suspend fun getFirstLocationPoint(localId: Long, ownerNamespace: String): LocationPointEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerRunStatement(4, ownerNamespace, localId))

    /**
     * Runs the base version in a transaction; writeRecordName passes the same values directly to
     * one update.
     */
    override suspend fun renameRun(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        recordName: String,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.renameRun(localId, ownerNamespace, updatedAtEpochMs, recordName)
    }

    /**
     * Runs the base version in a transaction; writeRunProgress is the direct single-statement
     * write with the same arguments.
     */
    override suspend fun updateRunProgress(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.updateRunProgress(localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, durationSec, movingTimeSec)
    }

    /**
     * OwnerKeyStatement takes the owner, a key string and an integer: 1 here, 0 in
     * findRunByServerId and 2 in existsRunWithServerId, which returns a Boolean.
     */
    override suspend fun findRunByClientKey(ownerNamespace: String, key: String): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerKeyStatement(ownerNamespace, key, 1))

    /**
     * Returns one page of history. For the next page, pass the startedAtEpochMs and localId of the
     * last row received as the cursor; for the first page, pass nulls.
     */
    override suspend fun getRunHistoryPage(
        ownerNamespace: String,
        sportType: String?,
        search: String,
        searchSportTypes: List<String>,
        startedFromEpochMs: Long,
        cursorStartedAtEpochMs: Long?,
        cursorLocalId: Long?,
        limit: Int,
    ): List<RunEntity> {
        // Only runs with endedAtEpochMs set, a positive start and a syncState other than
        // 'delete_pending' qualify. A null sportType turns the sport filter off because "? IS
        // NULL" is true. The columns are lowercased inside the SQL, so the bound search text
        // matches only where its own letters are lowercase.
        val builder = StringBuilder("SELECT * FROM runs\n        WHERE ownerNamespace = ?\n          AND endedAtEpochMs IS NOT NULL\n          AND startedAtEpochMs > 0\n          AND syncState != 'delete_pending'\n          AND (? IS NULL OR sportType = ?)\n          AND startedAtEpochMs >= ?\n          AND (? = ''\n               OR instr(lower(coalesce(recordName, '')), ?) > 0\n               OR instr(lower(coalesce(sportType, '')), ?) > 0\n               OR sportType IN (")
        // One placeholder per sport type matched by the search.
        val size = searchSportTypes.size
        // Worked example: searchSportTypes ["run", "walk"] gives size 2, so the list reads
        // "sportType IN (?,?)".
        appendPlaceholders(builder, size)
        // Rows must come strictly after the cursor in the ORDER BY order. With cursor (1000, 42),
        // a row starting at 999 passes and a row at 1000 with localId 41 passes, while localId 42
        // or 43 at 1000 is excluded. A null cursor start makes the first branch true. The localId
        // tie-break keeps runs that share a start time from being repeated or skipped across
        // pages.
        val sql = builder.append("))").append("\n").append("          AND (").append("?").append(" IS NULL")
            .append("\n").append("               OR startedAtEpochMs < ").append("?").append("\n")
            .append("               OR (startedAtEpochMs = ").append("?").append(" AND localId < ").append("?")
            .append("))").append("\n").append("        ORDER BY startedAtEpochMs DESC, localId DESC LIMIT ")
            .append("?").toString()
        // The SQL holds 12 + size placeholders, bound in this order: owner, sport type twice,
        // start floor, search three times, the list items, cursor start three times, cursor id,
        // limit. Two matched sport types give 14.
        return performSuspending(
            applyDeviceConfig,
            true,
            false,
            RunHistoryQuery(
                sql,
                ownerNamespace,
                sportType,
                startedFromEpochMs,
                search,
                searchSportTypes,
                size,
                cursorStartedAtEpochMs,
                cursorLocalId,
                limit,
            ),
        )
    }

    override suspend fun findRunByServerId(ownerNamespace: String, serverId: String): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerKeyStatement(ownerNamespace, serverId, 0))

    /**
     * Runs the base version in a transaction; writeRunStatus is the direct write taking the same
     * seven values.
     */
    override suspend fun updateRunStatus(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        syncState: String,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.updateRunStatus(
            localId,
            ownerNamespace,
            updatedAtEpochMs,
            endedAtEpochMs,
            syncState,
            durationSec,
            movingTimeSec,
        )
    }

    /**
     * No owner is passed here: GlobalRunQuery takes only an integer, 4 here and 5 in countAllRuns.
     */
    override suspend fun getAllRuns(): List<RunEntity> =
        performSuspending(applyDeviceConfig, true, false, GlobalRunQuery(4))

    /**
     * Runs the base version in a transaction; writeRunTotals takes the same arguments as a single
     * write.
     */
    override suspend fun updateRunTotals(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.updateRunTotals(localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, durationSec, movingTimeSec)
    }

    /**
     * No owner argument is taken, so the run is found by local id alone.
     */
    override suspend fun getRunByLocalId(localId: Long): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, LocalIdStatement(0, localId))

    /**
     * Runs the base version in a transaction; this class declares no single-statement distance
     * write.
     */
    override suspend fun updateRunDistance(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        distanceMeters: Double,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.updateRunDistance(localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, distanceMeters)
    }

    /**
     * Runs the base version in a transaction; writeRunStatusAndTotals is the matching direct
     * write.
     */
    override suspend fun updateRunStatusAndTotals(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        syncState: String,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.updateRunStatusAndTotals(
            localId,
            ownerNamespace,
            updatedAtEpochMs,
            endedAtEpochMs,
            syncState,
            durationSec,
            movingTimeSec,
        )
    }

    /**
     * History pages exclude rows whose syncState is 'delete_pending', so the state the base
     * version sets decides whether the run still shows up in getRunHistoryPage.
     */
    override suspend fun markDeletePending(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        performInTransactionSuspending(applyDeviceConfig) {
            super.markDeletePending(localId, ownerNamespace, updatedAtEpochMs)
        }

    override suspend fun countAllRuns(): Int =
        performSuspending(applyDeviceConfig, true, false, GlobalRunQuery(5))

    /**
     * Returns a Boolean through OwnerKeyStatement's integer 2, where findRunByServerId returns a
     * nullable run for the same owner and id.
     */
    override suspend fun existsRunWithServerId(ownerNamespace: String, serverId: String): Boolean =
        performSuspending(applyDeviceConfig, true, false, OwnerKeyStatement(ownerNamespace, serverId, 2))

    override suspend fun getActiveRun(ownerNamespace: String): RunEntity? =
        performSuspending(applyDeviceConfig, true, false, OwnerStatement(ownerNamespace, 5))

    /**
     * Runs the base version in a transaction; writeSportType is the direct write.
     */
    override suspend fun changeSportType(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        sportType: String,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.changeSportType(localId, ownerNamespace, updatedAtEpochMs, sportType)
    }

    /**
     * Runs the base version in a transaction and takes the same three values as markDeletePending
     * and touchRun.
     */
    override suspend fun restoreRun(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        performInTransactionSuspending(applyDeviceConfig) {
            super.restoreRun(localId, ownerNamespace, updatedAtEpochMs)
        }

    /**
     * Returns a Long, while updateRun, using the same statement class, returns an Int.
     */
    override suspend fun insertRun(run: RunEntity): Long =
        performSuspending(applyDeviceConfig, false, true, RunEntityWrite(this, run, 0))

    /**
     * Runs the base clearAll as one transaction, so an exception inside it rolls back all of its
     * changes.
     */
    override suspend fun clearAll() =
        performInTransactionSuspending(applyDeviceConfig) { super.clearAll() }

    /**
     * A single writable statement in a transaction with no base-class logic; the status and
     * counter values go to RunStatusWrite together with the keys.
     */
    override suspend fun writeRunStatus(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        syncState: String,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunStatusWrite(syncState, endedAtEpochMs, movingTimeSec, durationSec, localId, ownerNamespace, updatedAtEpochMs),
    )

    /**
     * RunFieldUpdate carries one text value. Its integer is 0 in writeRecordName, 1 here and 2 in
     * writeSyncState, and the text is the record name, sport type and sync state in those calls.
     */
    override suspend fun writeSportType(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        sportType: String,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunFieldUpdate(1, localId, updatedAtEpochMs, sportType, ownerNamespace),
    )

    /**
     * Runs the base version in a transaction, so an exception inside it rolls back whatever it had
     * changed.
     */
    override suspend fun deleteOwnerData(ownerNamespace: String) =
        performInTransactionSuspending(applyDeviceConfig) { super.deleteOwnerData(ownerNamespace) }

    /**
     * Passes only the owner, local id and timestamp to one statement; touchRun takes the same
     * arguments but runs the base version.
     */
    override suspend fun writeUpdatedAt(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        performSuspending(applyDeviceConfig, false, true, RunTimestampWrite(ownerNamespace, localId, updatedAtEpochMs))

    /**
     * RunCountersWrite gets integer 1 here and 0 in writeRunProgress.
     */
    override suspend fun writeRunTotals(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunCountersWrite(movingTimeSec, durationSec, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, 1),
    )

    /**
     * Returns an Int; purgeDeletedRuns uses the same statement class with integer 4.
     */
    override suspend fun deleteRunsByOwner(ownerNamespace: String): Int =
        performSuspending(applyDeviceConfig, false, true, OwnerStatement(ownerNamespace, 3))

    override suspend fun writeSyncState(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        syncState: String,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunFieldUpdate(2, localId, updatedAtEpochMs, syncState, ownerNamespace),
    )

    /**
     * Uses the same OwnerRunStatement class as the reads, but as a write (false, true) with
     * integer 8, and returns an Int.
     */
    override suspend fun deleteLocationPoints(localId: Long, ownerNamespace: String): Int =
        performSuspending(applyDeviceConfig, false, true, OwnerRunStatement(8, ownerNamespace, localId))

    override suspend fun writeRunProgress(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunCountersWrite(durationSec, movingTimeSec, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, 0),
    )

    /**
     * Uses OwnerRunStatement with integer 0 as a write and returns a Boolean rather than a count.
     */
    override suspend fun deleteRun(localId: Long, ownerNamespace: String): Boolean =
        performSuspending(applyDeviceConfig, false, true, OwnerRunStatement(0, ownerNamespace, localId))

    /**
     * One statement receives the attempt count and error for the owner's run; markSyncFailed wraps
     * the base version with the same values.
     */
    override suspend fun writeSyncFailure(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        attemptCount: Int,
        error: String,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunSyncStateUpdate(attemptCount, localId, updatedAtEpochMs, error, ownerNamespace),
    )

    override suspend fun purgeDeletedRuns(ownerNamespace: String): Int =
        performSuspending(applyDeviceConfig, false, true, OwnerStatement(ownerNamespace, 4))

    override suspend fun writeRecordName(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        recordName: String,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunFieldUpdate(0, localId, updatedAtEpochMs, recordName, ownerNamespace),
    )

    /**
     * Runs the base version in one transaction, so whatever it deletes is committed or rolled back
     * as a unit.
     */
    override suspend fun deleteRunWithPoints(localId: Long, ownerNamespace: String) =
        performInTransactionSuspending(applyDeviceConfig) { super.deleteRunWithPoints(localId, ownerNamespace) }

    /**
     * One statement receives both serverId and syncState, so both values go in a single write.
     */
    override suspend fun writeServerIds(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        serverId: String,
        syncState: String,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunTextPairUpdate(serverId, localId, updatedAtEpochMs, syncState, ownerNamespace),
    )

    /**
     * Passes the end time, local id, update time and owner to one statement.
     */
    override suspend fun writeEndedAt(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunEndWrite(endedAtEpochMs, localId, updatedAtEpochMs, ownerNamespace),
    )

    override suspend fun touchRun(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        performInTransactionSuspending(applyDeviceConfig) {
            super.touchRun(localId, ownerNamespace, updatedAtEpochMs)
        }

    /**
     * A direct write that shares the RunStatusWrite class with writeRunStatus.
     */
    override suspend fun writeRunStatusAndTotals(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        syncState: String,
        durationSec: Int,
        movingTimeSec: Int,
    ) = performSuspending(
        applyDeviceConfig,
        false,
        true,
        RunStatusWrite(syncState, movingTimeSec, durationSec, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs),
    )

    /**
     * Every value, the nullable ones included, is forwarded unchanged inside one transaction; the
     * base version decides how nulls are treated.
     */
    override suspend fun updateRunDetails(
        localId: Long,
        ownerNamespace: String,
        updatedAtEpochMs: Long,
        endedAtEpochMs: Long,
        distanceMeters: Double,
        durationSec: Int?,
        movingTimeSec: Int?,
        calories: Int?,
        manual: Boolean,
        avgSpeedMps: Double?,
        pausedMs: Long?,
        elevationGainM: Double?,
        elevationLossM: Double?,
        recordName: String?,
        avgHeartRate: Int?,
        maxHeartRate: Int?,
        notes: String?,
        perceivedEffort: String?,
        mood: String?,
        avgCadence: Int?,
        steps: Int?,
        indoor: Boolean?,
    ) = performInTransactionSuspending(applyDeviceConfig) {
        super.updateRunDetails(
            localId,
            ownerNamespace,
            updatedAtEpochMs,
            endedAtEpochMs,
            distanceMeters,
            durationSec,
            movingTimeSec,
            calories,
            manual,
            avgSpeedMps,
            pausedMs,
            elevationGainM,
            elevationLossM,
            recordName,
            avgHeartRate,
            maxHeartRate,
            notes,
            perceivedEffort,
            mood,
            avgCadence,
            steps,
            indoor,
        )
    }
}
