/*
 * Fetches spoken coaching audio for a text and locale, then plays it, keeping written audio files
 * in a bounded in-memory index. requestSpeech runs a fixed chain of gates: locale, intercom,
 * entitlement, then the pending-request cap. It then either plays a cached file through playFile
 * or posts a JSON request whose response is handled by a Dispatcher carrying the cache key. The
 * shared OnceCompletion is the hand-off point: each asynchronous step stores its call or player in
 * it under its lock after checking done, so finished requests cancel or finish new work instead of
 * starting it. readResponseBody caps a body at 2 MiB and writeCacheFile stores bytes under a
 * hashed name.
 */
package app.workout

import android.content.Context
import app.account.AccountActions
import app.entitlement.AiEntitlements
import app.intercom.AudioStateRegistry
import app.intercom.RouteDraft
import app.journey.ErrorListener
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import app.session.SessionManager
import app.push.retry.Dispatcher
import org.json.JSONObject
import work.scheduler.TimedCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object CoachSpeech {
    /**
     * Upper bound of 2,097,152 bytes, applied both to the declared body length and to the bytes
     * actually read.
     */
    private const val MAX_AUDIO_BYTES = 2 * 1024 * 1024
    private const val MAX_CACHE_ENTRIES = 30
    /**
     * Counts completions held in pendingRequests; with four held, the next request is refused with
     * speech_busy.
     */
    private const val MAX_PENDING_REQUESTS = 4
    @JvmField val jsonType: MediaType = "application/json".toMediaType()
    /**
     * The 8-second limit covers the whole call, including reading the body; requestSpeech uses its
     * own httpClient parameter, which shadows this field.
     */
    @JvmField val httpClient = OkHttpClient.Builder().apply { callTimeout(Duration.ofSeconds(8).toMillis(), TimeUnit.MILLISECONDS) }.build()
    /**
     * Maps a request key (normalized locale, voice and text) to an audio file path; an entry whose
     * file is gone is skipped on lookup, not removed.
     */
    @JvmField val fileCache = ConcurrentHashMap<String, String>()
    @JvmField val activePlayers = ConcurrentHashMap.newKeySet<MediaPlaybackTask>()
    @JvmField val pendingRequests = ConcurrentHashMap.newKeySet<OnceCompletion>()

    init {
        // Registered once, when the object is first initialised.
        AudioStateRegistry.addListener(IntercomBusyListener())
    }

    fun putCachedFile(key: String, path: String) {
        synchronized(CoachSpeech::class.java) {
            // Once the cache is full, drop half of its entries and delete their files.
            if (fileCache.size >= MAX_CACHE_ENTRIES) {
                // Integer half of the current size: at 30 entries, 15 are removed, so 16 remain
                // after the new put. ConcurrentHashMap key order is not insertion order, so the
                // removed entries are not necessarily the oldest.
                val evictCount = fileCache.size / 2
                var removed = 0
                val iterator = fileCache.keys.iterator()
                while (iterator.hasNext()) {
                    val oldKey = iterator.next()
                    val next = removed + 1
                    if (removed >= evictCount) {
                        break
                    }
                    // remove returns null if another thread took the key first, leaving no file to
                    // delete; a failed delete is ignored and only leaves the file behind.
                    val oldPath = fileCache.remove(oldKey)
                    if (oldPath != null) {
                        try {
                            File(oldPath).delete()
                        } catch (e: Exception) {
                        }
                    }
                    removed = next
                }
            }
            fileCache.put(key, path)
        }
    }

    fun requestSpeech(
        context: Context,
        text: String,
        locale: String?,
        installation: RouteDraft,
        httpClient: OkHttpClient
    ) {
        // Recorded before any check, so refused locales are noted too.
        AccountActions.noteLocale(locale)
        if (!CoachHelpers.isSupportedLocale(locale)) {
            installation.onError2("tts_locale_unavailable")
            return
        }
        if (AudioStateRegistry.isActive()) {
            installation.onError2("intercom_busy")
            return
        }
        val aiEntitlements: Boolean = AiEntitlements.isAllowed(SessionManager(context), "ai_coach")
        if (!aiEntitlements) {
            installation.onError2("paid_ai_required")
            return
        }
        val timedCallback: TimedCallback = TimedCallback(context)
        val completion: OnceCompletion = OnceCompletion(timedCallback, installation)
        // The size check and the add share one lock, so two callers cannot both pass at three
        // pending and push the set to five.
        synchronized(pendingRequests) {
            if (pendingRequests.size >= MAX_PENDING_REQUESTS) {
                installation.onError2("speech_busy")
                return
            }
            pendingRequests.add(completion)
        }
        // A completion that is no longer pending right after registration ends with stale_request
        // instead of doing work.
        if (!completion.isPending()) {
            completion.complete("stale_request")
            return
        }

        // Blank text is rejected only after registration, so it is reported through the completion
        // rather than directly.
        if (text.trim().isEmpty()) {
            completion.complete("empty text")
            return
        }

        // The key uses the raw text, so "Go" and " Go" get separate cache entries.
        val key: String = CoachHelpers.normalizeLocale(locale) + ":male_coach:" + text
        val cachedPath: String? = fileCache[key]
        if (cachedPath != null && File(cachedPath).exists()) {
            // The completion also serves as the playback callback, so playback results reach it.
            playFile(cachedPath, completion, timedCallback, completion)
            return
        }

        try {
            val json = JSONObject()
            json.put("text", text)
            json.put("voice", "male_coach")
            if (locale != null) json.put("locale", locale)
            // When the token is null or equals guest-local, no Authorization header is sent.
            val bearer = timedCallback.extra as String?

            val requestBuilder = Request.Builder()
            requestBuilder.url("https://backend.example/api/coach-svc/coach/tts")
            requestBuilder.method("POST", json.toString().toRequestBody(jsonType))
            if (bearer != null && "guest-local" != bearer) requestBuilder.header("Authorization", "Bearer $bearer")
            val request = requestBuilder.build()

            val process = httpClient.newCall(request)

            // Publishing the call under the completion's lock lets a completion finishing
            // concurrently cancel it; if it already finished, the call is cancelled before being
            // enqueued.
            synchronized(completion) {
                if (completion.done) {
                    process.cancel()
                } else {
                    completion.pendingPlayback = process
                }
            }
            if (!completion.isPending()) {
                completion.complete("stale_request")
                return
            }
            // The Dispatcher gets all it needs to finish asynchronously: the completion to report
            // to, the context, the cache key and the TimedCallback.
            val dispatcher = Dispatcher()
            dispatcher.completion = completion
            dispatcher.context = context
            dispatcher.cacheKey = key
            dispatcher.timedCallback = timedCallback
            process.enqueue(dispatcher)
        } catch (e: Exception) {
            e.message
            // Any failure while building or enqueuing ends the completion with a message prefixed
            // by build:.
            completion.complete("build: " + e.message)
        }
    }

    fun playFile(
        path: String,
        callback: ResultCallback2,
        requestState: TimedCallback,
        completion: OnceCompletion
    ) {
        // A non-null message from the request state stops playback and is reported; otherwise
        // stale_request is reported when the completion is no longer pending.
        val message: String? = requestState.checkRequestState()
        if (message != null || !completion.isPending()) {
            callback.onError2(message ?: "stale_request")
            return
        }
        var process: MediaPlaybackTask? = null
        try {
            process = MediaPlaybackTask(callback, requestState)
            activePlayers.add(process)
            // True when the completion finished before the player could be attached; the player is
            // then finished with stale_request instead of being prepared.
            val changed = synchronized(completion) {
                if (completion.done) true else { completion.playback = process; false }
            }
            if (changed) {
                process.finish("stale_request")
                return
            }
            // All listeners are set before prepareAsync, so prepared, completion and error events
            // cannot fire unobserved.
            process.player.setDataSource(path)
            process.player.setOnCompletionListener(PlaybackCompletionListener2(process))
            process.player.setOnErrorListener(ErrorListener(1, process))
            process.player.setOnPreparedListener(PlaybackStartListener(process))
            process.player.prepareAsync()
        } catch (e: Exception) {
            e.message
            // A null process means construction itself failed, so only the callback can be told;
            // otherwise finish reports through the task.
            if (process == null) {
                callback.onError2("playback_failed")
            } else {
                process.finish("playback_failed")
            }
        }
    }

    @Throws(IOException::class)
    fun readResponseBody(response: ResponseBody): String {
        // contentLength is -1 when unknown, which passes this check; the loop then enforces the
        // cap on bytes actually read, failing once the total would pass 2,097,152.
        if (response.contentLength() > MAX_AUDIO_BYTES) throw IOException("tts_response_too_large")
        response.byteStream().use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = stream.read(buffer)
                if (n == -1) break
                if (output.size() + n > MAX_AUDIO_BYTES) throw IOException("tts_response_too_large")
                output.write(buffer, 0, n)
            }
            // The bytes are returned decoded as UTF-8 text, not raw.
            return output.toString(StandardCharsets.UTF_8.name())
        }
    }

    fun writeCacheFile(context: Context, cacheKey: String, bytes: ByteArray): File? {
        return try {
            val dir = File(context.cacheDir, "tts")
            // A failed mkdirs is not checked; it surfaces as an IOException when the file is
            // opened, and null is returned.
            if (!dir.exists()) dir.mkdirs()
            // The name is the 64-character lowercase hex SHA-256 of the cache key, so the same key
            // always reuses, and overwrites, the same file.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(cacheKey.toByteArray(StandardCharsets.UTF_8))
            val keyBuilder = StringBuilder()
            // Masking with 0xFF maps signed bytes to 0..255, so byte -1 prints as ff.
            for (b in digest) keyBuilder.append(String.format(Locale.ROOT, "%02x", b.toInt() and 0xFF))
            val key = keyBuilder.toString()
            val file = File(dir, "$key.mp3")
            FileOutputStream(file).use { it.write(bytes) }
            file
        } catch (e: IOException) {
            null
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }
}
