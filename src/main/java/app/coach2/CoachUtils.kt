/*
 * Static helpers for a running-coach app, grouped in one companion object so Java callers reach
 * them as plain static methods. parseAgentOperation turns an HTTP method and API path into an
 * operation label, a phase, route arguments and a confirmation flag. It tries exact paths first,
 * then anchored regexes built by fullPathMatcher. exportVideo checks its arguments, picks an AVC
 * surface encoder, has a renderer paint each frame, writes the encoded frames to a temporary MP4
 * and moves it onto the target; throwIfCancelled is checked between the steps. The rest are
 * stateless guards (index, radix and range checks, coercion), coroutine-context element helpers,
 * color-attribute lookups and small stream, log and formatting utilities.
 */
package app.coach2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.view.Surface
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.widget.EdgeEffect
import androidx.core.graphics.ColorUtils
import androidx.core.content.ContextCompat as ColorResources
import com.google.android.gms.tasks.Task as TaskImpl
import com.google.android.material.resources.MaterialAttributes as AttributeResolver
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.RoundedCornerTreatment
import kotlin.ranges.IntProgression as SteppedIntRange
import kotlin.ranges.IntRange as ClosedIntRange
import okio.Buffer.UnsafeCursor as BufferCursor
import com.example.relay_apk.ui.RunDetailPresenter as SportMetricCallback
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element as ContextElement
import kotlin.coroutines.CoroutineContext.Key as ContextKey
import kotlin.coroutines.EmptyCoroutineContext
import app.text.StringFormat
import app.text.StringFormat as StringBuilderUtils
import pool.conn.Task as QueueTask
import pool.conn.ConnectionCleanup as TaskQueue
import pool.conn.Defaults as TaskRunner
import app.video.ProgressCallback
import app.video.VideoEncoder
import app.video.VideoEncoderDrainer
import app.video.VideoRenderer
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/** Open so the main-thread helpers of app/threading can extend it; the helpers live in its companion. */
open class CoachUtils {
companion object {
    /**
     * Phase labels that parseAgentOperation places in its result. DIALOGUE is the default when a
     * route sets no phase.
     */
    private const val DIALOGUE = "chat"
    private const val RUNNING = "during"
    private const val SCHEDULING = "before"
    private const val POST_RUN = "after"

    /**
     * Collapses four known spellings of the coach service origin into one: two hosts, each with
     * and without a trailing slash, all become the api-host form without the slash. Any other
     * string is returned unchanged, so a near miss such as a different path suffix is not
     * normalised.
     */
    @JvmStatic
    fun canonicalServiceOrigin(service: String?): String {
        // A null origin fails here with a NullPointerException carrying the given message, before
        // any comparison.
        val origin: String = Objects.requireNonNull(service, "service origin required")!!
        return if (
            origin != "https://api.coach.example/api/coach-svc" &&
            origin != "https://api.coach.example/api/coach-svc/" &&
            origin != "https://portal.coach.example/api/coach-svc" &&
            origin != "https://portal.coach.example/api/coach-svc/"
        ) {
            origin
        } else {
            "https://api.coach.example/api/coach-svc"
        }
    }

    /**
     * Either test is enough. Character.isWhitespace rejects non-breaking spaces such as U+00A0,
     * while isSpaceChar accepts them, so both kinds count as blank here.
     */
    @JvmStatic
    fun isWhitespaceOrSpace(c: Char): Boolean = Character.isWhitespace(c) || Character.isSpaceChar(c)

    /**
     * Returns true once the VIEW intent has been handed to startActivity, not when a page actually
     * loads.
     */
    @JvmStatic
    fun openUrlInBrowser(activity: Activity, url: String): Boolean {
        // Any Throwable, for example when no installed app can handle the URI, is swallowed and
        // reported as false.
        return try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            true
        } catch (error: Throwable) {
            error.message
            false
        }
    }

    // Blends the overlay color, scaled by overlayAlpha, over the background color.
    @JvmStatic
    fun layer(overlayAlpha: Float, backgroundColor: Int, overlayColor: Int): Int =
        ColorUtils.compositeColors(
            ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * overlayAlpha)),
            backgroundColor,
        )

    /**
     * The regex is wrapped as ^regex$. A top-level alternation must therefore be grouped by the
     * caller, or the anchors bind only to its first and last branch. Callers still have to call
     * matches() or find() themselves.
     */
    @JvmStatic
    fun fullPathMatcher(input: String, regex: String): Matcher =
        Pattern.compile("^$regex$").matcher(input)

    /**
     * A single element is its own context: removing its own key leaves the empty context, and any
     * other key leaves the element untouched.
     */
    @JvmStatic
    fun minusKey(element: ContextElement, key: ContextKey<*>): CoroutineContext =
        if (element.key == key) EmptyCoroutineContext else element

    /**
     * CoroutineContext.plus keeps every key once. An element in context with the same key as
     * element replaces it.
     */
    @JvmStatic
    fun plusContext(element: ContextElement, context: CoroutineContext): CoroutineContext =
        // The served context joins them: an empty context leaves element as it is.
        element + context

    // Maps an HTTP method and API path to the agent operation, its phase and whether it needs confirmation.
    @JvmStatic
    fun parseAgentOperation(
        method: String,
        pathWithQuery: String,
        body: JSONObject,
    ): SportMetricCallback? {
        // Only the first "?" splits path from query, so any later "?" stays inside the query text.
        val parts = pathWithQuery.split("?", limit = 2)
        val path = parts[0]
        // Collects every value pulled from the query string or from path segments. It is passed
        // into the result whether or not a route matched.
        val routeArgs = JSONObject()
        try {
            if (parts.size == 2) {
                val query = JSONObject()
                // Each pair splits at its first "=". A pair with no "=" maps its name to an empty
                // string, so "a=1&flag" gives {a: "1", flag: ""}.
                for (pair in Pattern.compile("&").split(parts[1])) {
                    val nameValue = pair.split("=", limit = 2)
                    // Names and values are URL-decoded. A repeated name keeps only its last value,
                    // because put overwrites, and a malformed %-escape throws and is wrapped
                    // below.
                    query.put(
                        URLDecoder.decode(nameValue[0], "UTF-8"),
                        if (nameValue.size == 2) URLDecoder.decode(nameValue[1], "UTF-8") else "",
                    )
                }
                // The "query" entry appears only when the input contained a "?".
                routeArgs.put("query", query)
            }

            // The defaults hold for routes that set nothing else: the dialogue phase and no
            // confirmation. The operation stays null unless some branch matches.
            var operation: String? = null
            var phase = DIALOGUE
            var needsConfirmation = false
            // Exact method-and-path pairs are checked first, so a fixed path such as
            // /coach/plan/drafts/context with GET never reaches the draft-id regex further down.
            if (method == "POST" && path == "/coach/chat") {
                operation = "chat.text"
            } else if (method == "POST" && path == "/library/routes/recommendations") {
                operation = "route.recommend"
                phase = SCHEDULING
            } else if (method == "POST" && path == "/coach/chat-once") {
                operation = "chat.voice"
                phase = RUNNING
            } else if (method == "GET" && path == "/coach/chat-history") {
                operation = "chat.history"
            } else if (method == "POST" && path == "/coach/encourage") {
                operation = "workout.observe"
                phase = RUNNING
            } else if (method == "POST" && path == "/coach/readiness") {
                // The same endpoint serves two operations, chosen by the body's "source" field.
                // optString gives "" when the field is absent, which selects readiness.check in
                // the scheduling phase. "post_run" selects workout.feedback in the post-run phase.
                operation = if ("post_run" == body.optString("source")) {
                    "workout.feedback"
                } else {
                    "readiness.check"
                }
                phase = if (operation == "workout.feedback") POST_RUN else SCHEDULING
            } else if (method == "GET" && path == "/coach/readiness/latest") {
                operation = "readiness.latest"
                phase = SCHEDULING
            } else if (method == "GET" && path == "/coach/plan") {
                operation = "plan.read"
                phase = SCHEDULING
            } else if (method == "GET" && path == "/coach/plan/today") {
                operation = "plan.today"
                phase = SCHEDULING
            } else if (method == "GET" && path == "/coach/plan/drafts/context") {
                operation = "plan.context"
                phase = SCHEDULING
            } else if (method == "POST" && path == "/coach/plan/drafts") {
                operation = "plan.draft"
                phase = SCHEDULING
            } else if (method == "GET" && path == "/coach/plan/presets") {
                operation = "plan.preset.read"
                phase = SCHEDULING
            } else if (method == "POST" && path == "/coach/plan/preset/start") {
                operation = "plan.preset.start"
                phase = SCHEDULING
                needsConfirmation = true
            } else if (method == "POST" && path == "/coach/plan/regenerate") {
                operation = "plan.regenerate"
                phase = SCHEDULING
                needsConfirmation = true
            } else if (method == "GET" && path == "/coach/plan/schedule") {
                operation = "calendar.read"
                phase = SCHEDULING
            } else if (method == "POST" && path == "/coach/plan/schedule/candidates") {
                operation = "calendar.propose"
                phase = SCHEDULING
            } else if (method == "GET" && path == "/me/insights") {
                operation = "insights.read"
                phase = POST_RUN
            } else if (method == "POST" && path == "/me/training-sessions") {
                operation = "training.report"
                phase = POST_RUN
            } else if (method == "POST" && path == "/nutrition/preview") {
                operation = "nutrition.preview"
            } else if (method == "POST" && path == "/nutrition/preview_photo") {
                operation = "nutrition.preview_photo"
            } else if (method == "POST" && path == "/nutrition/confirm") {
                operation = "nutrition.confirm"
                needsConfirmation = true
            } else if (method == "GET" && path == "/companion/memory") {
                operation = "memory.rules.read"
            } else if (method == "PUT" && path == "/companion/memory") {
                operation = "memory.rules.write"
                needsConfirmation = true
            } else if (path == "/companion/preferences") {
                if (method == "GET") {
                    operation = "companion.preferences.read"
                } else if (method == "PUT") {
                    operation = "companion.preferences.write"
                    needsConfirmation = true
                }
                phase = SCHEDULING
            } else if (method == "GET" && path == "/companion/episodes") {
                operation = "companion.episodes.read"
                phase = POST_RUN
            } else if (method == "GET" && path == "/companion/deliveries") {
                operation = "companion.deliveries.read"
                phase = POST_RUN
            } else if (method == "POST" && path == "/companion/coach/briefing") {
                operation = "recovery.briefing"
                phase = POST_RUN
            } else if (method == "POST" && path == "/companion/coach/explain") {
                operation = "recovery.explain"
                phase = POST_RUN
            } else {
                // Parameterised paths are tried in a fixed order of regexes. Each captured id is
                // stored in routeArgs under its own key. A path that matches but with the wrong
                // method falls through to the next regex.
                val chatMatcher = fullPathMatcher(path, "/coach/chat/([^/]+)/(feedback|report)")
                if (chatMatcher.matches() && method == "POST") {
                    // Example: POST /coach/chat/m7/report gives operation chat.report with
                    // message_id "m7".
                    operation = "chat." + chatMatcher.group(2)
                    routeArgs.put("message_id", chatMatcher.group(1))
                } else {
                    // The draft id is recorded and the phase set as soon as the path matches, even
                    // if the method then selects no operation, such as PUT on a draft.
                    val draftMatcher = fullPathMatcher(path, "/coach/plan/drafts/([^/]+)(?:/(refine|adopt))?")
                    if (draftMatcher.matches()) {
                        routeArgs.put("draft_id", draftMatcher.group(1))
                        phase = SCHEDULING
                        // group(2) is null when the optional /refine or /adopt suffix is absent,
                        // so plain GET and DELETE act on the draft itself.
                        if (method == "GET" && draftMatcher.group(2) == null) {
                            operation = "plan.draft.read"
                        } else if (method == "DELETE" && draftMatcher.group(2) == null) {
                            operation = "plan.draft.delete"
                            needsConfirmation = true
                        } else if (method == "POST" && draftMatcher.group(2) != null) {
                            // POST /coach/plan/drafts/d1/refine gives plan.refine without
                            // confirmation. The adopt suffix gives plan.adopt and requires
                            // confirmation.
                            operation = "plan." + draftMatcher.group(2)
                            needsConfirmation = "adopt" == draftMatcher.group(2)
                        }
                    } else {
                        // The week segment is passed through as captured text. No date format is
                        // checked here.
                        val weekMatcher = fullPathMatcher(path, "/coach/plan/weeks/([^/]+)")
                        if (weekMatcher.matches() && method == "GET") {
                            operation = "plan.week.read"
                            routeArgs.put("week_start", weekMatcher.group(1))
                            phase = SCHEDULING
                        } else {
                            val confirmMatcher =
                                fullPathMatcher(path, "/coach/plan/schedule/candidates/([^/]+)/confirm")
                            if (confirmMatcher.matches() && method == "POST") {
                                operation = "calendar.confirm"
                                routeArgs.put("candidate_id", confirmMatcher.group(1))
                                phase = SCHEDULING
                                needsConfirmation = true
                            } else {
                                // The last alternative contains a slash, so /schedule/cancel
                                // matches as a single suffix after the session id.
                                val sessionMatcher = fullPathMatcher(
                                    path,
                                    "/coach/plan/sessions/([^/]+)/(action|readiness-adaptation|schedule/cancel)",
                                )
                                if (sessionMatcher.matches() && method == "POST") {
                                    routeArgs.put("plan_session_id", sessionMatcher.group(1))
                                    // The alternation allows only three suffixes, so the else
                                    // branch is reached only by schedule/cancel.
                                    operation = when (sessionMatcher.group(2)) {
                                        "action" -> "plan.session.action"
                                        "readiness-adaptation" -> "readiness.adapt"
                                        else -> "calendar.cancel"
                                    }
                                    phase = SCHEDULING
                                    needsConfirmation = true
                                } else {
                                    // Run ids must be decimal with no leading zero:
                                    // /runs/12/coach-review matches, while /runs/0/coach-review
                                    // and /runs/012/coach-review do not.
                                    val reviewMatcher = fullPathMatcher(path, "/runs/([1-9][0-9]*)/coach-review")
                                    if (reviewMatcher.matches() && method == "POST") {
                                        operation = "workout.review"
                                        routeArgs.put("run_id", reviewMatcher.group(1))
                                        phase = POST_RUN
                                    } else {
                                        val episodeMatcher =
                                            fullPathMatcher(path, "/companion/episodes/([^/]+)/actions")
                                        if (episodeMatcher.matches() && method == "POST") {
                                            operation = "companion.episode.action"
                                            routeArgs.put("episode_id", episodeMatcher.group(1))
                                            phase = POST_RUN
                                            needsConfirmation = true
                                        } else {
                                            val deliveryMatcher = fullPathMatcher(
                                                path,
                                                "/companion/deliveries/([^/]+)/(read|acknowledge)",
                                            )
                                            if (deliveryMatcher.matches() && method == "POST") {
                                                operation = "companion.delivery.action"
                                                routeArgs.put("delivery_id", deliveryMatcher.group(1))
                                                routeArgs.put("delivery_action", deliveryMatcher.group(2))
                                                phase = POST_RUN
                                                needsConfirmation = true
                                            } else {
                                                // The source id keeps its prefix, for example
                                                // "run:42" or "sport:trail_run", and is stored whole
                                                // as source_id.
                                                val feedbackMatcher = fullPathMatcher(
                                                    path,
                                                    "/companion/coach/feedback/(run:[1-9][0-9]*|sport:[A-Za-z0-9_-]+)",
                                                )
                                                if (feedbackMatcher.matches() && method == "PUT") {
                                                    operation = "companion.activity.feedback"
                                                    routeArgs.put("source_id", feedbackMatcher.group(1))
                                                    phase = POST_RUN
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A null operation means no route matched this method and path. Callers get null
            // rather than an exception.
            return if (operation != null) {
                SportMetricCallback(operation, phase, routeArgs, needsConfirmation)
            } else {
                null
            }
        } catch (e: Exception) {
            // Every failure inside, from URL decoding or JSON puts, is rethrown as
            // IllegalArgumentException with the original exception as its cause.
            throw IllegalArgumentException("invalid agent operation", e)
        }
    }

    /**
     * Writes the surrounding text and selection into EditorInfo extras under the key strings that
     * androidx EditorInfoCompat reads. This lets an input method see text around the cursor.
     */
    @JvmStatic
    fun setSurroundingText(
        info: EditorInfo,
        content: CharSequence?,
        selectionHead: Int,
        selectionEnd: Int,
    ) {
        // Extras may be null on a fresh EditorInfo, and the puts below would fail without a
        // Bundle.
        if (info.extras == null) info.extras = Bundle()
        // A SpannableStringBuilder copy is stored, so later edits to the caller's text do not
        // change what the input method receives. A null content is stored as a null entry.
        val newContent = if (content != null) SpannableStringBuilder(content) else null
        info.extras.putCharSequence(
            "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
            newContent,
        )
        // Both offsets are stored as given, with no check against the content length or each
        // other.
        info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead)
        info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
    }

    /**
     * Builds a progression over the range with the given step. A zero or negative step is rejected
     * before any work.
     */
    @JvmStatic
    fun step(range: ClosedIntRange, step: Int): SteppedIntRange {
        val isPositive = step > 0
        if (!isPositive) {
            throw IllegalArgumentException("Step must be positive, was: $step.")
        }
        // The step's sign follows the range's own step, so a descending range keeps descending.
        val signedStep = if (range.step <= 0) -step else step
        // fromClosedRange moves the last element down onto the step grid. For example, 1..9 with
        // step 3 yields 1, 4, 7 with last = 7.
        return SteppedIntRange.fromClosedRange(range.first, range.last, signedStep)
    }

    // XORs every readable byte of the cursor's buffer with the repeating key.
    @JvmStatic
    fun toggleMask(cursor: BufferCursor, key: ByteArray) {
        // Walks the buffer segment by segment. keyIndex carries over between segments, so the key
        // pattern continues unbroken across segment boundaries.
        val keyLength = key.size
        // Wraps with modulo on each byte. A 3-byte key applied to 5 bytes uses key indices 0, 1,
        // 2, 0, 1.
        var keyIndex = 0
        var offset: Long
        do {
            val data = cursor.data
            var start = cursor.start
            val end = cursor.end
            // A segment with no data array is skipped, while the key position stays where it was.
            if (data != null) {
                while (start < end) {
                    val index = keyIndex % keyLength
                    data[start] = (data[start].toInt() xor key[index].toInt()).toByte()
                    start++
                    keyIndex = index + 1
                }
            }
            val currentOffset = cursor.offset
            // Stops with an IllegalStateException when the cursor already sits at the end of the
            // buffer.
            if (currentOffset == cursor.buffer!!.size) {
                throw IllegalStateException("no more bytes")
            }
            // The next seek goes to the byte after the current segment. An offset of -1, meaning
            // not yet positioned, starts at 0. seek returning -1 ends the loop.
            offset = cursor.offset
        } while (cursor.seek(if (offset == -1L) 0L else offset + (cursor.end - cursor.start)) != -1)
    }

    /**
     * Half-open to closed range: until(0, 3) gives 0..2, and until(5, 5) gives 5..4, which is
     * empty.
     */
    @JvmStatic
    fun until(start: Int, endExclusive: Int): ClosedIntRange {
        // endExclusive - 1 would overflow to Int.MAX_VALUE for Int.MIN_VALUE, so that one case
        // returns the empty range instead.
        if (endExclusive <= Int.MIN_VALUE) {
            return ClosedIntRange.EMPTY
        }
        return ClosedIntRange(start, endExclusive - 1)
    }

    /**
     * Meant for a completed task. Success returns the result, cancellation becomes
     * CancellationException, and every other state, including one not yet complete, becomes
     * ExecutionException wrapping getException().
     */
    @Throws(ExecutionException::class)
    @JvmStatic
    fun getResultOrThrow(task: TaskImpl<*>): Any? {
        if (task.isSuccessful()) {
            return task.getResult()
        }
        if (task.isCanceled) {
            throw CancellationException("Task is already canceled")
        }
        throw ExecutionException(task.getException())
    }

    /**
     * Passes when 0 <= index < size. For example, (3, 3) fails with "index (3) must be less than
     * size (3)", and (-1, 5) fails with "index (-1) must not be negative".
     */
    @JvmStatic
    fun checkElementIndex(index: Int, size: Int) {
        if (index >= 0 && index < size) {
            return
        }
        val message: String
        if (index >= 0) {
            if (size < 0) {
                // 15 is the length of "negative size: ", so the builder is sized for prefix plus
                // digits. A negative size is a caller error and throws IllegalArgumentException,
                // not IndexOutOfBounds.
                val capacity = size.toString().length + 15
                throw IllegalArgumentException(StringBuilder(capacity).append("negative size: ").append(size).toString())
            }
            message = StringFormat.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
        } else {
            message = StringFormat.lenientFormat("%s (%s) must not be negative", "index", index)
        }
        throw IndexOutOfBoundsException(message)
    }

    /**
     * Valid when 0 <= start <= end <= size. Equal start and end, an empty slice, passes.
     */
    @JvmStatic
    fun checkPositionIndexes(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException(
                if (start >= 0 && start <= size) {
                    if (end >= 0 && end <= size) {
                        StringFormat.lenientFormat(
                            "end index (%s) must not be less than start index (%s)",
                            end,
                            start,
                        )
                    } else {
                        badPositionIndex(end, size, "end index")
                    }
                } else {
                    badPositionIndex(start, size, "start index")
                },
            )
        }
    }

    /**
     * Builds the message for an out-of-range position; it does not throw for a bad index. For
     * example, (7, 5, "end index") gives "end index (7) must not be greater than size (5)". Only a
     * negative size throws.
     */
    @JvmStatic
    fun badPositionIndex(index: Int, size: Int, description: String): String {
        if (index < 0) {
            return StringFormat.lenientFormat("%s (%s) must not be negative", description, index)
        }
        if (size < 0) {
            val capacity = size.toString().length + 15
            throw IllegalArgumentException(StringBuilder(capacity).append("negative size: ").append(size).toString())
        }
        return StringFormat.lenientFormat("%s (%s) must not be greater than size (%s)", description, index, size)
    }

    /**
     * Pads the message left-aligned to 22 characters so task names line up in the log. The string
     * is built even when FINE logging is off.
     */
    @JvmStatic
    fun logTask(task: QueueTask, queue: TaskQueue, message: String) {
        TaskRunner.logger.fine(queue.name + " " + String.format("%-22s", message) + ": " + task.name)
    }

    /**
     * Thread.isInterrupted reads the interrupt flag without clearing it, so a later interruptible
     * call still sees the interrupt.
     */
    @JvmStatic
    fun throwIfCancelled(job: ProgressCallback) {
        if (Thread.currentThread().isInterrupted || job.isCancelled()) {
            throw CancellationException("Video generation cancelled")
        }
    }

    /**
     * Accepts 2 through 36 inclusive, the same limits Character.digit uses. The message prints the
     * range as 2..36.
     */
    @JvmStatic
    fun checkRadix(radix: Int) {
        if (2 > radix || radix >= 37) {
            throw IllegalArgumentException("radix $radix was not in valid range ${ClosedIntRange(2, 36)}")
        }
    }

    /** throwIfCancelled under the name the encoder calls it by. */
    @JvmStatic
    fun checkNotCancelled(job: ProgressCallback) = throwIfCancelled(job)

    /**
     * Null is ignored, and only IOException is caught and printed. Runtime exceptions from close
     * still propagate.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Floor clamp. For example, (3, 5) gives 5 and (7, 5) gives 7.
     */
    @JvmStatic
    fun coerceAtLeast(value: Long, minimum: Long): Long = if (value < minimum) minimum else value

    /** coerceAtLeast under the name the recording screens call it by. */
    @JvmStatic
    fun maxLong(value: Long, minimum: Long): Long = coerceAtLeast(value, minimum)

    /**
     * Ceiling clamp. For example, (7, 5) gives 5.
     */
    @JvmStatic
    fun coerceAtMost(value: Long, maximum: Long): Long = if (value > maximum) maximum else value

    /**
     * An empty range throws, while minimum == maximum is allowed and always returns that bound. A
     * NaN value fails both comparisons and is returned as NaN.
     */
    @JvmStatic
    fun coerceIn(value: Double, minimum: Double, maximum: Double): Double {
        if (minimum > maximum) {
            throw IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.",
            )
        }
        if (value < minimum) {
            return minimum
        }
        if (value > maximum) {
            return maximum
        }
        return value
    }

    /**
     * Clamps to 0..1 without a range check. NaN is returned unchanged, like the Double overload.
     */
    @JvmStatic
    fun clampUnit(value: Float): Float {
        if (value < 0.0f) {
            return 0.0f
        }
        if (value > 1.0f) {
            return 1.0f
        }
        return value
    }

    /**
     * Same contract as the Double overload. For example, (15, 0, 10) gives 10.
     */
    @JvmStatic
    fun coerceIn(value: Int, minimum: Int, maximum: Int): Int {
        if (minimum > maximum) {
            throw IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.",
            )
        }
        if (value < minimum) {
            return minimum
        }
        if (value > maximum) {
            return maximum
        }
        return value
    }

    /**
     * Same contract as the other overloads, for Long values.
     */
    @JvmStatic
    fun coerceIn(value: Long, minimum: Long, maximum: Long): Long {
        if (minimum > maximum) {
            throw IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.",
            )
        }
        if (value < minimum) {
            return minimum
        }
        if (value > maximum) {
            return maximum
        }
        return value
    }

    /**
     * Copies until read returns -1 and returns the byte count. Neither stream is closed or flushed
     * here.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun copyTo(input: FileInputStream, output: OutputStream, bufferSize: Int): Long {
        val buffer = ByteArray(bufferSize)
        var read = input.read(buffer)
        var copied = 0L
        while (read >= 0) {
            output.write(buffer, 0, read)
            copied += read.toLong()
            read = input.read(buffer)
        }
        return copied
    }

    // Family 1 is cut corners; everything else is rounded.
    @JvmStatic
    fun createCornerTreatment(cornerFamily: Int): CornerTreatment {
        if (cornerFamily != 0) {
            if (cornerFamily != 1) {
                return RoundedCornerTreatment()
            }
            return CutCornerTreatment()
        }
        return RoundedCornerTreatment()
    }

    /** exportVideo under the name the share screens call it by. */
    @Throws(IOException::class)
    @JvmStatic
    fun exportShareVideo(file: File?, width: Int, height: Int, seconds: Int, renderer: VideoRenderer, job: ProgressCallback) =
        exportVideo(file, width, height, seconds, renderer, job)

    // Renders the frames through an AVC surface encoder into a temporary file, then moves it into place.
    @Throws(IOException::class)
    @JvmStatic
    fun exportVideo(
        file: File?,
        width: Int,
        height: Int,
        seconds: Int,
        renderer: VideoRenderer,
        job: ProgressCallback,
    ) {
        // Rejects a null target before any encoder or file work starts.
        if (file == null) {
            throw IllegalArgumentException("Missing video export argument")
        }
        // Only four sizes pass: 540x960, 720x1280 and their landscape swaps. Any other width and
        // height pair is refused.
        if ((width != 540 || height != 960) && (width != 960 || height != 540) &&
            (width != 720 || height != 1280) && (width != 1280 || height != 720)
        ) {
            throw IllegalArgumentException("Unsupported share video dimensions")
        }
        // Duration is fixed at 8 or 15 seconds, which is 240 or 450 frames at 30 fps.
        if (seconds != 8 && seconds != 15) {
            throw IllegalArgumentException("Share video duration must be 8 or 15 seconds")
        }
        throwIfCancelled(job)
        val target = file.absoluteFile
        val parent = target.parentFile
        // A missing parent directory is created. A failed mkdirs or a path with no parent fails
        // with an IOException.
        if (parent == null || !parent.isDirectory && !parent.mkdirs()) {
            throw IOException("Video output directory unavailable")
        }
        // An existing target is never overwritten. The final Files.move also fails if one appears
        // during encoding.
        if (target.exists()) {
            throw IOException("Video output already exists")
        }
        // The keys are the raw MediaFormat names: surface input, 4 Mbit/s, 30 fps and one key
        // frame every second.
        val format = MediaFormat.createVideoFormat("video/avc", width, height)
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger("bitrate", 4000000)
        format.setInteger("frame-rate", 30)
        format.setInteger("i-frame-interval", 1)
        format.setInteger("profile", 1)

        // Keeps the first encoder in list order that supports every requirement below.
        var encoderName: String? = null
        // The labeled break ends both loops as soon as one AVC type on one encoder qualifies.
        search@ for (info in MediaCodecList(0).codecInfos) {
            if (!info.isEncoder) {
                continue
            }
            for (type in info.supportedTypes) {
                if (!"video/avc".equals(type, ignoreCase = true)) {
                    continue
                }
                val capabilities: MediaCodecInfo.CodecCapabilities
                val videoCapabilities: MediaCodecInfo.VideoCapabilities?
                try {
                    // Capability queries can throw IllegalArgumentException for a type, and such a
                    // type is skipped.
                    capabilities = info.getCapabilitiesForType(type)
                    videoCapabilities = capabilities.videoCapabilities
                } catch (e: IllegalArgumentException) {
                    continue
                }
                try {
                    var supportsSurface = false
                    for (colorFormat in capabilities.colorFormats) {
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            supportsSurface = true
                        }
                    }
                    // A codec without surface color format cannot take input from
                    // createInputSurface below.
                    if (!supportsSurface || videoCapabilities == null) {
                        continue
                    }
                    // Width and height must be multiples of the codec's alignment. For example,
                    // 540 fails an alignment of 16.
                    if (width % videoCapabilities.widthAlignment != 0) {
                        continue
                    }
                    if (height % videoCapabilities.heightAlignment != 0) {
                        continue
                    }
                    if (!videoCapabilities.areSizeAndRateSupported(width, height, 30.0)) {
                        continue
                    }
                    if (!capabilities.isFormatSupported(format)) {
                        continue
                    }
                    // Reaching this line means all checks passed. The break below runs only then,
                    // since each failed check continues with the next type.
                    encoderName = info.name
                } catch (e: IllegalArgumentException) {
                    continue
                }
                break@search
            }
        }
        // With no candidate, the IOException names the size, and no temporary file has been
        // created yet.
        val codecName = encoderName
            ?: throw IOException("No AVC Surface encoder supports " + width + "x" + height + " at 30 fps")

        // The temporary file sits in the same directory as the target, so the final move stays
        // within one file system.
        val partFile = File.createTempFile("share-video-", ".part.mp4", parent)
        var codec: MediaCodec? = null
        var surface: Surface? = null
        var encoder: VideoEncoder? = null
        var bitmap: Bitmap? = null
        var muxer: MediaMuxer? = null
        // These flags tell the finally block which steps finished, so it stops only what was
        // started and deletes only what needs deleting.
        var codecStarted = false
        var muxerStopped = false
        var moved = false
        // Records the first exception so cleanup failures can be attached to it instead of
        // replacing it.
        var primary: Throwable? = null
        try {
            val createdCodec = MediaCodec.createByCodecName(codecName)
            codec = createdCodec
            // Flag 1 configures the codec as an encoder. The input surface can be created only
            // after configure and before start.
            createdCodec.configure(format, null, null, 1)
            val inputSurface = createdCodec.createInputSurface()
            surface = inputSurface
            val frameEncoder = VideoEncoder(inputSurface, width, height)
            encoder = frameEncoder
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap = frame
            val canvas = Canvas(frame)
            // codecStarted is set only after start returns, so cleanup skips stop() on a codec
            // that never started.
            createdCodec.start()
            codecStarted = true
            // Output format 0 is MPEG-4, written to the temporary file, not the target.
            val createdMuxer = MediaMuxer(partFile.absolutePath, 0)
            muxer = createdMuxer
            val drainer = VideoEncoderDrainer(createdCodec, createdMuxer, job)
            // For example, 8 seconds gives 240 frames. Each loop pass draws one frame and submits
            // it.
            val totalFrames = seconds * 30
            val startedAt = SystemClock.elapsedRealtime()
            var lastProgress = -1
            var frameIndex = 0
            while (frameIndex < totalFrames) {
                throwIfCancelled(job)
                // Wall-clock budget for the whole frame loop, checked once per frame: more than
                // 120 s aborts with an IOException.
                if (SystemClock.elapsedRealtime() - startedAt > 120000L) {
                    throw IOException("Video encoder timed out")
                }
                // Drains once before drawing and again after submitting each frame.
                drainer.drain(0L, false)
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
                // Progress runs from 0.0 on the first frame to exactly 1.0 on the last. With 240
                // frames, frame 120 gives about 0.502 and an elapsedSeconds of about 4.02.
                val progress = frameIndex.toDouble() / (totalFrames - 1)
                val elapsedSeconds = progress * seconds
                renderer.render(canvas, width, height, progress, elapsedSeconds)
                throwIfCancelled(job)
                // The timestamp is frameIndex × 10^9 / 30 nanoseconds. For example, frame 45 gives
                // 1,500,000,000, which is 1.5 s.
                frameEncoder.drawFrame(frame, frameIndex * 1000000000L / 30L)
                drainer.drain(0L, false)
                frameIndex++
                val percent = Math.min(99, frameIndex * 100 / totalFrames)
                // Percent is capped at 99 and reported only on change. For example, after frame 12
                // of 240 it reports 5. The value 100 is sent only after the move.
                if (percent != lastProgress) {
                    job.onProgress(percent)
                    lastProgress = percent
                }
            }
            throwIfCancelled(job)
            // After end of input, the final drain runs with a deadline 15 s from now and
            // end-of-stream handling enabled.
            createdCodec.signalEndOfInputStream()
            val deadline = SystemClock.elapsedRealtime() + 15000L
            drainer.drain(deadline, true)
            // The output is rejected unless end of stream was seen and every frame produced
            // exactly one written sample.
            if (!drainer.endOfStream || drainer.writtenSamples != totalFrames) {
                throw IOException("Video encoder did not produce every frame")
            }
            val endInfo = MediaCodec.BufferInfo()
            // Writes an empty sample at the full duration in microseconds, for example 8,000,000,
            // marked with the end-of-stream flag.
            endInfo.set(0, 0, seconds * 1000000L, 4)
            createdMuxer.writeSampleData(drainer.videoTrackIndex, ByteBuffer.allocate(0), endInfo)
            // muxerStopped lets cleanup know the MP4 was finalised before any move was attempted.
            createdMuxer.stop()
            muxerStopped = true
            if (partFile.length() <= 0L) {
                throw IOException("Empty video output")
            }
            throwIfCancelled(job)
            // The move has no replace option, so it fails rather than overwrite a target that
            // appeared meanwhile.
            Files.move(partFile.toPath(), target.toPath())
            moved = true
            throwIfCancelled(job)
            // 100 is reported only once the finished file is at the target path.
            job.onProgress(100)
        } catch (e: Exception) {
            // Exceptions and Errors are both recorded as primary, then rethrown unchanged.
            primary = e
            throw e
        } catch (e: Error) {
            primary = e
            throw e
        } finally {
            // Releases in a fixed order: encoder, bitmap, codec, surface, muxer. Each release runs
            // even if an earlier one failed, and only the first failure is kept.
            var cleanupError: Throwable? = null
            val usedEncoder = encoder
            if (usedEncoder != null) {
                try {
                    usedEncoder.close()
                } catch (e: Throwable) {
                    cleanupError = e
                }
            }
            bitmap?.recycle()
            val usedCodec = codec
            if (usedCodec != null) {
                // stop() runs only on a started codec, while release() runs for any created codec.
                if (codecStarted) {
                    try {
                        usedCodec.stop()
                    } catch (e: Throwable) {
                        if (cleanupError == null) {
                            cleanupError = e
                        }
                    }
                }
                try {
                    usedCodec.release()
                } catch (e: Throwable) {
                    if (cleanupError == null) {
                        cleanupError = e
                    }
                }
            }
            val usedSurface = surface
            if (usedSurface != null) {
                try {
                    usedSurface.release()
                } catch (e: Throwable) {
                    if (cleanupError == null) {
                        cleanupError = e
                    }
                }
            }
            val usedMuxer = muxer
            if (usedMuxer != null) {
                try {
                    usedMuxer.release()
                } catch (e: Throwable) {
                    if (cleanupError == null) {
                        cleanupError = e
                    }
                }
            }
            // If the file was moved but a later step or cleanup failed, the target is deleted. A
            // delete failure replaces any earlier cleanup error.
            if ((!muxerStopped || primary != null || cleanupError != null) && moved &&
                !target.delete() && target.exists()
            ) {
                cleanupError = IOException("Failed to remove incomplete video")
            }
            // After a successful move the temporary file is already gone, so a failed delete
            // counts only if the file still exists.
            if (!partFile.delete() && partFile.exists() && cleanupError == null) {
                cleanupError = IOException("Failed to remove partial video")
            }
            val failure = cleanupError
            // With a primary failure, the cleanup error is attached as suppressed and the primary
            // keeps propagating. Otherwise the cleanup error alone is thrown, wrapped in an
            // IOException.
            if (failure != null) {
                val original = primary
                if (original == null) {
                    throw IOException("Video resource cleanup failed", failure)
                }
                original.addSuppressed(failure)
            }
        }
    }

    /**
     * Case-insensitive matching also compares lower-case forms of the upper-case results, for
     * characters whose upper-case mappings differ but whose lower-case mappings agree.
     */
    @JvmStatic
    fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
        if (first == second) {
            return true
        }
        if (!ignoreCase) {
            return false
        }
        val upperFirst = Character.toUpperCase(first)
        val upperSecond = Character.toUpperCase(second)
        return upperFirst == upperSecond ||
            Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond)
    }

    /**
     * A single element folds in one step: operation(initial, element).
     */
    @JvmStatic
    fun fold(element: ContextElement, initial: Any?, operation: Function2<Any?, ContextElement, Any?>): Any? =
        operation.invoke(initial, element)

    // Formats nanoseconds as a rounded, right-aligned value in s, ms or \u00b5s.
    @JvmStatic
    fun formatDuration(ns: Long): String {
        // Each bucket rounds half away from zero in its unit. For example, 1,499,999 ns gives "1
        // ms", and -1,500 ns gives (-2,000)/1,000, which is "-2 µs".
        val text = when {
            ns <= -999500000L -> StringBuilderUtils.concat(StringBuilder(), (ns - 500000000) / 1000000000, " s ")
            ns <= -999500L -> StringBuilderUtils.concat(StringBuilder(), (ns - 500000) / 1000000, " ms")
            ns <= 0L -> StringBuilderUtils.concat(StringBuilder(), (ns - 500) / 1000, " \u00b5s")
            // The 999,500 bound keeps the µs case at 999 or less. 999,499 gives 999 µs, while
            // 999,500 moves up and rounds to 1 ms.
            ns < 999500L -> StringBuilderUtils.concat(StringBuilder(), (ns + 500) / 1000, " \u00b5s")
            ns < 999500000L -> StringBuilderUtils.concat(StringBuilder(), (ns + 500000) / 1000000, " ms")
            else -> StringBuilderUtils.concat(StringBuilder(), (ns + 500000000) / 1000000000, " s ")
        }
        // Right-aligned to width 6. The seconds unit carries a trailing space, so "s " lines up
        // with "ms" and "µs", and 1 ms prints as "  1 ms".
        return String.format("%6s", text)
    }

    /**
     * Returns the element only when asked for its own key, otherwise null.
     */
    @JvmStatic
    fun getElement(element: ContextElement, key: ContextKey<*>): ContextElement? =
        if (element.key != key) null else element

    /**
     * A missing attribute gives defaultColor instead of throwing.
     */
    @JvmStatic
    fun getColorOrDefault(context: Context, attribute: Int, defaultColor: Int): Int {
        val value = AttributeResolver.resolve(context, attribute)
        val color: Int?
        if (value != null) {
            val resourceId = value.resourceId
            // A resource reference is loaded as a color resource. Otherwise the attribute's inline
            // data is used as the color value.
            color = if (resourceId != 0) ColorResources.getColor(context, resourceId) else value.data
        } else {
            color = null
        }
        return color ?: defaultColor
    }

    /**
     * The OrThrow lookup fails when the theme lacks the attribute, passing the view's class name
     * to the error. Otherwise the resolution matches getColorOrDefault.
     */
    @JvmStatic
    fun getColor(view: View, attribute: Int): Int {
        val context = view.context
        val value = AttributeResolver.resolveTypedValueOrThrow(view.context, attribute, view.javaClass.canonicalName)
        val resourceId = value.resourceId
        return if (resourceId != 0) ColorResources.getColor(context, resourceId) else value.data
    }

}
}
