/*
 * Declares the run and location point queries as abstract statements and builds the app's run
 * operations on top of them. Most open methods hand off to companion functions, many of which read
 * the row first. They refuse the write when the run is missing, has another start time, or is in a
 * state that forbids it, such as delete_pending, and then return 0, -1, false or null. Inside the
 * class, a call that passes the DAO as its first argument reaches the companion function of that
 * name, not the abstract member. The plain suspend functions are other names for the same queries,
 * plus edits that copy the stored entity and write it back whole through updateRun.
 */
package com.example.relay_apk.db

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data access for runs and their location points. RunDaoImpl runs the single statements; the open
 * methods are the multi-step bodies that RunDaoImpl wraps in one transaction. Every write is keyed
 * by localId, ownerNamespace and, where given, the run's start time (the updatedAtEpochMs or
 * startedAt argument), so a row that was replaced in between is never touched.
 */
abstract class RunDao {

    abstract suspend fun getRunsPendingSync(ownerNamespace: String): List<RunEntity>
    abstract suspend fun getRunSummary(localId: Long, ownerNamespace: String): RunEntity?
    abstract suspend fun getRunWithPoints(localId: Long, ownerNamespace: String): List<LocationPointEntity>
    abstract suspend fun getLastLocationPoint(localId: Long, ownerNamespace: String): LocationPointEntity?
    abstract suspend fun insertLocationPoint(point: LocationPointEntity): Long
    /**
     * Writes the whole entity; callers here treat a result above 0 as the row having been found
     * and written.
     */
    abstract suspend fun updateRun(run: RunEntity): Int
    abstract suspend fun getLatestRun(ownerNamespace: String): RunEntity?
    abstract suspend fun getRun(localId: Long, ownerNamespace: String): RunEntity?
    abstract suspend fun countRunsByOwner(ownerNamespace: String): Int
    abstract suspend fun getRunsByOwner(ownerNamespace: String): List<RunEntity>
    abstract suspend fun countLocationPoints(localId: Long, ownerNamespace: String): Int
    abstract suspend fun getLocationPoints(localId: Long, ownerNamespace: String): List<LocationPointEntity>
    abstract suspend fun getFirstLocationPoint(localId: Long, ownerNamespace: String): LocationPointEntity?
    abstract suspend fun findRunByClientKey(ownerNamespace: String, key: String): RunEntity?
    abstract suspend fun getRunHistoryPage(
        ownerNamespace: String, sportType: String?, search: String, searchSportTypes: List<String>,
        startedFromEpochMs: Long, cursorStartedAtEpochMs: Long?, cursorLocalId: Long?, limit: Int,
    ): List<RunEntity>
    abstract suspend fun findRunByServerId(ownerNamespace: String, serverId: String): RunEntity?
    abstract suspend fun getAllRuns(): List<RunEntity>
    /**
     * The only single-run lookup here without an owner, so it can return a row of any namespace.
     */
    abstract suspend fun getRunByLocalId(localId: Long): RunEntity?
    abstract suspend fun countAllRuns(): Int
    abstract suspend fun existsRunWithServerId(ownerNamespace: String, serverId: String): Boolean
    abstract suspend fun getActiveRun(ownerNamespace: String): RunEntity?
    abstract suspend fun insertRun(run: RunEntity): Long
    /**
     * The write statements take the key arguments and return an Int that callers compare with 0;
     * the state checks are made by the methods below before they call these.
     */
    abstract suspend fun writeRunStatus(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, syncState: String, durationSec: Int, movingTimeSec: Int): Int
    abstract suspend fun writeSportType(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, sportType: String): Int
    abstract suspend fun writeUpdatedAt(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long): Int
    abstract suspend fun writeRunTotals(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, durationSec: Int, movingTimeSec: Int): Int
    /**
     * Used both by the clear-all path, once per owner, and by the per-owner delete.
     */
    abstract suspend fun deleteRunsByOwner(ownerNamespace: String): Int
    abstract suspend fun writeSyncState(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, syncState: String): Int
    /**
     * Its result is counted into the total that companion saveRun returns.
     */
    abstract suspend fun deleteLocationPoints(localId: Long, ownerNamespace: String): Int
    abstract suspend fun writeRunProgress(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, durationSec: Int, movingTimeSec: Int): Int
    abstract suspend fun deleteRun(localId: Long, ownerNamespace: String): Boolean
    abstract suspend fun writeSyncFailure(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, attemptCount: Int, error: String): Int
    abstract suspend fun purgeDeletedRuns(ownerNamespace: String): Int
    abstract suspend fun writeRecordName(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, recordName: String): Int
    abstract suspend fun writeServerIds(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, serverId: String, syncState: String): Int
    abstract suspend fun writeEndedAt(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long): Int
    abstract suspend fun writeRunStatusAndTotals(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, syncState: String, durationSec: Int, movingTimeSec: Int): Int

    // Multi-step bodies; RunDaoImpl runs each inside one transaction.
    open suspend fun moveRunsToOwner(fromOwner: String, toOwner: String) = summarizeRun(this, fromOwner, toOwner)
    /**
     * Reaches the two-argument companion function, so the open-run check runs before the
     * one-argument insert.
     */
    open suspend fun addLocationPoint(point: LocationPointEntity) = insertLocationPoint(this, point)
    /**
     * localId 0 means the run was never stored, so the new id is returned. Otherwise the row is
     * updated and its own id is returned, whether or not the update matched a row.
     */
    open suspend fun saveRun(run: RunEntity): Long =
        if (run.localId == 0L) insertRun(run) else run.localId.also { updateRun(run) }
    /**
     * A run that is synced, delete_pending or server_deleted keeps its state and gives 0; the
     * stored error is cut to 200 characters.
     */
    open suspend fun markSyncFailed(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, attemptCount: Int, error: String) =
        updateRunSummary(this, localId, ownerNamespace, updatedAtEpochMs, attemptCount, error)
    /**
     * Needs a positive numeric serverId and a finished run that is neither delete_pending nor
     * server_deleted.
     */
    open suspend fun markUploaded(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, serverId: String, syncState: String) =
        updateRunFields(this, localId, ownerNamespace, updatedAtEpochMs, serverId, syncState)
    /**
     * The companion sets the end only once; a run that already ended gives 0, and so does an end
     * earlier than the run's start.
     */
    open suspend fun finishRun(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long) =
        updateRunTiming(this, localId, ownerNamespace, endedAtEpochMs, updatedAtEpochMs)
    /**
     * Only a finished run can be renamed, and a missing or open run gives 0. The name is trimmed
     * and then cut to 60 characters, so "  Tempo  " is stored as "Tempo".
     */
    open suspend fun renameRun(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, recordName: String) =
        if (getRun(localId, ownerNamespace)?.endedAtEpochMs == null) 0
        else writeRecordName(localId, ownerNamespace, updatedAtEpochMs, recordName.trim().take(60))
    /**
     * Refused for a finished run or for a negative duration or moving time.
     */
    open suspend fun updateRunProgress(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, durationSec: Int, movingTimeSec: Int) =
        queryRun(this, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, durationSec, movingTimeSec)
    /**
     * The companion deleteRun writes status and totals and deletes nothing. It refuses a null
     * state, a run marked delete_pending, and an end before the stored start.
     */
    open suspend fun updateRunStatus(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, syncState: String, durationSec: Int, movingTimeSec: Int) =
        deleteRun(this, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, syncState, durationSec, movingTimeSec)
    /**
     * A run marked for deletion keeps its totals. A missing run passes this check and is left to
     * writeRunTotals.
     */
    open suspend fun updateRunTotals(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, durationSec: Int, movingTimeSec: Int) =
        if (getRun(localId, ownerNamespace)?.syncState == "delete_pending") 0
        else writeRunTotals(localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, durationSec, movingTimeSec)
    /**
     * Needs the start time to match and a distance that is neither negative nor NaN; it also sets
     * the end time from the argument.
     */
    open suspend fun updateRunDistance(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, distanceMeters: Double) =
        updateRun(this, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, distanceMeters)
    /**
     * Same delete_pending guard as updateRunTotals, but it also writes the sync state with the
     * totals.
     */
    open suspend fun updateRunStatusAndTotals(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, syncState: String, durationSec: Int, movingTimeSec: Int) =
        if (getRun(localId, ownerNamespace)?.syncState == "delete_pending") 0
        else writeRunStatusAndTotals(localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, syncState, durationSec, movingTimeSec)
    /**
     * Only a finished run that is not yet marked can be marked, so a second call gives 0.
     */
    open suspend fun markDeletePending(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        findRun(this, localId, ownerNamespace, updatedAtEpochMs)
    /**
     * A blank sport type such as "  " is ignored with 0.
     */
    open suspend fun changeSportType(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, sportType: String) =
        if (sportType.isBlank()) 0 else writeSportType(localId, ownerNamespace, updatedAtEpochMs, sportType)
    /**
     * Undoes the delete_pending mark; a run that is not marked gives 0.
     */
    open suspend fun restoreRun(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        listRuns(this, localId, ownerNamespace, updatedAtEpochMs)
    /**
     * Deletes every owner's runs, one owner at a time.
     */
    open suspend fun clearAll() = countRuns(this)
    /**
     * A null owner cannot reach here, so this always runs deleteRunsByOwner.
     */
    open suspend fun deleteOwnerData(ownerNamespace: String) = removeRuns(this, ownerNamespace)
    /**
     * The points are deleted first. The result is 1 plus their count when the run row is also
     * deleted, otherwise 0.
     */
    open suspend fun deleteRunWithPoints(localId: Long, ownerNamespace: String) = saveRun(this, localId, ownerNamespace)
    /**
     * Has no state check of its own; the result comes straight from writeUpdatedAt.
     */
    open suspend fun touchRun(localId: Long, ownerNamespace: String, updatedAtEpochMs: Long) =
        loadRun(this, localId, ownerNamespace, updatedAtEpochMs)
    /**
     * The run must match the given start time. Null optional fields keep their stored values, and
     * the duration and pace are derived when not given.
     */
    open suspend fun updateRunDetails(
        localId: Long, ownerNamespace: String, updatedAtEpochMs: Long, endedAtEpochMs: Long, distanceMeters: Double,
        durationSec: Int?, movingTimeSec: Int?, calories: Int?, manual: Boolean, avgSpeedMps: Double?, pausedMs: Long?,
        elevationGainM: Double?, elevationLossM: Double?, recordName: String?, avgHeartRate: Int?, maxHeartRate: Int?,
        notes: String?, perceivedEffort: String?, mood: String?, avgCadence: Int?, steps: Int?, indoor: Boolean?,
    ) = insertRun(
        this, localId, ownerNamespace, updatedAtEpochMs, endedAtEpochMs, distanceMeters, durationSec, movingTimeSec,
        calories, manual, avgSpeedMps, pausedMs, elevationGainM, elevationLossM, recordName, avgHeartRate,
        maxHeartRate, notes, perceivedEffort, mood, avgCadence, steps, indoor,
    )

    /**
     * Replaces the points of a finished run with the uploaded track (the cloud copy's point
     * objects: t, lat, lng, segment_id, alt, hr, accuracy_m, validity, altitude_source). Nothing is
     * written unless the row still exists with this start time; the number of points written.
     */
    open suspend fun replacePoints(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, points: JSONArray): Int {
        val run = getRun(localId, ownerNamespace) ?: return 0
        if (run.startedAtEpochMs != startedAtEpochMs) return 0
        // The old points are removed before any new entry is checked, so an array with no usable
        // entry leaves the run with no points.
        deleteLocationPoints(localId, ownerNamespace)
        var written = 0
        for (i in 0 until points.length()) {
            // Entries that are not JSON objects are skipped.
            val item = points.optJSONObject(i) ?: continue
            val lat = item.optDouble("lat", Double.NaN)
            val lng = item.optDouble("lng", Double.NaN)
            val time = item.optLong("t", 0L)
            // Needs finite lat and lng and a positive t; for example {"lat":30.1,"lng":120.2} with
            // no t reads t as 0 and is skipped.
            if (!lat.isFinite() || !lng.isFinite() || time <= 0L) continue
            // Inserted through the one-argument statement, without the open-run check, so a
            // finished run can take the uploaded track. An optional value that is absent or not
            // numeric is read as NaN and then stored as null; hr is kept only when it is a JSON
            // number.
            insertLocationPoint(
                LocationPointEntity(
                    ownerNamespace = ownerNamespace, runLocalId = localId, tsEpochMs = time, lat = lat, lng = lng,
                    altitude = item.optDouble("alt", Double.NaN).takeIf { it.isFinite() },
                    speed = item.optDouble("speed", Double.NaN).takeIf { it.isFinite() },
                    accuracy = item.optDouble("accuracy_m", Double.NaN).takeIf { it.isFinite() }?.toFloat(),
                    hr = (item.opt("hr") as? Number)?.toInt(),
                    segmentIndex = item.optInt("segment_id", 0),
                    locationSource = "cloud",
                    validity = item.optString("validity", "unknown"),
                    altitudeSource = item.optString("altitude_source", "unavailable"),
                )
            )
            written++
        }
        // Counts only the inserted points, so skipped entries make it smaller than
        // points.length().
        return written
    }

    // The names the screens and workers call.
    suspend fun insert(run: RunEntity): Long = insertRun(run)
    /**
     * This and the aliases below that take an owner forward to getRun; they differ only in name.
     */
    suspend fun findRun(localId: Long, ownerNamespace: String) = getRun(localId, ownerNamespace)
    /**
     * No owner filter, so the row can belong to any namespace.
     */
    suspend fun findRun(localId: Long) = getRunByLocalId(localId)
    /** The owner's run that is still being recorded. */
    suspend fun findRun(ownerNamespace: String) = getActiveRun(ownerNamespace)
    /**
     * Same owner-scoped lookup as findRun(localId, ownerNamespace).
     */
    suspend fun findRunById(localId: Long, ownerNamespace: String) = getRun(localId, ownerNamespace)
    suspend fun findByLocalId(localId: Long, ownerNamespace: String) = getRun(localId, ownerNamespace)
    suspend fun getByLocalId(localId: Long, ownerNamespace: String) = getRun(localId, ownerNamespace)
    suspend fun getRunByLocalIdForOwner(localId: Long, ownerNamespace: String) = getRun(localId, ownerNamespace)
    suspend fun loadRunDetails(localId: Long, ownerNamespace: String) = getLocationPoints(localId, ownerNamespace)
    /**
     * The key and owner arguments are reordered for findRunByClientKey.
     */
    suspend fun findRunByKey(key: String, ownerNamespace: String) = findRunByClientKey(ownerNamespace, key)
    suspend fun findByRunKey(ownerNamespace: String, key: String) = findRunByClientKey(ownerNamespace, key)
    suspend fun findRunByClientRunId(ownerNamespace: String, clientRunId: String) = findRunByClientKey(ownerNamespace, clientRunId)
    suspend fun findByClientRunId(ownerNamespace: String, clientRunId: String) = findRunByClientKey(ownerNamespace, clientRunId)
    /**
     * A numeric serverId is looked up as its decimal string, so 42 is searched as "42".
     */
    suspend fun findRunByServerId(serverId: Long, ownerNamespace: String) = findRunByServerId(ownerNamespace, serverId.toString())
    suspend fun findByServerId(serverId: Long, ownerNamespace: String) = findRunByServerId(ownerNamespace, serverId.toString())
    suspend fun getRunByServerId(serverId: Long, ownerNamespace: String) = findRunByServerId(ownerNamespace, serverId.toString())
    /**
     * Loads all of the owner's runs and keeps the first with exactly this start time; when two
     * runs share it, getRunsByOwner's order decides.
     */
    suspend fun findRunByStartedAt(startedAtEpochMs: Long, ownerNamespace: String) =
        getRunsByOwner(ownerNamespace).firstOrNull { it.startedAtEpochMs == startedAtEpochMs }
    suspend fun findByStartedAt(startedAtEpochMs: Long, ownerNamespace: String) = findRunByStartedAt(startedAtEpochMs, ownerNamespace)
    /**
     * Null when the stored serverId differs from the given one, including when none is stored yet.
     */
    suspend fun findLinkedRun(localId: Long, ownerNamespace: String, serverId: Long) =
        getRun(localId, ownerNamespace)?.takeIf { it.serverId == serverId }
    /**
     * Needs a finished run that started at or after startedAfterMs; the points come from a second
     * read.
     */
    suspend fun findCompletedRun(localId: Long, ownerNamespace: String, startedAfterMs: Long): Pair<RunEntity, List<LocationPointEntity>>? {
        val run = getRun(localId, ownerNamespace)
            ?.takeIf { it.endedAtEpochMs != null && it.startedAtEpochMs >= startedAfterMs } ?: return null
        return run to getLocationPoints(localId, ownerNamespace)
    }
    /**
     * The count and point-list aliases from here on forward to countLocationPoints or
     * getLocationPoints unchanged.
     */
    suspend fun countPoints(localId: Long, ownerNamespace: String) = countLocationPoints(localId, ownerNamespace)
    suspend fun countByLocalId(localId: Long, ownerNamespace: String) = countLocationPoints(localId, ownerNamespace)
    suspend fun loadLocationPoints(localId: Long, ownerNamespace: String) = getLocationPoints(localId, ownerNamespace)
    suspend fun getPoints(localId: Long, ownerNamespace: String) = getLocationPoints(localId, ownerNamespace)
    suspend fun getPointsForRun(localId: Long, ownerNamespace: String) = getLocationPoints(localId, ownerNamespace)
    /**
     * Same list as getRunsByOwner, under the name the screens use.
     */
    suspend fun getAccountRuns(ownerNamespace: String) = getRunsByOwner(ownerNamespace)
    /** The runs kept on this device under deviceId, or under accountId when no device id is given. */
    suspend fun getDeviceRuns(accountId: String, deviceId: String?) = getRunsByOwner(deviceId ?: accountId)
    /** The runs recorded on this phone before accounts, newest first. */
    suspend fun recentRuns() = getRunsByOwner(app.achievements.AppSupport.UNCLAIMED_NAMESPACE)
    /**
     * Counts the owner's runs; the no-argument clearAll is a different operation.
     */
    suspend fun countRuns(ownerNamespace: String) = countRunsByOwner(ownerNamespace)
    /**
     * Removes every owner's runs, not just one owner's.
     */
    suspend fun deleteAll() = clearAll()
    /** The owner's last five finished outdoor runs of the sport recorded by the phone's location, as the history pacer follows them. */
    suspend fun loadRecentRuns(ownerNamespace: String, sportType: String) =
        getRunsByOwner(ownerNamespace).filter {
            // Keeps runs of exactly this sport type that are not indoor, have phone as source,
            // have ended and have a duration above 0; take(5) then keeps the first five in
            // getRunsByOwner's order.
            it.sportType == sportType && !it.indoorMode && it.source == "phone" && it.endedAtEpochMs != null && it.durationSeconds > 0
        }.take(5)
    suspend fun findAllForRun(localId: Long, ownerNamespace: String) = getLocationPoints(localId, ownerNamespace)
    suspend fun queryHistory(
        ownerNamespace: String, sportType: String?, search: String, searchSportTypes: List<String>,
        startedFromEpochMs: Long, cursorStartedAtEpochMs: Long?, cursorLocalId: Long?, limit: Int,
    ) = getRunHistoryPage(ownerNamespace, sportType, search, searchSportTypes, startedFromEpochMs, cursorStartedAtEpochMs, cursorLocalId, limit)
    /**
     * Checks the start time before deleting anything, so a missing row, or one with another start,
     * gives false and keeps its points.
     */
    suspend fun deleteRun(localId: Long, ownerNamespace: String, startedAtEpochMs: Long): Boolean =
        getRun(localId, ownerNamespace)?.takeIf { it.startedAtEpochMs == startedAtEpochMs } != null &&
            deleteRunWithPoints(localId, ownerNamespace) > 0
    /**
     * Deletes with no start-time check.
     */
    suspend fun discardInRoom(localId: Long, ownerNamespace: String) = deleteRunWithPoints(localId, ownerNamespace) > 0
    /**
     * Removes the run and its points through the start-time-checked deleteRun.
     */
    suspend fun markRunDiscarded(localId: Long, ownerNamespace: String, startedAtEpochMs: Long) =
        deleteRun(localId, ownerNamespace, startedAtEpochMs)
    /**
     * True only when writeSyncState reports a change; the start time is passed on as the write's
     * key.
     */
    suspend fun markDeleteIntent(localId: Long, ownerNamespace: String, startedAtEpochMs: Long) =
        markDeletePending(localId, ownerNamespace, startedAtEpochMs) > 0
    /**
     * Needs a finished run with this start time that is neither delete_pending nor server_deleted.
     * A null error clears the stored one.
     */
    suspend fun markFailed(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, syncState: String, error: String?): Boolean {
        val run = getRun(localId, ownerNamespace)?.takeIf { it.startedAtEpochMs == startedAtEpochMs && it.endedAtEpochMs != null }
        if (run == null || run.syncState == "delete_pending" || run.syncState == "server_deleted") return false
        return updateRun(run.copy(syncState = syncState, lastSyncError = error)) > 0
    }
    /**
     * Same checks and write as markFailed.
     */
    suspend fun markFinished(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, syncState: String, error: String?) =
        markFailed(localId, ownerNamespace, startedAtEpochMs, syncState, error)
    /**
     * Matches the run by its start time.
     */
    suspend fun linkServerId(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, serverId: Long): Boolean {
        val run = getRun(localId, ownerNamespace)?.takeIf { it.startedAtEpochMs == startedAtEpochMs } ?: return false
        // A run already linked to another server id is refused; the same id again just rewrites
        // the state.
        if (run.serverId != null && run.serverId != serverId) return false
        // A delete_pending run keeps that state, so its deletion is not lost; any other state
        // becomes synced and the error is cleared.
        return updateRun(run.copy(serverId = serverId,
            syncState = if (run.syncState == "delete_pending") run.syncState else "synced", lastSyncError = null)) > 0
    }
    /** Stores the note the server confirmed, unless a newer local edit is still waiting to upload. */
    suspend fun updateNote(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, serverId: Long, note: String?, noteRevision: Int, serverNoteRevision: Int): Boolean {
        // Needs the start time and the server id to match.
        val run = getRun(localId, ownerNamespace)?.takeIf { it.startedAtEpochMs == startedAtEpochMs && it.serverId == serverId } ?: return false
        // A local edit still waiting (noteRevision differs from noteSyncedRevision) wins, as does
        // a newer stored server revision. For example, stored server revision 5 with incoming 4 is
        // refused.
        if (run.noteRevision != run.noteSyncedRevision || run.serverNoteRevision > serverNoteRevision) return false
        // max keeps revisions from going down, so a local revision higher than the incoming one is
        // kept.
        return updateRun(run.copy(note = note, noteRevision = maxOf(run.noteRevision, noteRevision),
            noteSyncedRevision = maxOf(run.noteSyncedRevision, noteRevision), serverNoteRevision = serverNoteRevision, noteSyncError = null)) > 0
    }
    /** Moves a finished run of this device's namespace to the signed-in owner. */
    suspend fun claimRun(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, newOwner: String): Boolean {
        // Only a finished run with this start time is moved.
        val run = getRun(localId, ownerNamespace)?.takeIf { it.startedAtEpochMs == startedAtEpochMs && it.endedAtEpochMs != null } ?: return false
        // The points are read under the old owner before the row moves, so they can be copied
        // across afterwards.
        val points = getLocationPoints(localId, ownerNamespace)
        if (updateRun(run.copy(ownerNamespace = newOwner)) == 0) return false
        deleteLocationPoints(localId, ownerNamespace)
        // Each copy gets id 0 and the new owner; the old rows were deleted just before.
        points.forEach { insertLocationPoint(it.copy(id = 0, ownerNamespace = newOwner)) }
        return true
    }
    /** Sets a local note edit: the revision grows so the uploader sends it. */
    /** The note of a finished run, keyed by its start time; a new revision to sync to the server. */
    suspend fun updateRunByUserKey(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, note: String): Boolean {
        // Bumps noteRevision by one, for example 3 to 4, so it differs from noteSyncedRevision
        // until updateNote records the server's answer.
        val run = getRun(localId, ownerNamespace)
            ?.takeIf { it.startedAtEpochMs == startedAtEpochMs && it.endedAtEpochMs != null } ?: return false
        return updateRun(run.copy(note = note, noteRevision = run.noteRevision + 1, noteSyncError = null)) > 0
    }
    /**
     * Changes the note text only; noteRevision and noteSyncedRevision keep their values.
     */
    suspend fun updateRunLegacy(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, note: String): Boolean {
        val run = getRun(localId, ownerNamespace)
            ?.takeIf { it.startedAtEpochMs == startedAtEpochMs && it.endedAtEpochMs != null } ?: return false
        return updateRun(run.copy(note = note)) > 0
    }
    /** Marks the share context of a run as changed, so its next upload carries it again. */
    suspend fun updateRun(localId: Long, ownerNamespace: String): Int {
        // Bumps uploadShareContextVersion by one. A synced run drops back to pending, and any
        // other state is kept.
        val run = getRun(localId, ownerNamespace) ?: return 0
        return updateRun(run.copy(uploadShareContextVersion = run.uploadShareContextVersion + 1,
            syncState = if (run.syncState == "synced") "pending" else run.syncState))
    }
    /**
     * Passes null device names, so the stored names stay.
     */
    suspend fun updateRunPages(startedAtEpochMs: Long, ownerNamespace: String, endedAtEpochMs: Long, contentUpdatedAt: Long, requiredMediaCount: Int, expectedMediaCount: Int) =
        updateRunSession(startedAtEpochMs, ownerNamespace, endedAtEpochMs, contentUpdatedAt, null, requiredMediaCount, expectedMediaCount)
    suspend fun updateRunSession(startedAtEpochMs: Long, ownerNamespace: String, endedAtEpochMs: Long, contentUpdatedAt: Long, shareDeviceNamesJson: String?, requiredMediaCount: Int, expectedMediaCount: Int): Boolean {
        // Refuses more required than expected media, or a content time before the start; required
        // 3 with expected 2 gives false.
        if (requiredMediaCount > expectedMediaCount || contentUpdatedAt < startedAtEpochMs) return false
        // The run is found by its start time and must have ended at exactly endedAtEpochMs.
        val run = findRunByStartedAt(startedAtEpochMs, ownerNamespace)?.takeIf { it.endedAtEpochMs == endedAtEpochMs } ?: return false
        return updateRun(run.copy(shareDeviceNamesJson = shareDeviceNamesJson ?: run.shareDeviceNamesJson,
            uploadShareContextVersion = run.uploadShareContextVersion + 1, syncState = if (run.syncState == "synced") "pending" else run.syncState)) > 0
    }
    /** Appends a manual lap to the run's laps; gives the new laps JSON, or null for a repeat or a missing run. */
    suspend fun insertManualLap(localId: Long, ownerNamespace: String, startedAtEpochMs: Long, activeSeconds: Long, distanceM: Double): String? {
        // Only a run that is still open takes manual laps.
        val run = getRun(localId, ownerNamespace)?.takeIf { it.startedAtEpochMs == startedAtEpochMs && it.endedAtEpochMs == null } ?: return null
        val laps = run.manualLapsJson?.let { JSONArray(it) } ?: JSONArray()
        val last = if (laps.length() > 0) laps.getJSONObject(laps.length() - 1) else null
        // Active seconds must grow: a lap at 300 s after one at 300 s or later counts as a repeat
        // and gives null.
        if (last != null && last.optLong("active_seconds") >= activeSeconds) return null
        // n counts from 1, so the third lap gets n 3.
        laps.put(JSONObject().put("n", laps.length() + 1).put("active_seconds", activeSeconds).put("distance_m", distanceM))
        // The laps JSON is returned only when the update matched a row; otherwise the result is
        // null.
        return laps.toString().takeIf { updateRun(run.copy(manualLapsJson = it)) > 0 }
    }
    /** Writes the totals of a recovered run and closes it; gives the stored row. */
    suspend fun finalizeRun(
        localId: Long, ownerNamespace: String, endedAtEpochMs: Long, durationSeconds: Long, distanceMeters: Double,
        avgPaceSecPerKm: Int?, avgHr: Int?, maxHr: Int?, indoorMode: Boolean, avgInclinePct: Double?, movingSeconds: Long?,
        ascentMeters: Double?, descentMeters: Double?, elevationSource: String, avgCyclingCadenceRpm: Int?, avgPowerWatts: Int?,
        recordName: String?, virtualPacerSummaryJson: String?, shareDeviceNamesJson: String?, avgRowingStrokeRateSpm: Int?,
        totalRowingStrokeCount: Int?, rowingDistanceKnown: Boolean?,
    ): RunEntity? {
        // A missing run gives null before anything is written.
        val run = getRun(localId, ownerNamespace) ?: return null
        // elapsedSeconds is whole seconds from start to end; 3,725,400 ms gives 3725. A null name,
        // pacer summary or device-name list keeps the stored value, while the other totals are
        // overwritten, nulls included.
        updateRun(run.copy(
            endedAtEpochMs = endedAtEpochMs, durationSeconds = durationSeconds, distanceMeters = distanceMeters,
            avgPaceSecPerKm = avgPaceSecPerKm, avgHr = avgHr, maxHr = maxHr, indoorMode = indoorMode,
            avgInclinePct = avgInclinePct, elapsedSeconds = (endedAtEpochMs - run.startedAtEpochMs) / 1000, movingSeconds = movingSeconds,
            ascentMeters = ascentMeters, descentMeters = descentMeters, elevationSource = elevationSource,
            avgCyclingCadenceRpm = avgCyclingCadenceRpm, avgPowerWatts = avgPowerWatts, recordName = recordName ?: run.recordName,
            virtualPacerSummaryJson = virtualPacerSummaryJson ?: run.virtualPacerSummaryJson,
            shareDeviceNamesJson = shareDeviceNamesJson ?: run.shareDeviceNamesJson, avgRowingStrokeRateSpm = avgRowingStrokeRateSpm,
            totalRowingStrokeCount = totalRowingStrokeCount, rowingDistanceKnown = rowingDistanceKnown,
        ))
        // Reads the row again so the caller sees what was stored; the result of the update is not
        // checked.
        return getRun(localId, ownerNamespace)
    }

    /** The bodies of the multi-step methods, also reached from the continuations and helpers in app.run.dao. */
    companion object {
        @JvmStatic
        suspend fun summarizeRun(dao: RunDao, fromOwner: String?, toOwner: String?) {
            // Nothing is moved for a null owner or when both owners are the same.
            if (fromOwner == null || toOwner == null || fromOwner == toOwner) return
            for (run in dao.getRunsByOwner(fromOwner)) {
                // claimRun moves finished runs. An open run is moved here the same way, row first
                // and then its points. A finished run that claimRun refused stays with the old
                // owner.
                if (!dao.claimRun(run.localId, fromOwner, run.startedAtEpochMs, toOwner) && run.endedAtEpochMs == null) {
                    val points = dao.getLocationPoints(run.localId, fromOwner)
                    if (dao.updateRun(run.copy(ownerNamespace = toOwner)) > 0) {
                        dao.deleteLocationPoints(run.localId, fromOwner)
                        points.forEach { dao.insertLocationPoint(it.copy(id = 0, ownerNamespace = toOwner)) }
                    }
                }
            }
        }

        /** Adds a point only to a run of the same owner that is still open; -1 otherwise. */
        @JvmStatic
        suspend fun insertLocationPoint(dao: RunDao, point: LocationPointEntity?): Long {
            // A null point is refused with -1 rather than reaching the insert.
            if (point == null) return -1L
            val run = dao.getRun(point.runLocalId, point.ownerNamespace)
            if (run == null || run.endedAtEpochMs != null) return -1L
            return dao.insertLocationPoint(point)
        }

        @JvmStatic
        suspend fun countRuns(dao: RunDao) {
            // distinct keeps one delete per owner, so runs under A, A and B give two calls.
            for (owner in dao.getAllRuns().map { it.ownerNamespace }.distinct()) dao.deleteRunsByOwner(owner)
        }

        /**
         * Same clear-all as countRuns.
         */
        @JvmStatic
        suspend fun allRuns(dao: RunDao) = countRuns(dao)

        @JvmStatic
        suspend fun removeRuns(dao: RunDao, ownerNamespace: String?) {
            // A null owner deletes nothing.
            if (ownerNamespace != null) dao.deleteRunsByOwner(ownerNamespace)
        }

        /**
         * Same per-owner delete as removeRuns.
         */
        @JvmStatic
        suspend fun runByKey(dao: RunDao, ownerNamespace: String) = removeRuns(dao, ownerNamespace)

        @JvmStatic
        suspend fun saveRun(dao: RunDao, localId: Long, ownerNamespace: String?): Int {
            if (ownerNamespace == null) return 0
            // The points go first, and their count is added to 1 when the row goes too; 120 points
            // and the row give 121.
            val points = dao.deleteLocationPoints(localId, ownerNamespace)
            return if (dao.deleteRun(localId, ownerNamespace)) 1 + points else 0
        }

        /**
         * Same delete as saveRun.
         */
        @JvmStatic
        suspend fun runByLocalId(dao: RunDao, localId: Long, ownerNamespace: String) = saveRun(dao, localId, ownerNamespace)

        /** Marks a finished run for deletion; the uploader removes it on the server, then here. */
        @JvmStatic
        suspend fun findRun(dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long): Int {
            val run = ownerNamespace?.let { dao.getRun(localId, it) } ?: return 0
            if (run.endedAtEpochMs == null || run.syncState == "delete_pending") return 0
            // The time argument is passed on as the key of writeSyncState.
            return dao.writeSyncState(localId, ownerNamespace, startedAtEpochMs, "delete_pending")
        }

        /**
         * Same marking as findRun.
         */
        @JvmStatic
        suspend fun runsByOwner(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long) =
            findRun(dao, localId, ownerNamespace, startedAtEpochMs)

        /** Takes back a deletion that has not reached the server yet. */
        @JvmStatic
        suspend fun listRuns(dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long): Int {
            val run = ownerNamespace?.let { dao.getRun(localId, it) } ?: return 0
            if (run.syncState != "delete_pending") return 0
            // A run with a server id goes back to synced; one without goes back to pending.
            return dao.writeSyncState(localId, ownerNamespace, startedAtEpochMs, if (run.serverId != null) "synced" else "pending")
        }

        /**
         * Same restore as listRuns.
         */
        @JvmStatic
        suspend fun runsByOwnerSince(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long) =
            listRuns(dao, localId, ownerNamespace, startedAtEpochMs)

        /** Tells whether the run still stands as it was started; 1 when it does. */
        @JvmStatic
        suspend fun loadRun(dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long): Int =
            if (ownerNamespace == null) 0 else dao.writeUpdatedAt(localId, ownerNamespace, startedAtEpochMs)

        /**
         * Same write as loadRun.
         */
        @JvmStatic
        suspend fun runsByOwnerUntil(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long) =
            loadRun(dao, localId, ownerNamespace, startedAtEpochMs)

        /** Progress of an open run; a finished run keeps its totals. */
        @JvmStatic
        suspend fun queryRun(dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long, endedAtEpochMs: Long, durationSec: Int, movingTimeSec: Int): Int {
            val run = ownerNamespace?.let { dao.getRun(localId, it) } ?: return 0
            // A finished run, or a negative duration or moving time, gives 0.
            if (run.endedAtEpochMs != null || durationSec < 0 || movingTimeSec < 0) return 0
            return dao.writeRunProgress(localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs, durationSec, movingTimeSec)
        }

        /**
         * Same progress write as queryRun.
         */
        @JvmStatic
        suspend fun runsInRange(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, endedAtEpochMs: Long, durationSec: Int, movingTimeSec: Int) =
            queryRun(dao, localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs, durationSec, movingTimeSec)

        @JvmStatic
        suspend fun deleteRun(dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long, endedAtEpochMs: Long, syncState: String?, durationSec: Int, movingTimeSec: Int): Int {
            if (ownerNamespace == null || syncState == null) return 0
            val run = dao.getRun(localId, ownerNamespace) ?: return 0
            // An end before the start, for example end 1000 ms with start 2000 ms, gives 0.
            if (run.syncState == "delete_pending" || endedAtEpochMs < run.startedAtEpochMs) return 0
            return dao.writeRunStatus(localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs, syncState, durationSec, movingTimeSec)
        }

        /**
         * Same status-and-totals write as deleteRun.
         */
        @JvmStatic
        suspend fun runsInRangeForSport(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, endedAtEpochMs: Long, syncState: String, durationSec: Int, movingTimeSec: Int) =
            deleteRun(dao, localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs, syncState, durationSec, movingTimeSec)

        @JvmStatic
        suspend fun updateRun(dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long, endedAtEpochMs: Long, distanceMeters: Double): Int {
            // The stored start time must equal the given one.
            val run = ownerNamespace?.let { dao.getRun(localId, it) }?.takeIf { it.startedAtEpochMs == startedAtEpochMs } ?: return 0
            // NaN fails the comparison with 0, so it is tested on its own.
            if (distanceMeters < 0 || distanceMeters.isNaN()) return 0
            return dao.updateRun(run.copy(endedAtEpochMs = endedAtEpochMs, distanceMeters = distanceMeters))
        }

        /**
         * Same distance write as updateRun.
         */
        @JvmStatic
        suspend fun runsInRangeWithDistance(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, endedAtEpochMs: Long, distanceMeters: Double) =
            updateRun(dao, localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs, distanceMeters)

        /** Writes the totals of a finished run in one step. */
        @JvmStatic
        suspend fun insertRun(
            dao: RunDao, localId: Long, ownerNamespace: String?, startedAtEpochMs: Long, endedAtEpochMs: Long, distanceMeters: Double,
            durationSec: Int?, movingTimeSec: Int?, calories: Int?, manual: Boolean, avgSpeedMps: Double?, pausedMs: Long?,
            elevationGainM: Double?, elevationLossM: Double?, recordName: String?, avgHeartRate: Int?, maxHeartRate: Int?,
            notes: String?, perceivedEffort: String?, mood: String?, avgCadence: Int?, steps: Int?, indoor: Boolean?,
        ): Int {
            // The stored start time must equal the given one, or nothing is written.
            val run = ownerNamespace?.let { dao.getRun(localId, it) }?.takeIf { it.startedAtEpochMs == startedAtEpochMs } ?: return 0
            // Without durationSec, the duration is wall seconds minus paused seconds, floored at
            // 0. Start 0, end 3,600,000 ms and pause 600,000 ms give 3600 − 600 = 3000.
            val duration = durationSec?.toLong() ?: ((endedAtEpochMs - startedAtEpochMs) / 1000 - (pausedMs ?: 0L) / 1000).coerceAtLeast(0)
            // Pace prefers the average speed, so 4 m/s gives 1000 / 4 = 250 s/km. Without it, and
            // only from 10 m on, pace is duration × 1000 / distance; 3000 s over 10,000 m gives
            // 300.
            val pace = avgSpeedMps?.takeIf { it > 0 }?.let { (1000 / it).toInt() }
                ?: if (distanceMeters >= 10) (duration * 1000 / distanceMeters).toInt() else null
            // Effort and mood are joined, for example as "hard,happy"; when both are null or
            // blank, the stored tags stay.
            val tags = listOfNotNull(perceivedEffort, mood).filter { it.isNotBlank() }.joinToString(",").ifEmpty { run.feelTagsCsv }
            // noteRevision grows only when notes differ from the stored note; manual sets source
            // to manual, otherwise the stored source stays.
            return dao.updateRun(run.copy(
                endedAtEpochMs = endedAtEpochMs, distanceMeters = distanceMeters, durationSeconds = duration,
                movingSeconds = movingTimeSec?.toLong() ?: run.movingSeconds, source = if (manual) "manual" else run.source,
                avgPaceSecPerKm = pace, elapsedSeconds = (endedAtEpochMs - startedAtEpochMs) / 1000,
                ascentMeters = elevationGainM ?: run.ascentMeters, descentMeters = elevationLossM ?: run.descentMeters,
                recordName = recordName ?: run.recordName, avgHr = avgHeartRate ?: run.avgHr, maxHr = maxHeartRate ?: run.maxHr,
                note = notes ?: run.note, noteRevision = if (notes != null && notes != run.note) run.noteRevision + 1 else run.noteRevision,
                feelTagsCsv = tags, avgCyclingCadenceRpm = avgCadence ?: run.avgCyclingCadenceRpm,
                indoorMode = indoor ?: run.indoorMode,
            ))
        }

        /**
         * Calls finalizeRun with a null name so the stored name stays, then writes manualLapsJson
         * in a second update when it is given.
         */
        @JvmStatic
        suspend fun upsertRun(
            dao: RunDao, localId: Long, ownerNamespace: String, endedAtEpochMs: Long, durationSeconds: Long, distanceMeters: Double,
            avgPaceSecPerKm: Int?, avgHr: Int?, maxHr: Int?, indoorMode: Boolean, avgInclinePct: Double?, movingSeconds: Long?,
            ascentMeters: Double?, descentMeters: Double?, elevationSource: String, avgCyclingCadenceRpm: Int?, avgPowerWatts: Int?,
            manualLapsJson: String?, virtualPacerSummaryJson: String?, shareDeviceNamesJson: String?, avgRowingStrokeRateSpm: Int?,
            totalRowingStrokeCount: Int?, rowingDistanceKnown: Boolean?,
        ) = dao.finalizeRun(
            localId, ownerNamespace, endedAtEpochMs, durationSeconds, distanceMeters, avgPaceSecPerKm, avgHr, maxHr, indoorMode,
            avgInclinePct, movingSeconds, ascentMeters, descentMeters, elevationSource, avgCyclingCadenceRpm, avgPowerWatts,
            null, virtualPacerSummaryJson, shareDeviceNamesJson, avgRowingStrokeRateSpm, totalRowingStrokeCount, rowingDistanceKnown,
        )?.also { if (manualLapsJson != null) dao.updateRun(it.copy(manualLapsJson = manualLapsJson)) }

        /**
         * Same lookup as findRunByClientKey, reachable with the DAO as an argument.
         */
        @JvmStatic
        suspend fun queryForOwner(dao: RunDao, ownerNamespace: String, key: String) = dao.findRunByClientKey(ownerNamespace, key)

        @JvmStatic
        suspend fun updateRunFields(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, serverId: String, syncState: String): Int {
            // serverId must parse to a positive Long: "17" passes, while "0" or "abc" gives 0.
            if (serverId.toLongOrNull()?.takeIf { it > 0 } == null) return 0
            val run = dao.getRun(localId, ownerNamespace) ?: return 0
            // A missing run gives 0, and so does an open run or one that is delete_pending or
            // server_deleted.
            if (run.endedAtEpochMs == null || run.syncState == "delete_pending" || run.syncState == "server_deleted") return 0
            return dao.writeServerIds(localId, ownerNamespace, startedAtEpochMs, serverId, syncState)
        }

        @JvmStatic
        suspend fun updateRunSummary(dao: RunDao, localId: Long, ownerNamespace: String, startedAtEpochMs: Long, attemptCount: Int, error: String): Int {
            val run = dao.getRun(localId, ownerNamespace) ?: return 0
            // A run that is already synced, or on its way out, keeps its state.
            if (run.syncState == "synced" || run.syncState == "delete_pending" || run.syncState == "server_deleted") return 0
            // The stored error is cut to 200 characters.
            return dao.writeSyncFailure(localId, ownerNamespace, startedAtEpochMs, attemptCount, error.take(200))
        }

        @JvmStatic
        suspend fun updateRunTiming(dao: RunDao, localId: Long, ownerNamespace: String, endedAtEpochMs: Long, startedAtEpochMs: Long): Int {
            val run = dao.getRun(localId, ownerNamespace) ?: return 0
            // Only the first end is accepted, and it may not come before the stored start.
            if (run.endedAtEpochMs != null || endedAtEpochMs < run.startedAtEpochMs) return 0
            // The time argument is passed on as the key of writeEndedAt.
            return dao.writeEndedAt(localId, ownerNamespace, startedAtEpochMs, endedAtEpochMs)
        }
    }
}
