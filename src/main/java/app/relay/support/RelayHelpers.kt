/*
 * Holds stateless helpers in the companion of an abstract class. Subclasses supply the abstract
 * members. One group handles a received push-message intent: it logs notification analytics and,
 * when delivery-metrics export is turned on, builds a client event from the message extras and
 * sends it through the messaging transport. A second group turns track values into text in four
 * languages for outdoor activity summaries, safety advice and goals. Most of these route through
 * selectLocalized or localized, with durations and distances formatted by formatDuration and
 * formatMeters. The remaining helpers check locations and arguments, schedule a delayed stop check
 * and startup work, and handle resource, file and preference access. The companion holds no
 * fields, so any shared state comes from AppInstance, shared preferences, App.initialized and the
 * account store.
 */
package app.relay.support

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.n_2
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.allViews
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import app.analytics.AnalyticsBridge
import app.arrays.ArrayHelper
import app.auth.AuthTokenComponent
import app.auth.AuthTokenProvider
import app.callbacks.ActivityResultCallback
import app.coach.BindingScreen
import app.coach.CoachErrorHandler
import app.compat.PermissionChecker
import app.coordination.StopCoordinator
import app.di.AppInstance
import app.di.AppOptions
import app.events.Encoding
import app.events.Event
import app.events.PhotoTask as ProductData
import app.events.TransportProvider
import app.fieldtest.CalibrationScope
import app.fieldtest.CalibrationUploadManager
import app.i18n.LanguageText
import app.listeners.AttachableListener
import app.metrics.ClientEvent
import app.metrics.EventWrapper
import app.metrics.MessageType
import app.pairs.AttributePair
import app.scheduling.StopScheduler
import app.session.Account
import app.session.SessionManager
import app.tags.ViewTagHolder
import app.tasks.CallbackExecutors
import training.TrackingSample
import training.TrainingPlan
import app.coach2.CoachUtils
import androidx.work.impl.model.WorkGenerationalId as StartToken
import androidx.work.impl.model.WorkSpec
import app.workout.CoachHelpers
import com.example.relay_apk.App
import com.example.relay_apk.R
import com.example.relay_apk.coach.PostRunFeedbackUploadWorker
import com.example.relay_apk.ui.CallbackAdapter
import com.example.relay_apk.ui.DispatchRunnable
import com.example.relay_apk.ui.NutritionSaveCallback
import com.example.relay_apk.ui.RunShareHelper
import com.example.relay_apk.workouts.TrainingSessionUploadWorker
import com.google.firebase.messaging.FirebaseMessaging
import mapping.PreferenceKey
import mapping.PreferenceStore
import org.json.JSONArray
import push.PushStateStore
import push.RemotePushManager
import push.TokenSuccessListener
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.ExecutionException
import kotlin.math.floor

abstract class RelayHelpers {

    abstract fun isRecord(type: Class<*>?): Boolean

    abstract fun reportError(e: Throwable?)

    abstract fun attachListener(b: AttachableListener?)

    /**
     * This is the only abstract member declared to throw InvalidProtocolBufferException, so Java
     * callers must catch or declare it.
     */
    @Throws(InvalidProtocolBufferException::class)
    abstract fun parseBytes(wireType: Int, rawData: ByteArray?, length: Int): String?

    abstract fun encodeToBytes(text: String?, output: ByteArray?, setLimit: Int, writePosition: Int): Int

    abstract fun getAccessor(type: Class<*>?, field: Field?): Method?

    abstract fun getCanonicalConstructor(type: Class<*>?): Constructor<*>?

    abstract fun getComponentNames(type: Class<*>?): Array<String>?

    companion object {
        // Compares the current configuration's font scale with 1.3. For example, 1.3 gives true
        // and 1.15 gives false.
        @JvmStatic
        fun isLargeFontScale(context: Context): Boolean {
            return context.resources.configuration.fontScale >= 1.3f
        }

        // Handles a received push-message intent in two stages: optional analytics logging, then
        // an optional delivery-metrics event. An exception from the blocking recipient lookup is
        // rethrown and escapes this method, because the try that swallows errors only surrounds
        // the send.
        @JvmStatic
        fun handleMessageIntent(intent: Intent?) {
            // When the extras carry "google.c.a.e" equal to "1", the receive is logged as the
            // "_nr" event before any metrics work.
            if (hasAnalyticsFlag(intent)) {
                logNotificationEvent(intent?.extras, "_nr")
            }
            // Stays 0 unless the delivered priority below is known; it becomes 5 for normal and 10
            // for high.
            var priorityLevel = 0
            // Direct-boot receives and disabled export both skip the metrics event entirely. The
            // export check reads preferences and manifest metadata.
            if (intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action && isBigQueryExportEnabled()) {
                // If there is no transport factory, no event is built or sent.
                val transportFactory = FirebaseMessaging.getTransportFactory() as TransportProvider?
                if (transportFactory != null) {
                    var clientEvent: ClientEvent? = null
                    if (intent != null) {
                        // Missing extras become Bundle.EMPTY, so every lookup below returns null
                        // instead of failing.
                        val emptyBundle = intent.extras ?: Bundle.EMPTY
                        // The TTL may arrive as an Int or as a numeric String. For example, "3600"
                        // gives 3600, while "abc" or an absent key gives 0.
                        val ttlValue = emptyBundle.get("google.ttl")
                        val ttl: Int = if (ttlValue is Int) {
                            ttlValue
                        } else if (ttlValue is String) {
                            try {
                                ttlValue.toInt()
                            } catch (e: NumberFormatException) {
                                Objects.toString(ttlValue)
                                0
                            }
                        } else {
                            0
                        }
                        var recipient = emptyBundle.getString("google.to")
                        // With no "google.to" extra, the recipient is the id fetched from the
                        // auth-token component. Tasks.await blocks until that task finishes, so
                        // this path blocks the calling thread.
                        if (TextUtils.isEmpty(recipient)) {
                            try {
                                val app = AppInstance.getInstance()
                                val lock = AuthTokenProvider.lock
                                app.checkNotDeleted()
                                recipient = com.google.android.gms.tasks.Tasks.await(
                                    (app.components.get(AuthTokenComponent::class.java) as AuthTokenProvider).fetchId()
                                ) as String?
                            } catch (e2: ExecutionException) {
                                throw RuntimeException(e2)
                            } catch (e3: InterruptedException) {
                                throw RuntimeException(e3)
                            }
                        }
                        val packageApp = AppInstance.getInstance()
                        packageApp.checkNotDeleted()
                        val packageName = packageApp.applicationContext.packageName
                        // The type is chosen by whether the extras describe a notification to
                        // display; anything else counts as a data message.
                        val messageType = if (NutritionSaveCallback.isNotificationDisplay(emptyBundle)) {
                            MessageType.DISPLAY_NOTIFICATION
                        } else {
                            MessageType.DATA_MESSAGE
                        }
                        // 1 = high, 2 = normal or reduced, 0 = unknown
                        val deliveredPriority = run {
                            var priority = emptyBundle.getString("google.delivered_priority")
                            if (priority == null) {
                                if ("1" == emptyBundle.getString("google.priority_reduced")) {
                                    return@run 2
                                }
                                priority = emptyBundle.getString("google.priority")
                            }
                            if ("high" == priority) 1 else if ("normal" != priority) 0 else 2
                        }
                        if (deliveredPriority == 2) {
                            priorityLevel = 5
                        } else if (deliveredPriority == 1) {
                            priorityLevel = 10
                        }
                        // Prefers "google.message_id" and falls back to the plain "message_id"
                        // key.
                        var messageId = emptyBundle.getString("google.message_id")
                        if (messageId == null) {
                            messageId = emptyBundle.getString("message_id")
                        }
                        val from = emptyBundle.getString("from")
                        // A sender counts as a topic only when "from" starts with "/topics/";
                        // direct senders give no topic.
                        val topic = if (from != null && from.startsWith("/topics/")) from else null
                        val collapseKey = emptyBundle.getString("collapse_key")
                        val analyticsLabel = emptyBundle.getString("google.c.a.m_l")
                        val composerLabel = emptyBundle.getString("google.c.a.c_l")
                        // Sender id: message extra, then the configured sender id, then the project number in the app id.
                        val senderId: Long = run {
                            // A malformed value in any step below is ignored and the next source
                            // is tried. For an application id "1:1234:android:abc", split gives
                            // "1234" as the project number. An id without the "1:" prefix is
                            // parsed whole, and 0 is returned if that parse fails.
                            if (emptyBundle.containsKey("google.c.sender.id")) {
                                try {
                                    return@run java.lang.Long.parseLong(emptyBundle.getString("google.c.sender.id"))
                                } catch (e: NumberFormatException) {
                                }
                            }
                            val senderApp = AppInstance.getInstance()
                            senderApp.checkNotDeleted()
                            val options: AppOptions = senderApp.options
                            val gcmSenderId = options.senderId
                            if (gcmSenderId != null) {
                                try {
                                    return@run java.lang.Long.parseLong(gcmSenderId)
                                } catch (e: NumberFormatException) {
                                }
                            }
                            senderApp.checkNotDeleted()
                            val applicationId = options.applicationId
                            if (!applicationId.startsWith("1:")) {
                                try {
                                    java.lang.Long.parseLong(applicationId)
                                } catch (e: NumberFormatException) {
                                    0L
                                }
                            } else {
                                val parts = applicationId.split(":")
                                if (parts.size >= 2) {
                                    val projectNumber = parts[1]
                                    if (projectNumber.isNotEmpty()) {
                                        try {
                                            java.lang.Long.parseLong(projectNumber)
                                        } catch (e: NumberFormatException) {
                                            0L
                                        }
                                    } else {
                                        0L
                                    }
                                } else {
                                    0L
                                }
                            }
                        }
                        // A negative sender id is stored as 0, and every missing optional string
                        // becomes "" so the event never holds null for those fields.
                        clientEvent = ClientEvent(
                            if (senderId > 0L) senderId else 0L,
                            messageId ?: "",
                            recipient,
                            messageType,
                            packageName,
                            collapseKey ?: "",
                            priorityLevel,
                            ttl,
                            topic ?: "",
                            analyticsLabel ?: "",
                            composerLabel ?: ""
                        )
                    }
                    if (clientEvent != null) {
                        // Any RuntimeException from here to the send is swallowed, including the
                        // unsupported-encoding error below. A failed metrics send therefore never
                        // reaches the caller.
                        try {
                            // The product id comes from the intent extra, with the fixed default
                            // used when the extra is absent.
                            val productId: Int = intent.getIntExtra("google.product_id", 111881503)
                            val productData = ProductData(productId)
                            val encoding = Encoding("proto")
                            val transformer = CallbackAdapter(15)
                            val factoryImpl = transportFactory as BindingScreen
                            val supportedEncodings = factoryImpl.supportedEncodings
                            // The transport can only be built when the factory supports the
                            // "proto" encoding; otherwise an IllegalArgumentException is thrown
                            // and caught below.
                            if (!supportedEncodings.contains(encoding)) {
                                throw IllegalArgumentException(
                                    String.format(
                                        "%s is not supported byt this factory. Supported encodings are: %s.",
                                        encoding,
                                        supportedEncodings
                                    )
                                )
                            }
                            // Builds the transport from the factory's destination and runtime,
                            // with the "proto" encoding and the transformer created above; the
                            // event then wraps the client event together with the product data.
                            val transport = CoachErrorHandler(factoryImpl.destination, encoding, transformer, factoryImpl.transportRuntime)
                            val wrapper = EventWrapper(clientEvent)
                            transport.send(Event(wrapper, productData))
                        } catch (e4: RuntimeException) {
                        }
                    }
                }
            }
        }

        // Copies the campaign extras into a parameter bundle. It returns at once when AppInstance
        // cannot be obtained, and a null bundle is treated as empty.
        @JvmStatic
        fun logNotificationEvent(bundle: Bundle?, event: String?) {
            val emptyBundle: Bundle

            var str: String? = null
            var obj: Any? = null
            var str2: String? = null
            try {
                AppInstance.getInstance()
            } catch (e: IllegalStateException) {
                return
            }
            if (bundle != null) {
                emptyBundle = bundle
            } else {
                emptyBundle = Bundle()
            }
            val bundle2 = Bundle()
            // Campaign id and composer label are copied whenever they are non-null, even if empty.
            // The message label and channel below need non-empty text.
            val string4 = emptyBundle.getString("google.c.a.c_id")
            if (string4 != null) {
                bundle2.putString("_nmid", string4)
            }
            val string5 = emptyBundle.getString("google.c.a.c_l")
            if (string5 != null) {
                bundle2.putString("_nmn", string5)
            }
            val string6 = emptyBundle.getString("google.c.a.m_l")
            if (!TextUtils.isEmpty(string6)) {
                str = string6
            }
            if (str != null) {
                bundle2.putString("label", str)
            }
            val string7 = emptyBundle.getString("google.c.a.m_c")
            if (!TextUtils.isEmpty(string7)) {
                obj = string7
            }
            if (obj != null) {
                bundle2.putString("message_channel", obj as String)
            }
            // Only a sender starting with "/topics/" is recorded as "_nt".
            val string8 = emptyBundle.getString("from")
            if (string8 != null) {
                if (!string8.startsWith("/topics/")) {
                    str2 = null
                } else {
                    str2 = string8
                }
            }
            if (str2 != null) {
                bundle2.putString("_nt", str2)
            }
            // The timestamp and the later "udt" value are stored as ints when they parse; a
            // non-numeric value is dropped without error.
            val string = emptyBundle.getString("google.c.a.ts")
            if (string != null) {
                try {
                    bundle2.putInt("_nmt", string.toInt())
                } catch (e: NumberFormatException) {
                }
            }
            var str3: String? = null
            if (emptyBundle.containsKey("google.c.a.udt")) {
                str3 = emptyBundle.getString("google.c.a.udt")
            }
            if (str3 != null) {
                try {
                    bundle2.putInt("_ndt", str3.toInt())
                } catch (e: NumberFormatException) {
                }
            }
            // "display" or "data" is added as "_nmc" only for the "_nr" and "_nf" events.
            val str5 = if (NutritionSaveCallback.isNotificationDisplay(emptyBundle)) "display" else "data"
            if ("_nr" == event || "_nf" == event) {
                bundle2.putString("_nmc", str5)
            }
            if (Log.isLoggable("FirebaseMessaging", 3)) {
                bundle2.toString()
            }
            val app = AppInstance.getInstance()
            app.checkNotDeleted()
            if (app.components.get(AnalyticsBridge::class.java) != null) {
                throw ClassCastException()
            }
        }

        // Null, NaN and infinite values give the Chinese word for unknown whatever the app
        // language. Other values are rounded to whole metres with US formatting, so 1234.6 gives
        // "1235 m".
        @JvmStatic
        fun formatMeters(value: Double?): String {
            if (value == null || !value.isFinite()) return "未知"
            return String.format(java.util.Locale.US, "%.0f m", value)
        }

        // Finite values are formatted by formatMeters regardless of lang. Only the unknown word
        // follows lang.
        @JvmStatic
        fun formatMetersOrUnknown(value: Double?, lang: String?): String {
            return if (value != null && value.isFinite()) {
                formatMeters(value)
            } else {
                selectLocalized(lang, "未知", "Unknown", "不明", "Inconnu")
            }
        }

        // Opens the URI read-only and maps its whole length. The descriptor and stream are closed
        // by use after mapping; an established mapping does not depend on its channel. It returns
        // null when the resolver gives no descriptor or any IOException occurs.
        @JvmStatic
        fun mapUriReadOnly(context: Context, uri: Uri): MappedByteBuffer? {
            return try {
                context.contentResolver.openFileDescriptor(uri, "r", null)?.use { descriptor ->
                    FileInputStream(descriptor.fileDescriptor).use { input ->
                        val channel = input.channel
                        channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                    }
                }
            } catch (e: IOException) {
                null
            }
        }

        // Chinese maps to null; Japanese and French map to their regional tags; every other
        // language maps to "en-US".
        @JvmStatic
        fun currentLocaleTag(): String? {
            val str3 = LanguageText.resolveLanguage(LanguageText.app)
            return when {
                "zh" == str3 -> null
                "ja" == str3 -> "ja-JP"
                "fr" == str3 -> "fr-FR"
                else -> "en-US"
            }
        }

        // Rejects non-finite values, values of zero or less, and values above the largest Long, so
        // Math.round cannot saturate. For example, 325.4 rounds to 325 and gives "5:25". Minutes
        // are not wrapped into hours, so 3725 gives "62:05".
        @JvmStatic
        fun formatPace(secondsPerKm: Double): String {
            if (!secondsPerKm.isFinite() || secondsPerKm <= 0.0 || secondsPerKm > 9.223372036854776E18) {
                return "—"
            }
            val round = java.lang.Math.round(secondsPerKm)
            return String.format(java.util.Locale.US, "%d:%02d", round / 60L, round % 60L)
        }

        // The comparison is case-sensitive, so only the exact strings "GET" and "HEAD" are treated
        // as having no body.
        @JvmStatic
        fun hasRequestBody(method: String): Boolean = method != "GET" && method != "HEAD"

        // Requires a count of 1 to 4, otherwise require throws IllegalArgumentException. The
        // selection is clamped to the range 0 to 1 and scaled by count, and min keeps a selection
        // of 1.0 in range. For example, count 3 with 0.5 gives floor(1.5) = 1, with 1.0 gives
        // min(2, 3) = 2, and with NaN gives 0.
        @JvmStatic
        fun pickPhotoIndex(count: Int, selection: Double): Int {
            require(count in 1..4) { "photo count must be 1 through 4" }
            return java.lang.Math.min(count - 1, floor(clampUnit(selection) * count).toInt())
        }

        // Without a goal it returns the free-exploration line. Otherwise it builds distance,
        // activity-time, optional ascent and reminder lines. The main text follows
        // LanguageText.app through localized; lang only picks the unknown words.
        @JvmStatic
        fun buildPersonalGoalSummary(goal: TrainingPlan?, track: TrackingSample, distance: Double, hasGps: Boolean): String {
            if (goal == null) return localized("本次自由探索 · 未设置个人目标")
            val lang = LanguageText.resolveLanguage(LanguageText.app)

            // Distance is shown in kilometres with two decimals only with GPS and a finite,
            // non-negative value. For example, 5234 m gives "5.23".
            val distanceTxt = if (hasGps && distance.isFinite() && distance >= 0) {
                java.lang.String.format(java.util.Locale.US, "%.2f", distance / 1000)
            } else {
                localized("未知")
            }
            // The current activity time is read from track.startMillisValue and formatted as
            // seconds by formatDurationOrUnknown; the target uses goal.targetDurationSeconds.
            var summary = localized("本人目标 · 距离 %1\$s/%2\$s km · 活动 %3\$s/%4\$s", distanceTxt,
                java.lang.String.format(java.util.Locale.US, "%.1f", goal.targetDistanceKm),
                formatDurationOrUnknown(track.startMillisValue, lang), formatDurationOrUnknown(goal.targetDurationSeconds, lang))

            // The ascent line appears only when the goal has a target ascent. The current ascent
            // is the value in track.speed, formatted as metres.
            goal.targetAscentM?.let { target ->
                summary += localized("\n爬升 %1\$s/%2\$s", formatMetersOrUnknown(track.speed, lang), formatMetersOrUnknown(target, lang))
            }
            if (goal.reminderMinutes > 0) {
                // The next reminder is the first multiple of the interval strictly after
                // track.startMillisValue. With 20 minutes (1200 s) and 2500, (2500 / 1200 + 1) *
                // 1200 = 3600, shown as "1:00:00"; exactly 2400 also gives 3600.
                val seconds = goal.reminderMinutes * 60L
                val nextReminder = (track.startMillisValue / seconds + 1) * seconds
                summary += localized("\n自选补水/休息提醒：每%1\$d分钟 · 下次活动时间 %2\$s", goal.reminderMinutes, formatDurationOrUnknown(nextReminder, lang))
            } else {
                summary += localized("\n补水/休息提醒已关闭")
            }
            return summary
        }

        /** A text of the outdoor card in the app's language (the catalog's entry for its Chinese), with its values. */
        @JvmStatic
        fun localized(zh: String, vararg args: Any?): String =
            String.format(Locale.ROOT, app.i18n.LanguageStrings.localize(LanguageText.app, zh), *args)

        // The locale-capability code must be a prefix, while the other three may appear anywhere.
        // For example, "x_agent_turn_pending" gives true, but
        // "x_agent_locale_capability_unavailable" gives false. Null gives false.
        @JvmStatic
        fun isAgentErrorCode(code: String?): Boolean {
            return code != null && (
                code.startsWith("agent_locale_capability_unavailable") ||
                    code.contains("agent_event_pending") ||
                    code.contains("agent_turn_pending") ||
                    code.contains("agent_response_locale_mismatch")
                )
        }

        @JvmStatic
        fun estimateEtaSeconds(active: Boolean, hasGps: Boolean, remainingMeters: Double, totalMeters: Double, track: TrackingSample): Long? {
            // A remaining distance larger than the total is not rejected here. It yields an
            // estimate longer than the moving time, which is still bounded by the one-day limit
            // below.
            if (!active || !hasGps || !remainingMeters.isFinite() || remainingMeters < 0 || !totalMeters.isFinite() || totalMeters < 100) {
                return null
            }
            // A missing moving time gives null, like the other rejected inputs.
            val movingTime = track.pausedMillis ?: return null
            if (movingTime < 60) return null
            // The moving time in track.pausedMillis is scaled linearly by the remaining share. For
            // example, 2000 m left of 5000 m with 1800 s moving gives 720 s. It returns null below
            // 100 m total, below 60 s moving, or above one day.
            val estimate = remainingMeters * movingTime / totalMeters
            return if (estimate.isFinite() && estimate >= 0 && estimate <= 86_400) {
                // The estimate is rounded to the nearest whole second.
                java.lang.Math.round(estimate)
            } else {
                null
            }
        }

        // True only when the extras hold the exact string "1" under "google.c.a.e". Direct-boot
        // intents, missing extras and any other value give false.
        @JvmStatic
        fun hasAnalyticsFlag(intent: Intent?): Boolean {
            if (intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action) {
                val extras = intent.extras
                if (extras != null) {
                    return "1" == extras.getString("google.c.a.e")
                }
            }
            return false
        }

        // Starts a stop check for the signed-in account, due 90 seconds after now. It returns
        // silently when the activity id is not positive or there is no stored account. It also
        // returns when the epoch or user id differs from the stored account.
        @JvmStatic
        fun scheduleStopCheck(activityId: Long, epoch: String, context: Context, userId: Long) {
            if (activityId <= 0) return
            val applicationContext = context.applicationContext
            val account = Account.load(SessionManager(applicationContext)) ?: return
            // Only for the signed-in account with the same epoch and user.
            if (account.epoch != epoch) return
            val accountUserId = account.userId
            if (userId != accountUserId) return
            // The main-looper handler is shared by the connectivity callback and the verifier, so
            // their callbacks run on the main thread.
            val mainLooper = Looper.getMainLooper()
            val handler = Handler(mainLooper)
            // The due time uses elapsedRealtime, which keeps counting during deep sleep and does
            // not move when the wall clock changes.
            val dueElapsedMs = SystemClock.elapsedRealtime() + 90_000
            val coordinator = StopCoordinator(applicationContext, 2)
            val connectivity = ActivityResultCallback(25, handler)
            val clock = CallbackAdapter(19)
            val uploadQueue = TokenSuccessListener(account, applicationContext)
            val verifier = DispatchRunnable(handler, account, applicationContext, activityId, 22)
            val accountEpoch = account.epoch
            val scheduler = StopScheduler(
                activityId,
                accountEpoch,
                accountUserId,
                dueElapsedMs,
                coordinator,
                connectivity,
                clock,
                uploadQueue,
                verifier
            )
            // The compareAndSet lets start run at most once for this scheduler. Every call builds
            // a new scheduler, so repeated calls are not merged into one.
            if (scheduler.started.compareAndSet(false, true)) {
                scheduler.start()
            }
        }

        // Startup work runs only while needsConsentPrompt holds for the context and
        // App.initialized can be flipped from false to true. After the first success, later calls
        // in the same process return early until that flag is cleared.
        @JvmStatic
        fun runStartupTasks(ctx: Context) {
             val appContext = ctx.applicationContext
             if (!RunShareHelper.needsConsentPrompt(appContext)) {
                 return
             }
             if (!App.initialized.compareAndSet(false, true)) {
                 return
             }
             val appContext2 = appContext.applicationContext

             // Crash report
             if (RunShareHelper.needsConsentPrompt(appContext2)) {
                 // The crash-report work runs on its own named thread so it does not block the
                 // caller.
                 Thread(n_2(appContext2, 4), "crash-report").start()
             }

             // Calibration Upload
             if (!RunShareHelper.needsConsentAccepted(appContext)) {
                 // Runs only when needsConsentAccepted is false. An active scope whose scoped
                 // store holds at least one entry is queued for upload, and any Throwable is
                 // swallowed so the steps below still run.
                 try {
                     val scope: CalibrationScope? = CalibrationUploadManager.readActiveScope(appContext.applicationContext)
                     if (scope != null) {
                         if (CalibrationUploadManager.createScopedStore(appContext.applicationContext, scope).count() > 0) {
                             CalibrationUploadManager.enqueueUpload(appContext.applicationContext, scope)
                         }
                     }
                 } catch (throwable: Throwable) {
                     throwable.message
                 }
             }

             // Remote Push Manager
             val executor = RemotePushManager.executor
             val appContext3 = appContext.applicationContext
             val applicationContext = appContext3.applicationContext
             val session = SessionManager(applicationContext)
             val sharedPreferences = applicationContext.getSharedPreferences("fpsr_remote_push", 0)
             val account = Account.load(SessionManager(appContext3))
             // The "wanted" flag is read under PushStateStore.LOCK, so it is not read while code
             // holding the same lock is working on it.
             val isWanted = synchronized(PushStateStore.LOCK) {
                 sharedPreferences.getBoolean("wanted", false)
             }

             // Short-circuit order means ensureRegistered is called only when push is wanted and
             // an account exists. On success, auto-init is enabled and the token result goes to a
             // listener on CallbackExecutors.DEFAULT.
             if (isWanted && account != null && RemotePushManager.ensureRegistered(appContext3)) {
                 FirebaseMessaging.getInstance().isAutoInitEnabled = true
                 val token = FirebaseMessaging.getInstance().token
                 token.addOnSuccessListener(CallbackExecutors.DEFAULT, TokenSuccessListener(appContext3, account))
             }

             // Enqueue workers
             TrainingSessionUploadWorker.enqueue(appContext)
             // Both upload workers are enqueued on every run that gets past the two early returns.
             PostRunFeedbackUploadWorker.enqueue(appContext)
        }

        @JvmStatic
        fun preferenceKey(name: String): PreferenceKey = PreferenceKey(name)

        // Builds a four-line summary. The lines show total time (track.endMillis) with activity
        // time (track.startMillis), then moving time (track.pausedMillis), then ascent
        // (track.speed) with descent (track.accuracy). The last line names the elevation and
        // moving-time sources. All durations are formatted as seconds.
        @JvmStatic
        fun buildSummaryText(activity: String?, track: TrackingSample): String {
            val lang = LanguageText.resolveLanguage(LanguageText.app)
            return buildString {
                append(localized("总历时 %1\$s · 活动时间 %2\$s", formatDurationOrUnknown(track.endMillis, lang),
                    formatDurationOrUnknown(track.startMillis, lang))).append('\n')
                append(localized("移动时间 %1\$s", formatDurationOrUnknown(track.pausedMillis, lang)))
                // Only citywalk adds the stopped/paused time, taken from track.activeMillis().
                if (activity == "citywalk")
                    append(" · ").append(localized("停留/暂停 %1\$s", formatDurationOrUnknown(track.activeMillis(), lang)))
                append('\n')
                append(localized("累计爬升 %1\$s · 累计下降 %2\$s", formatMetersOrUnknown(track.speed, lang),
                    formatMetersOrUnknown(track.accuracy, lang))).append('\n')
                // The four sources with their own labels are matched first, so isRecordedSource
                // only decides the remaining six file-based ids. Those show as imported-file
                // reports; any other value, including null, shows as missing.
                append(localized("高程来源：%1\$s", when (track.speedSource) {
                    "gps_filtered" -> localized("手机GPS滤波累计")
                    "gps" -> "GPS"
                    "barometer" -> localized("气压计")
                    "device_reported" -> localized("导入设备报告")
                    else -> if (isRecordedSource(track.speedSource)) {
                        localized("导入文件报告")
                    } else {
                        localized("缺测")
                    }
                }))
                // A null moving time shows as missing. Otherwise the "gps_speed_threshold" mode is
                // named as such, and every other mode shows as a recorded report.
                append(" · ").append(localized("移动时间：%1\$s", when {
                    track.pausedMillis == null -> localized("缺测")
                    track.pauseMode == "gps_speed_threshold" -> localized("GPS速度门限")
                    else -> localized("记录报告")
                }))
            }
        }

        // Matches exactly four ids, case-sensitive; null gives false.
        @JvmStatic
        fun isOutdoorActivity(activity: String?): Boolean {
            return activity == "hiking" || activity == "mountaineering" || activity == "citywalk" || activity == "trail_running"
        }

        // Null or negative values give the Chinese word for unknown. From one hour up the result
        // is h:mm:ss, for example 3725 gives "1:02:05"; below that it is m:ss, for example 125
        // gives "2:05" and 0 gives "0:00".
        @JvmStatic
        fun formatDuration(seconds: Long?): String {
            if (seconds == null || seconds < 0) return "未知"
            return if (seconds >= 3_600) {
                String.format(Locale.US, "%d:%02d:%02d", seconds / 3_600, seconds / 60 % 60, seconds % 60)
            } else {
                String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
            }
        }

        @JvmStatic
        fun formatDurationOrUnknown(seconds: Long?, lang: String?): String {
            // Negative values are handled like null here, so the unknown word follows lang instead
            // of formatDuration's fixed Chinese text.
            return seconds?.takeIf { it >= 0 }?.let(::formatDuration) ?: selectLocalized(lang, "未知", "Unknown", "不明", "Inconnu")
        }

        @JvmStatic
        fun createPair(first: Any?, second: Serializable?): AttributePair<*, *> = AttributePair(first, second)

        // Accepts only locations from the "gps" or "fused" providers that are not mocked. Accuracy
        // must be finite and between 0 and 60 m, and coordinates finite within the ranges shown.
        // The location must also be at most 10 s old. The mock flag is read through isMock from
        // API 31 and isFromMockProvider before that.
        @JvmStatic
        fun isValidFix(location: Location?, nowElapsed: Long): Boolean {
            return location != null &&
                (location.provider == "gps" || location.provider == "fused") &&
                (if (Build.VERSION.SDK_INT >= 31) !location.isMock else !location.isFromMockProvider) &&
                location.hasAccuracy() &&
                !location.accuracy.isInfinite() &&
                !location.accuracy.isNaN() &&
                0f <= location.accuracy &&
                location.accuracy <= 60f &&
                !location.latitude.isInfinite() &&
                !location.latitude.isNaN() &&
                !location.longitude.isInfinite() &&
                !location.longitude.isNaN() &&
                (-85.05112878 <= location.latitude && location.latitude <= 85.05112878) &&
                (-180.0 <= location.longitude && location.longitude <= 180.0) &&
                location.elapsedRealtimeNanos > 0 &&
                nowElapsed >= location.elapsedRealtimeNanos &&
                nowElapsed - location.elapsedRealtimeNanos <= 10_000_000_000
        }

        @JvmStatic
        fun clampValidMeters(value: Double?): Double? {
            // Out-of-range values are dropped rather than clamped. For example, 120000 or -1 gives
            // null, while 100000 passes.
            return value?.takeIf { it.isFinite() && it >= 0 && it <= 100_000 }
        }

        @JvmStatic
        fun isRecordedSource(source: String?): Boolean {
            // Ten ids, compared exactly.
            return source == "gps_filtered" ||
                source == "gps" ||
                source == "barometer" ||
                source == "device_reported" ||
                source == "gpx_raw_delta" ||
                source == "gpx_reported" ||
                source == "gpx" ||
                source == "fit" ||
                source == "tcx" ||
                source == "recorded"
        }

        @JvmStatic
        fun buildSafetyAdvice(
            activity: String?,
            feel: String?,
            talkTime: Long,
            moving: Boolean,
            warningMode: String?,
            track: TrackingSample,
            returnEstimate: Long?,
            lang: String?
        ): String {
            // Rules are checked in order and the first match wins. Discomfort comes first, then
            // moving, a high heart rate, short-phrase talk, the reminder, and finally per-activity
            // advice. A negative talkTime disables both checks on feel.
            if (talkTime >= 0 && "discomfort" == feel) {
                return selectLocalized(
                    lang,
                    "先在安全位置停止运动；持续或明显不适时及时求助，不继续追赶目标。",
                    "Stop exercising in a safe place. Seek help for persistent or significant symptoms; do not keep chasing the target.",
                    "安全な場所で運動を止めてください。不調が続く、または強い場合は早めに助けを求め、目標を追い続けないでください。",
                    "Arrêtez l’exercice en lieu sûr. Demandez de l’aide si le malaise persiste ou est marqué ; ne continuez pas à poursuivre l’objectif."
                )
            }
            // A true moving flag returns the paused text, which says totals are not accumulating.
            // It overrides every later rule.
            if (moving) {
                return selectLocalized(
                    lang,
                    "已暂停，距离、移动时间与爬升统计不累加；确认没有不适、周围安全后再继续。",
                    "Paused. Distance, moving time and ascent are not accumulating. Resume only after checking that you feel well and your surroundings are safe.",
                    "一時停止中です。距離・移動時間・上昇量は加算しません。不調がなく周囲が安全なことを確認してから再開してください。",
                    "En pause. Distance, temps en mouvement et dénivelé ne s’accumulent pas. Reprenez après avoir vérifié votre ressenti et la sécurité des lieux."
                )
            }
            if ("hr_high" == warningMode) {
                return selectLocalized(
                    lang,
                    "心率持续偏高，请减轻负荷；地形陡峭可改为步行，不适时在安全位置停下。",
                    "Your heart rate remains high. Ease off; walk on steep terrain and stop in a safe place if you feel unwell.",
                    "心拍数が高い状態が続いています。負荷を下げ、急な地形では歩き、不調を感じたら安全な場所で止まってください。",
                    "Votre fréquence cardiaque reste élevée. Réduisez l’effort, marchez dans les passages raides et arrêtez-vous en lieu sûr en cas de malaise."
                )
            }
            // Short-phrase advice needs talkTime between 0 and 120000 inclusive; outside that
            // range the check falls through to the reminder.
            if (talkTime in 0..120_000 && "talk_short" == feel) {
                return selectLocalized(
                    lang,
                    "只能说短句时先放慢或改走；等呼吸平稳后再决定继续，不追配速。",
                    "If you can only speak short phrases, slow down or walk. Wait for your breathing to settle before deciding to continue; do not chase a pace.",
                    "短い文しか話せないときは、まず速度を落とすか歩いてください。呼吸が落ち着いてから続けるか判断し、ペースを追わないでください。",
                    "Si vous ne pouvez dire que de courtes phrases, ralentissez ou marchez. Attendez que la respiration se calme avant de décider de continuer, sans poursuivre une allure."
                )
            }
            if ("reminder" == warningMode) {
                return selectLocalized(
                    lang,
                    "到达你自选的提醒时间。找安全位置检查饮水与体感，按需要补水或休息。",
                    "It is the reminder time you selected. Find a safe place to check your water and how you feel; drink or rest as needed.",
                    "自分で設定したリマインド時刻です。安全な場所で飲み水と体調を確認し、必要に応じて補水や休憩をしてください。",
                    "C’est l’heure du rappel que vous avez choisi. Trouvez un lieu sûr pour vérifier votre eau et votre ressenti, puis buvez ou reposez-vous selon vos besoins."
                )
            }
            // Citywalk reports moving and stopped time from track.pausedMillis and
            // track.activeMillis(). Trail running reports ascent. Every other activity, including
            // null, reports ascent, descent and the return estimate, or a note that it is
            // unconfirmed when returnEstimate is null. The Chinese texts use formatDuration and
            // formatMeters, whose unknown word is already Chinese.
            return when (activity) {
                "citywalk" -> selectLocalized(
                    lang,
                    "按自己的节奏探索。移动 " + formatDuration(track.pausedMillis) + "，停留/暂停 " + formatDuration(track.activeMillis()) + "；过街观察信号，停稳后拍照或查看地点。",
                    "Explore at your own pace. Moving time ${formatDurationOrUnknown(track.pausedMillis, lang)}, stopped/paused time ${formatDurationOrUnknown(track.activeMillis(), lang)}. Watch crossing signals; stop before taking photos or checking places.",
                    "自分のリズムで探索しましょう。移動時間 ${formatDurationOrUnknown(track.pausedMillis, lang)}、滞在・一時停止 ${formatDurationOrUnknown(track.activeMillis(), lang)}。横断時は信号を確認し、写真や場所の確認は止まってから行ってください。",
                    "Explorez à votre rythme. Temps en mouvement ${formatDurationOrUnknown(track.pausedMillis, lang)}, arrêts/pauses ${formatDurationOrUnknown(track.activeMillis(), lang)}. Respectez les feux et arrêtez-vous avant de photographier ou de consulter un lieu."
                )
                "trail_running" -> selectLocalized(
                    lang,
                    "按地形与体感走跑交替，陡坡可走、下坡缩短步幅并看清落脚点。爬升 " + formatMeters(track.speed) + "，不以平路配速追赶目标。",
                    "Alternate walking and running to suit the terrain and how you feel. Walk steep climbs, shorten your steps downhill and check your footing. Ascent ${formatMetersOrUnknown(track.speed, lang)}; do not chase targets using flat-road pace.",
                    "地形と体感に合わせて歩行とランを切り替えましょう。急な登りは歩き、下りは歩幅を小さくして足元を確認してください。上昇量 ${formatMetersOrUnknown(track.speed, lang)}。平地のペースで目標を追わないでください。",
                    "Alternez marche et course selon le terrain et le ressenti. Marchez dans les montées raides, raccourcissez le pas en descente et contrôlez vos appuis. Dénivelé positif ${formatMetersOrUnknown(track.speed, lang)} ; ne poursuivez pas l’objectif à l’allure sur terrain plat."
                )
                else -> selectLocalized(
                    lang,
                    "爬升 " + formatMeters(track.speed) + "，下降 " + formatMeters(track.accuracy) + (if (returnEstimate == null) "；返程时间待确认，留足余量并检查天气与补给。" else "；沿当前折返路线参考 " + formatDuration(returnEstimate) + "，地形、停留与天气会改变用时，留足余量。 "),
                    "Ascent ${formatMetersOrUnknown(track.speed, lang)}, descent ${formatMetersOrUnknown(track.accuracy, lang)}${if (returnEstimate == null) ". Return time is unconfirmed. Allow a margin and check weather and supplies." else ". Indicative time along the current return route: ${formatDurationOrUnknown(returnEstimate, lang)}. Terrain, stops and weather affect the duration; allow a margin."}",
                    "上昇量 ${formatMetersOrUnknown(track.speed, lang)}、下降量 ${formatMetersOrUnknown(track.accuracy, lang)}${if (returnEstimate == null) "。帰路の時間は未確認です。余裕を持ち、天気と補給を確認してください。" else "。現在の折り返しルートの参考時間 ${formatDurationOrUnknown(returnEstimate, lang)}。地形・滞在・天気で所要時間は変わるため、余裕を持たせてください。"}",
                    "Dénivelé positif ${formatMetersOrUnknown(track.speed, lang)}, négatif ${formatMetersOrUnknown(track.accuracy, lang)}${if (returnEstimate == null) ". Durée de retour non confirmée : gardez une marge et vérifiez météo et ravitaillement." else ". Durée indicative sur le trajet de retour actuel : ${formatDurationOrUnknown(returnEstimate, lang)}. Terrain, arrêts et météo modifient cette durée ; gardez une marge."}"
                )
            }
        }


        // Returns Chinese text only; there is no language parameter. Any activity other than
        // citywalk or trail_running gets the general text.
        @JvmStatic
        fun buildRecoveryAdvice(activity: String?): String {
            return when {
                "citywalk" == activity -> "停稳后整理探索照片，检查脚部疲劳；下次按移动与停留安排余量。"
                "trail_running" == activity -> "先平缓走一段恢复，留意脚踝与下坡后的肌肉感受；次日按体感决定轻松走或休息。"
                else -> "在安全位置恢复与补给，留意脚部和负重疲劳；下次结合爬升、下降与返程余量安排路线。"
            }
        }

        @JvmStatic
        fun clearViewTags(view: View) {
            // allViews includes the given view itself as well as all its descendants.
            for (currentView in view.allViews) {
                // A view without a ViewTagHolder under this tag id gets a new, empty holder
                // attached, so after the loop every visited view carries one.
                val items = currentView.getTag(R.id.tag_viewbinding) as ViewTagHolder?
                    ?: ViewTagHolder().also { currentView.setTag(R.id.tag_viewbinding, it) }
                val num = ArrayHelper.lastIndex(items.items)
                if (-1 < num) {
                    items.items[num]
                    throw ClassCastException()
                }
            }
        }

        // The message comes first and the condition second, the reverse of the usual order. A
        // false condition throws with that message, which may be null.
        @JvmStatic
        fun checkArgument(message: String?, condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun checkNonNegative(index: Int) {
            // A negative index throws IllegalArgumentException with no message; zero passes.
            if (index < 0) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkNotNull(obj: Any?, message: String?) {
            if (obj == null) {
                throw NullPointerException(message)
            }
        }

        // NaN and both infinities give 0.0, so even positive infinity does not become 1.0. For
        // example, 1.7 gives 1.0 and -0.2 gives 0.0.
        @JvmStatic
        fun clampUnit(value: Double): Double {
            if (!value.isFinite()) return 0.0
            return kotlin.math.max(0.0, kotlin.math.min(1.0, value))
        }

        @JvmStatic
        fun formatClock(seconds: Long): String {
            // Minutes are not wrapped into hours, so 3725 gives "62:05", and 59 gives "00:59".
            if (seconds < 0) return "—"
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument is ignored, and only an IOException from close is suppressed; other
            // exceptions still propagate.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun containsUniqueString(value: Any?, requiredId: String?): Boolean {
            requiredId ?: return false
            val jsonArray = value as? JSONArray ?: return false
            val ids = HashSet<String>()
            var foundRequiredId = false
            for (position in 0 until jsonArray.length()) {
                // A JSON null or a non-string element fails the cast and ends the check with false
                // at once.
                val asString = jsonArray.opt(position) as? String
                if (asString == null || !ids.add(asString)) {
                    return false
                }
                if (requiredId == asString) {
                    foundRequiredId = true
                }
            }
            return foundRequiredId
        }

        @JvmStatic
        fun selectLocalized(lang: String?, zh: String, en: String, ja: String, fr: String): String {
            // Index 1, 2 and 3 select English, Japanese and French. Any other index returned for
            // lang falls back to Chinese.
            return when (CoachHelpers.localeIndex(lang)) {
                1 -> en
                2 -> ja
                3 -> fr
                else -> zh
            }
        }

        // Overwrites the target file with the raw resource and returns true on success. An
        // IOException while opening or writing gives false and can leave a partly written file. A
        // missing resource is not an IOException, so it propagates.
        @JvmStatic
        fun copyRawResourceToFile(target: File, resources: Resources, rawResId: Int): Boolean {
            var input: InputStream? = null
            try {
                input = resources.openRawResource(rawResId)
                // Disk writes are allowed under StrictMode only for this copy; the old thread
                // policy is restored in the finally block even after a failure.
                val oldPolicy = StrictMode.allowThreadDiskWrites()
                var output: FileOutputStream? = null
                try {
                    output = FileOutputStream(target, false)
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    val buffer = ByteArray(1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n == -1) {
                            break
                        }
                        output.write(buffer, 0, n)
                    }
                    return true
                } catch (e: IOException) {
                    e.message
                    return false
                } finally {
                    closeQuietly(output)
                    StrictMode.setThreadPolicy(oldPolicy)
                }
            } finally {
                // The input is closed in the outer finally, so it is released whether the copy
                // succeeds or fails.
                closeQuietly(input)
            }
        }

        // An explicit preference value wins. Without one, the manifest meta-data flag is used. The
        // result is false when there is neither, when AppInstance is unavailable, or when the
        // package lookup fails.
        @JvmStatic
        fun isBigQueryExportEnabled(): Boolean {
            try {
                AppInstance.getInstance()
            } catch (e: IllegalStateException) {
                return false
            }
            val global = AppInstance.getInstance()
            global.checkNotDeleted()
            val context = global.applicationContext
            val sharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", 0)
            if (sharedPreferences.contains("export_to_big_query")) {
                return sharedPreferences.getBoolean("export_to_big_query", false)
            }
            try {
                val packageManager = context.packageManager
                if (packageManager != null) {
                    @Suppress("DEPRECATION")
                    val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("delivery_metrics_exported_to_big_query_enabled")) {
                        return applicationInfo.metaData.getBoolean("delivery_metrics_exported_to_big_query_enabled", false)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return false
        }

        // Builds the token from the spec's id and generation.
        @JvmStatic
        fun WorkSpec.toStartToken(): StartToken = StartToken(id, generation)

        // A referenced color resource is loaded through PermissionChecker first. If the attribute
        // is absent, references nothing, or loads as null, the error handler's fallback for that
        // attribute is returned.
        @JvmStatic
        fun resolveColorStateList(context: Context, errorHandler: CoachErrorHandler, attrId: Int): ColorStateList? {
            val a = errorHandler.attributes as TypedArray
            if (a.hasValue(attrId)) {
                val resourceId = a.getResourceId(attrId, 0)
                if (resourceId != 0) {
                    val ret = PermissionChecker.loadColorStateList(context, resourceId)
                    if (ret != null) return ret
                }
            }
            return errorHandler.fallbackColorStateList(attrId)
        }

        // Same order as the overload above, but falls back to the array's own getColorStateList,
        // which also covers inline color values.
        @JvmStatic
        fun resolveColorStateList(context: Context, array: TypedArray, index: Int): ColorStateList? {
            if (array.hasValue(index)) {
                val resourceId = array.getResourceId(index, 0)
                if (resourceId != 0) {
                    val value = PermissionChecker.loadColorStateList(context, resourceId)
                    if (value != null) return value
                }
            }
            return array.getColorStateList(index)
        }

        @JvmStatic
        fun resolveDrawable(context: Context, array: TypedArray, index: Int): Drawable? {
            if (array.hasValue(index)) {
                val resourceId = array.getResourceId(index, 0)
                if (resourceId != 0) {
                    // AppCompatResources resolves the referenced drawable, including vector
                    // drawables on older platforms; when it returns null, the array's own drawable
                    // is used.
                    AppCompatResources.getDrawable(context, resourceId)?.let { return it }
                }
            }
            return array.getDrawable(index)
        }

        // A byte array is returned as a copy, so callers cannot change the stored value. A missing
        // key or a null value gives the default.
        @JvmStatic
        fun PreferenceStore.getPreferenceValueOrDefault(key: PreferenceKey, default: Serializable?): Any? {
            val mutablePreferencesMap = values

            return when (val value = mutablePreferencesMap[key]) {
                is ByteArray -> Arrays.copyOf(value, value.size)
                else -> value
            } ?: default
        }

        // Names take the form ".font<pid>-<tid>-<i>" and are tried for i from 0 to 99.
        // createNewFile only succeeds for a name that does not yet exist, so files already present
        // are skipped. The result is null when there is no cache directory or all 100 names fail.
        @JvmStatic
        fun createFontTempFile(context: Context): File? {
            val dir = context.cacheDir ?: return null
            val baseName = ".font${android.os.Process.myPid()}-${android.os.Process.myTid()}-"
            for (i in 0..99) {
                val file = File(dir, baseName + i)
                try {
                    if (file.createNewFile()) return file
                } catch (e: IOException) {
                    // Try the next file name.
                }
            }
            return null
        }

        @JvmStatic
        fun hasInputType(text: EditText): Boolean = text.inputType != InputType.TYPE_NULL
    }
}
