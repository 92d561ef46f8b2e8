package com.example.relay_apk.coach

import android.content.Context
import androidx.work.E_2
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.e_2
import androidx.work.h
import androidx.work.i
import androidx.work.p_2
import androidx.work.r_2
import androidx.work.u_2
import androidx.work.v_2
import com.example.relay_apk.ui.RunShareHelper
import language.LocaleRules
import app.plan.AgentStore
import app.plan.TrainingPlanUtils
import app.relay.poll.RelayCallback
import app.session.Account
import session.ApiClient
import app.session.SessionManager
import util.CollectionUtils
import app.workout.ActivityTypes
import workqueue.WorkScheduler
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * With no locale in the input it posts to /coach/chat. With a locale it resends a stored pending
 * chat record.
 */
class CoachChatRecoveryWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {

    override fun doWork(): r_2 {
        // Once runAttemptCount reaches 3, or the consent check returns false, the run ends with
        // r_2.a() and sends nothing.
        if (runAttemptCount >= MAX_ATTEMPTS || !RunShareHelper.needsConsentPrompt(applicationContext)) return r_2.a()
        val session = SessionManager(applicationContext)
        val account = Account.current(session) ?: return r_2.a()
        val expectedOwner = inputData.b("owner", -1L)
        // Work queued for a different owner or client epoch is dropped, so it cannot post under
        // whichever account is now signed in.
        if (account.ownerId != expectedOwner || account.clientEpoch != inputData.c("client_epoch")) return r_2.a()
        val messageId = inputData.b("message", -1L)
        // A missing id reads as -1 and, like any id of 0 or below, ends the run.
        if (messageId <= 0) return r_2.a()
        // RelayCallback receives the latch and flag. The worker blocks on the latch, then reads
        // the flag for its result.
        val latch = CountDownLatch(1)
        val finished = AtomicBoolean(false)
        // Any other exception, including invalid sport or locale input from the extract helpers,
        // ends with r_2.a().
        try {
            val sportType = extractSportType(inputData)
            val context = TrainingPlanUtils.buildCoachPayload(messageId, sportType, null, null)
            val locale = extractLocale(inputData)
            val store = if (locale == null) null else AgentStore.pendingChatStore(applicationContext)
            val record = (store?.findRecordByKey(
                account.clientEpoch,
                account.ownerId,
                inputData.c("client_request_id"),
            ))
            // In locale mode the stored record must match the locale, the sport and
            // retry_message_id. A missing or mismatched record ends the run.
            if (locale != null && (record == null || !locale.equals(record.locale) ||
                    !sportType.equals(record.context.sport) || record.payloadJson().optLong("retry_message_id", -1L) != messageId)
            ) return r_2.a()
            val callback = RelayCallback(record, finished, account, session, sportType, store, latch)
            // record is non-null in the else branch because a non-null locale already passed the
            // record check.
            if (locale == null) {
                val client = ApiClient.getInstance(session)
                try {
                    client.postToSession("/coach/chat", TrainingPlanUtils.buildCoachRequest(sportType, context), account.ownerId, account.sessionKey, callback)
                } catch (expected: IllegalArgumentException) {
                    // Reported through the callback instead of thrown, so the normal latch wait
                    // still follows.
                    callback.onError("coach_sport_mismatch")
                }
            } else ApiClient.getInstance(session).postChatMessage(
                record!!.context, record.payloadJson(), record.id, account, record.locale, callback)
            // Waits at most 40 seconds. A timeout returns p_2() whatever the flag holds.
            if (!latch.await(40, TimeUnit.SECONDS)) return p_2()
            return if (finished.get()) p_2() else r_2.a()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt(); return p_2()
        } catch (expected: Exception) { return r_2.a() }
    }

    companion object {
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
            // Returns silently for a null account, a non-positive id or an unsupported sport.
            if (account == null || messageId <= 0 || !ActivityTypes.SUPPORTED_SPORTS.contains(sportType)) return

            val builder = h()
            LocaleRules.requireSupported(locale)
            val ownerId = account.ownerId
            val identityData = if (locale == null) {
                // Without a locale, a request id makes the identity invalid.
                if (requestId != null) throw IllegalArgumentException("invalid_recovery_identity")
                buildInputData(sportType, ownerId, messageId)
            } else {
                // Throws for a null or malformed requestId, so locale-mode work always carries a
                // parseable id.
                UUID.fromString(requestId)
                val identityBuilder = h()
                identityBuilder.b(buildInputData(sportType, ownerId, messageId).a)
                identityBuilder.a.put("locale", locale)
                identityBuilder.a.put("client_request_id", requestId)
                identityBuilder.a()
            }
            builder.b(identityData.a)
            // doWork checks the epoch against the current account.
            builder.a.put("client_epoch", account.clientEpoch)
            val inputData = builder.a()
            val requestBuilder: E_2 = u_2(CoachChatRecoveryWorker::class.java)
            requestBuilder.c.input = inputData
            val taggedBuilder: E_2 = requestBuilder.a("fpsr.coach-recovery.owner.$ownerId") as u_2
            val unit = TimeUnit.SECONDS
            taggedBuilder.c.initialDelay = unit.toMillis(60L)
            // The delay must still fit in a Long when added to the current time.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= taggedBuilder.c.initialDelay) {
                throw IllegalArgumentException("The given initial delay is too large and will cause an overflow!")
            }
            val contentUriTriggers = CollectionUtils.toSet(LinkedHashSet<Any>())
            taggedBuilder.c.constraints = e_2(2, false, false, false, false, -1L, -1L, contentUriTriggers)
            val request = (taggedBuilder.e(60L, unit) as u_2).b() as v_2
            // The name holds the owner and message, so repeat enqueues for one message share one
            // unique work entry.
            WorkScheduler.getInstance(context.applicationContext)
                .enqueueUnique("fpsr.coach-recovery.$ownerId.$messageId", 2, request)
        }

        @JvmStatic
        fun buildInputData(
            sportType: String?,
            accountId: Long,
            messageId: Long,
        ): i {
            if (!ActivityTypes.SUPPORTED_SPORTS.contains(sportType)) throw IllegalArgumentException("unsupported_coach_sport")
            val values = HashMap<String, Any?>()
            values["owner"] = accountId
            values["message"] = messageId
            values["sport_type"] = sportType
            val data = i(values)
            i.d(data)
            return data
        }

        @JvmStatic
        fun extractSportType(inputData: i): String = inputData.c("sport_type")?.also {
            if (!ActivityTypes.SUPPORTED_SPORTS.contains(it)) throw IllegalArgumentException("unsupported_coach_sport")
        } ?: "running"

        @JvmStatic
        fun extractLocale(inputData: i): String? {
            // A request id without a locale is invalid. A locale must be a supported String, and
            // its request id must parse as a UUID.
            val locale = inputData.a["locale"]
            if (!inputData.a.containsKey("locale")) {
                if (inputData.a.containsKey("client_request_id")) throw IllegalArgumentException("invalid_recovery_identity")
                return null
            }
            if (locale !is String) throw IllegalArgumentException("agent_locale_unsupported")
            LocaleRules.requireSupported(locale); UUID.fromString(inputData.c("client_request_id"))
            return locale
        }
    }
}
