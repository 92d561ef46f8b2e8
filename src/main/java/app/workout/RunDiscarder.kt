/*
 * Discards a recorded run in a fixed order: check the journal entry, mark the run discarded in
 * Room, purge local photo and journey index entries for guest or local owners, write and re-read a
 * discard receipt, then clear the journal. Each step throws on failure, so no later step runs
 * after an earlier one fails. The journal entry is therefore only cleared once every durable
 * change is in place.
 */
package app.workout

import android.content.Context
import app.achievements.AppSupport
import app.backup.AppUtils
import app.codec.PhotoStore
import app.journey.JourneyStore
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunDao
import java.io.IOException
import java.nio.file.Path

object RunDiscarder {

    suspend fun discardRun(
        appContext: Context,
        owner: WorkoutRecoveryEntry,
        id: Long
    ) {
        val current = RunStateStore.loadRun(appContext, owner.ownerNamespace)
        // A changed id, owner, start time or disposition means the journal has moved on, and the
        // method throws before changing anything.
        if (id <= 0L ||
            current == null ||
            !current.matchesRunKey(owner.ownerNamespace, id, owner.startedAtMs) ||
            current.completionDisposition != "discarded"
        )
            throw IllegalStateException("discard_generation_changed")

        val dao: RunDao = AppDatabase.getInstance(appContext).runDao()
        // Room is updated before any local files, so a failure here leaves the photo and journey
        // indexes untouched.
        val durableDiscarded = dao.markRunDiscarded(id, owner.ownerNamespace, owner.startedAtMs)
        if (!durableDiscarded) throw IllegalStateException("room_discard_failed")

        // Only guest or local owners have their photo and journey index entries purged here.
        if (AppSupport.isGuestOrLocalUser(owner.ownerNamespace)) {
            val photoStore = PhotoStore(appContext)
            val photoOwner = owner.ownerNamespace
            val photoStartedAtMs = owner.startedAtMs
            val photoSessionKey = "activity_$photoStartedAtMs"
            if (id <= 0L || photoStartedAtMs <= 0L || "activity_$photoStartedAtMs" != photoSessionKey)
                throw IllegalArgumentException("invalid_run_key")
            // Each store takes and releases its own lease, so no lease is held across both purges.
            // The finally block releases the lease even when the index update throws.
            if (!AppUtils.acquireDataLease())
                throw IOException("local_data_busy")
            try {
                val path: Path = photoStore.indexPath(photoOwner)
                photoStore.updateIndex(path) {
                    photoStore.purgeRun(path, id, photoStartedAtMs, photoSessionKey, photoOwner)
                }
            } finally {
                AppUtils.releaseDataLease()
            }

            val journeyStore = JourneyStore(appContext)
            val journeyOwner = owner.ownerNamespace
            val journeyStartedAtMs = owner.startedAtMs
            if (id <= 0L || journeyStartedAtMs <= 0L)
                throw IllegalArgumentException("invalid_journey_run")
            if (!AppUtils.acquireDataLease())
                throw IOException("local_data_busy")
            try {
                val path: Path = journeyStore.indexPath(journeyOwner)
                journeyStore.updateIndex(path) {
                    journeyStore.purgeRun(path, id, journeyStartedAtMs, journeyOwner)
                }
            } finally {
                AppUtils.releaseDataLease()
            }
        }

        // The session key is built from the start time, for example startedAtMs 1700 gives
        // "activity_1700".
        val sharedKey = "activity_${owner.startedAtMs}"
        val ownerKey = owner.ownerNamespace
        // The discard receipt must be committed and read back before the journal is cleared
        if (!discardKeysMatch(ownerKey, sharedKey, id, ownerKey, sharedKey, id) ||
            !appContext.getSharedPreferences("fpsr_run", Context.MODE_PRIVATE).edit()
                .putString("last_discarded_owner", ownerKey)
                .putString("last_discarded_session", sharedKey)
                .putLong("last_discarded_id", id)
                .putLong("last_discarded_ts", System.currentTimeMillis())
                .commit() ||
            !isLastDiscarded(appContext, ownerKey, sharedKey, id)
        )
            // commit() writes synchronously and returns false on failure. That result and the
            // read-back both lead here, and both happen before the journal is cleared.
            throw IllegalStateException("discard_receipt_not_durable")
        // A false result from clearRun throws, but the receipt written above stays stored.
        if (!RunStateStore.clearRun(id, owner.startedAtMs, appContext, owner.ownerNamespace))
            throw IllegalStateException("journal_generation_changed")
    }

    /**
     * The result is true only when all three pairs are equal and the id is positive. With
     * identical arguments it reduces to id > 0.
     */
    private fun discardKeysMatch(owner: String, session: String, id: Long, otherOwner: String, otherSession: String, otherId: Long) =
        owner == otherOwner && session == otherSession && id == otherId && id > 0L

    /** The stored discard receipt names this run. */
    private fun isLastDiscarded(context: Context, owner: String, session: String, id: Long): Boolean {
        // The defaults null and -1 can never match a non-null owner or a positive id, so a missing
        // receipt reads as not discarded.
        val prefs = context.getSharedPreferences("fpsr_run", Context.MODE_PRIVATE)
        return owner == prefs.getString("last_discarded_owner", null) &&
            session == prefs.getString("last_discarded_session", null) && id == prefs.getLong("last_discarded_id", -1L)
    }
}
