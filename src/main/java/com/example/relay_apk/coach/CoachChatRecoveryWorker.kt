/*
 * Re-sends a coach chat request in the background through WorkManager. enqueueRecovery checks the
 * account, message id, sport and the optional locale/request-id pair, packs them into input Data
 * and schedules one unique job per owner and message. doWork reads the same keys back and stops
 * quietly if the current account or client epoch no longer match. Without a locale it posts a
 * fresh coach request; with one it re-sends the stored pending chat record. The callback gets a
 * latch and a flag, and their state after the wait decides between retry and success.
 */
package com.example.relay_apk.coach

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.relay_apk.ui.RunShareHelper
import app.account.AccountActions
import app.plan.AgentStore
import app.plan.CoachContext
import app.plan.TrainingPlanUtils
import app.relay.poll.RelayCallback
import app.session.Account
import app.session.ApiClient
import app.session.SessionManager
import app.workout.ActivityTypes
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CoachChatRecoveryWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        // Once runAttemptCount reaches 3, or the consent check returns false, the run ends with
        // Result.success() and sends nothing.
        if (runAttemptCount >= MAX_ATTEMPTS || !RunShareHelper.needsConsentPrompt(applicationContext)) return Result.success()
        val session = SessionManager(applicationContext)
        val account = Account.current(session) ?: return Result.success()
        val expectedOwner = inputData.getLong("owner", -1L)
        // The job is bound to the owner and client epoch captured when it was enqueued. For
        // example, a job enqueued for owner 42 finishes with success and sends nothing once owner
        // 7 is current.
        if (account.ownerId != expectedOwner || account.clientEpoch != inputData.getString("client_epoch")) return Result.success()
        val messageId = inputData.getLong("message", -1L)
        // getLong returns -1 for a missing key, so a job without a message id also ends here.
        if (messageId <= 0) return Result.success()
        val latch = CountDownLatch(1)
        val finished = AtomicBoolean(false)
        // Any other exception, including invalid sport or locale input from the extract helpers,
        // ends with Result.success().
        try {
            val sportType = extractSportType(inputData)
            val context = TrainingPlanUtils.buildCoachPayload(messageId, sportType, null, null)
            val locale = extractLocale(inputData)
            // A pending-chat store is opened only on the locale path; on the plain path the record
            // stays null.
            val store = if (locale == null) null else AgentStore.pendingChatStore(applicationContext)
            val record = (store?.findRecordByKey(
                account.clientEpoch,
                account.ownerId,
                inputData.getString("client_request_id"),
            ))
            // The stored record must still match on three points: locale, sport, and a
            // retry_message_id equal to messageId. A missing record or a missing retry_message_id
            // (read as -1) ends the job with success.
            if (locale != null && (record == null || !locale.equals(record.locale) ||
                    !sportType.equals((record.context as CoachContext).sport) || record.payloadJson().optLong("retry_message_id", -1L) != messageId)
            ) return Result.success()
            val callback = RelayCallback(record, finished, account, session, sportType, store, latch)
            // On the plain path an IllegalArgumentException is reported through the callback as
            // "coach_sport_mismatch" instead of reaching the outer catch. The latch wait below
            // therefore still runs.
            if (locale == null) {
                val client = ApiClient.getInstance(session)
                try {
                    client.postToSession("/coach/chat", TrainingPlanUtils.buildCoachRequest(sportType, context), account.ownerId, account.sessionKey, callback)
                } catch (expected: IllegalArgumentException) {
                    callback.onError("coach_sport_mismatch")
                }
            } else ApiClient.getInstance(session).postChatMessage(
                record!!.context as CoachContext, record.payloadJson(), record.id as String, account, record.locale as String?, callback)
            // Waits at most 40 seconds. A timeout returns Result.retry() whatever the flag holds.
            if (!latch.await(40, TimeUnit.SECONDS)) return Result.retry()
            // If the callback has set the flag, the work is retried under the exponential backoff
            // set at enqueue time.
            return if (finished.get()) Result.retry() else Result.success()
        } catch (e: InterruptedException) {
            // Puts the interrupt status back before asking WorkManager for a retry.
            Thread.currentThread().interrupt(); return Result.retry()
        } catch (expected: Exception) { return Result.success() }
    }

    companion object {
        /**
         * runAttemptCount starts at 0, so at most three runs (attempts 0, 1 and 2) get past the
         * first check.
         */
        private const val MAX_ATTEMPTS = 3

        @JvmStatic
        fun enqueueRecovery(
            context: Context,
            account: Account?,
            messageId: Long,
            sportType: String?,
            locale: String?,
            requestId: String?,
        ) {
            // A null account, a non-positive message id or an unsupported sport returns without
            // scheduling anything.
            if (account == null || messageId <= 0 || !ActivityTypes.supportedTypes.contains(sportType)) return

            val builder = Data.Builder()
            AccountActions.checkLocale(locale)
            val ownerId = account.ownerId
            // Both identity fields are needed, or neither. A request id without a locale throws
            // "invalid_recovery_identity". With a locale, the request id must parse as a UUID, and
            // a malformed one throws.
            val identityData = if (locale == null) {
                if (requestId != null) throw IllegalArgumentException("invalid_recovery_identity")
                buildInputData(sportType, ownerId, messageId)
            } else {
                UUID.fromString(requestId)
                val identityBuilder = Data.Builder()
                // Copies the base keys, then adds locale and client_request_id so extractLocale
                // finds both together.
                identityBuilder.putAll(buildInputData(sportType, ownerId, messageId).keyValueMap)
                identityBuilder.putString("locale", locale)
                identityBuilder.putString("client_request_id", requestId)
                identityBuilder.build()
            }
            builder.putAll(identityData.keyValueMap)
            // client_epoch is added last and compared with the current account in doWork.
            builder.putString("client_epoch", account.clientEpoch)
            val inputData = builder.build()
            val unit = TimeUnit.SECONDS
            val request = OneTimeWorkRequest.Builder(CoachChatRecoveryWorker::class.java)
                .setInputData(inputData)
                .addTag("fpsr.coach-recovery.owner.$ownerId")
                .setInitialDelay(60L, unit)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(androidx.work.BackoffPolicy.EXPONENTIAL, 60L, unit)
                .build()
            // The unique name joins owner and message, for example "fpsr.coach-recovery.5.10".
            // KEEP leaves an existing pending or running job in place and drops the new request.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("fpsr.coach-recovery.$ownerId.$messageId", ExistingWorkPolicy.KEEP, request)
        }

        @JvmStatic
        fun buildInputData(
            sportType: String?,
            accountId: Long,
            messageId: Long,
        ): Data {
            // Throws instead of skipping the key, so no Data is ever built with an unsupported
            // sport.
            if (!ActivityTypes.supportedTypes.contains(sportType)) throw IllegalArgumentException("unsupported_coach_sport")
            val values = HashMap<String, Any?>()
            values["owner"] = accountId
            values["message"] = messageId
            values["sport_type"] = sportType
            // The owner and message ids go in as Long, so doWork can read them back with getLong.
            return Data.Builder().putAll(values).build()
        }

        @JvmStatic
        fun extractSportType(inputData: Data): String = inputData.getString("sport_type")?.also {
            if (!ActivityTypes.supportedTypes.contains(it)) throw IllegalArgumentException("unsupported_coach_sport")
        } ?: "running"

        @JvmStatic
        fun extractLocale(inputData: Data): String? {
            // Without a locale key, a client_request_id must also be absent, and the result is
            // null (the plain path). With the key, the value must be a String that passes
            // checkLocale, and the request id must parse as a UUID.
            val locale = inputData.keyValueMap["locale"]
            if (!inputData.keyValueMap.containsKey("locale")) {
                if (inputData.keyValueMap.containsKey("client_request_id")) throw IllegalArgumentException("invalid_recovery_identity")
                return null
            }
            if (locale !is String) throw IllegalArgumentException("agent_locale_unsupported")
            AccountActions.checkLocale(locale); UUID.fromString(inputData.getString("client_request_id"))
            return locale
        }
    }
}
