/*
 * Gathers static helpers: phone normalizing, parsing and masking; journey record checks; D-pad
 * focus geometry; RecyclerView scrollbar metrics; theme motion easing; the app-locale record file;
 * lenient message formatting; HTTP cacheability; WorkManager content-URI limits; and shoe mileage.
 * normalizePhone feeds parsePhone and maskPhone, which add prefix handling and the isMobileNumber
 * test. Leases taken with acquireDataLease or tryAcquireDataLease must each be returned through
 * releaseDataLease, because beginDataOperation sets dataBusy under the class monitor and then
 * waits for the lease count to reach zero. The open view helpers cache reflection and API probes
 * in companion fields shared by all instances.
 */
package app.backup

import app.achievements.AppSupport
import app.relay.Utils
import app.relay.support.ExperienceRenderer
import app.session.Account
import app.session.CoachApiClient
import app.session.JsonParser
import app.session.SessionManager
import app.journey.TextJoiner
import app.text.StringFormat
import app.ui.RequestCache
import com.example.relay_apk.ui.MainShellActivity
import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.TypedValue
import android.util.Xml
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import androidx.core.graphics.PathParser
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import okhttp3.Request
import okhttp3.Response
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Field
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.abs
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Subclasses supply the abstract members; the open view helpers only read and write companion
 * flags, so a failed probe in one instance turns off the faster path for every instance.
 */
abstract class AppUtils {
    abstract fun isInitialized(): Boolean
    abstract fun setActive(active: Boolean)
    abstract fun setEnabledState(enabled: Boolean)
    abstract fun wrapTransformation(method: TransformationMethod): TransformationMethod
    abstract fun applyInputFilters(filters: Array<InputFilter>): Array<InputFilter>

    /**
     * Prefers View.transitionAlpha and falls back to plain alpha; a NoSuchMethodError, thrown
     * where the runtime lacks that property, flips transitionAlphaSupported once so later calls go
     * straight to alpha. A null view throws a NullPointerException on either path.
     */
    open fun setViewAlpha(v: View?, alpha: Float) {
        if (transitionAlphaSupported) {
            try {
                v!!.transitionAlpha = alpha
                return
            } catch (ignored: NoSuchMethodError) {
                transitionAlphaSupported = false
            }
        }
        v!!.alpha = alpha
    }

    /**
     * Writes visibility straight into the private mViewFlags field instead of calling
     * setVisibility, so none of the view's own visibility handling runs. The field lookup happens
     * once; if it fails the method quietly does nothing on every later call.
     */
    open fun setViewVisibility(v: View?, visibility: Int) {
        if (!viewFlagsFieldLoaded) {
            try {
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField!!.setAccessible(true)
            } catch (ignored: NoSuchFieldException) {
            }
            // Set even when the lookup failed, so a missing field is not searched for again.
            viewFlagsFieldLoaded = true
        }
        if (viewFlagsField == null) {
            return  // unable to get field
        }
        try {
            val flags = viewFlagsField!!.getInt(v)
            // -0xD is the complement of 0xC, so the mask clears bits 0x4 and 0x8, which hold
            // View.INVISIBLE (4) and View.GONE (8), and keeps every other flag. Example: flags
            // 0x1008 with VISIBLE (0) gives 0x1000. The new value is ORed in unmasked, so only 0,
            // 4 or 8 leave the other flags as they were.
            viewFlagsField!!.setInt(v, (flags and -0xD) or visibility)
        } catch (ignored: IllegalAccessException) {
        }
    }

    /**
     * Reads alpha the same way setViewAlpha writes it, sharing the transitionAlphaSupported flag
     * so both stay on the same property.
     */
    open fun getViewAlpha(v: View?): Float {
        if (transitionAlphaSupported) {
            try {
                return v!!.transitionAlpha
            } catch (ignored: NoSuchMethodError) {
                transitionAlphaSupported = false
            }
        }
        return v!!.alpha
    }

    companion object {
        /**
         * Number of leases handed out and not yet released; changed only inside the class monitor
         * by the lease methods and awaited by beginDataOperation.
         */
        @JvmField
        var activeLeases = 0

        /**
         * True while an exclusive data operation holds or waits for the data; both acquire methods
         * refuse leases while it is set.
         */
        @JvmField
        var dataBusy = false

        /**
         * Checked only by tryAcquireDataLease; acquireDataLease ignores it.
         */
        @JvmField
        var leaseEnabled = false

        /**
         * Reflective handle on View.mViewFlags, made accessible once; stays null when the field is
         * not found.
         */
        @JvmField
        var viewFlagsField: Field? = null

        /**
         * Records that the mViewFlags lookup was attempted, whatever its outcome.
         */
        @JvmField
        var viewFlagsFieldLoaded = false

        /**
         * Starts true and is switched off after the first NoSuchMethodError from transitionAlpha.
         */
        @JvmField
        var transitionAlphaSupported = true

        /**
         * Tells whether destRect lies past focusedRect in the direction: focusedRect's far edge
         * must pass destRect's far edge, or its leading edge reach it, and its leading edge must
         * also pass destRect's. For FOCUS_LEFT with focused 100..200 and dest 0..50, 200 > 50 and
         * 100 > 0, so true; a dest at 150..250 fails because neither 200 > 250 nor 100 >= 250
         * holds.
         */
        @JvmStatic
        fun isBeyondInDirection(direction: Int, focusedRect: Rect, destRect: Rect): Boolean {
            when (direction) {
                View.FOCUS_LEFT -> return (focusedRect.right > destRect.right
                        || focusedRect.left >= destRect.right)
                        && focusedRect.left > destRect.left

                View.FOCUS_UP -> return (focusedRect.bottom > destRect.bottom
                        || focusedRect.top >= destRect.bottom)
                        && focusedRect.top > destRect.top

                View.FOCUS_RIGHT -> return (focusedRect.left < destRect.left
                        || focusedRect.right <= destRect.left)
                        && focusedRect.right < destRect.right

                View.FOCUS_DOWN -> return (focusedRect.top < destRect.top
                        || focusedRect.bottom <= destRect.top)
                        && focusedRect.bottom < destRect.bottom
            }
            throw IllegalArgumentException(
                "direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
            )
        }

        /**
         * True only when the text starts with funcName followed by '(' and ends with ')'; the text
         * between is not checked, so "path()" passes.
         */
        @JvmStatic
        fun isCallOf(encodedTimingFunction: String, funcName: String): Boolean {
            return encodedTimingFunction
                .startsWith("$funcName(") && encodedTimingFunction
                .endsWith(")")
        }

        /**
         * Accepts exactly eleven ASCII digits starting with 1 whose second digit is 3 through 9;
         * "13800000000" passes, while "12800000000" and anything with a plus sign or separators
         * fail.
         */
        @JvmStatic
        fun isMobileNumber(raw: String?): Boolean {
            return raw != null && raw.length == 11 && raw[0] == '1' && raw[1] >= '3'
                    && raw[1] <= '9' && isAllDigits(raw)
        }

        /**
         * Produces "intent:<userId>:<sessionId>"; clearPendingPlan relies on the
         * "intent:<userId>:" prefix to drop every session's key for a user, and clearPlanIntent
         * removes just this one.
         */
        @JvmStatic
        fun intentKey(account: Account): String {
            return "intent:" + account.userId + ":" + account.sessionId
        }

        /**
         * Distance from focusedRect's leading edge to destRect's near edge along the direction,
         * clamped at 0 so overlapping rects report no gap. FOCUS_LEFT with focused.left 100 and
         * dest.right 50 gives 50; with dest.right 120 it gives max(0, -20) = 0.
         */
        @JvmStatic
        fun getGapInDirection(direction: Int, focusedRect: Rect, destRect: Rect): Int {
            return Math.max(
                0, when (direction) {
                    View.FOCUS_LEFT -> focusedRect.left - destRect.right
                    View.FOCUS_UP -> focusedRect.top - destRect.bottom
                    View.FOCUS_RIGHT -> destRect.left - focusedRect.right
                    View.FOCUS_DOWN -> destRect.top - focusedRect.bottom
                    else -> throw IllegalArgumentException(
                        "direction must be one of "
                                + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
                    )
                }
            )
        }

        /**
         * Masks a number for display, keeping at most three leading digits and the last four.
         * Example: "+86 138 0000 1234" normalizes to "+8613800001234", digits are "8613800001234",
         * so the result is "+861****1234". Blank input gives an empty string; input normalizePhone
         * rejects, or with four digits or fewer, gives the four-bullet placeholder.
         */
        @JvmStatic
        fun maskPhone(raw: String?): String {
            if (raw == null || raw.trim { it <= ' ' }
                    .isEmpty()) return ""
            val v = normalizePhone(raw.trim { it <= ' ' })
                ?: return "••••"
            // A "00" international prefix is rewritten to "+" so both spellings mask the same way.
            val n = if (v.startsWith("00")) "+" + v.substring(2) else v
            val d: String = digitsOnly(n)
            if (d.length <= 4) return "••••"
            val last4: String = d.substring(d.length - 4)
            if (n.startsWith("+")) {
                // min(3, length - 4) stops the shown prefix from overlapping the last four on
                // either branch: six digits "123456" keep only two in front, giving "12****3456".
                return "+" + d.substring(0, Math.min(3, d.length - 4)) + "****" + last4
            }
            return (d.substring(0, Math.min(3, d.length - 4))
                .toString() + "****" + last4)
        }

        /**
         * Measures how far apart the two centers are on the cross axis: vertical centers for left
         * and right moves, horizontal centers for up and down. Integer halving puts the center of
         * a 5-pixel-tall rect at top 0 at 2.
         */
        @JvmStatic
        fun getCenterOffset(direction: Int, focusedRect: Rect, destRect: Rect): Int {
            return when (direction) {
                View.FOCUS_LEFT, View.FOCUS_RIGHT -> Math.abs(
                    focusedRect.top + focusedRect.height() / 2 -
                            (destRect.top + destRect.height() / 2)
                )
                View.FOCUS_UP, View.FOCUS_DOWN -> Math.abs(
                    focusedRect.left + focusedRect.width() / 2 -
                            (destRect.left + destRect.width() / 2)
                )
                else -> throw IllegalArgumentException(
                    ("direction must be one of "
                            + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                )
            }
        }

        /**
         * checkLocationSource runs first, so a background other than "gps" or "map" throws before
         * the comparison; "gps" just yields false.
         */
        @JvmStatic
        fun isBookMapPair(mode: String?, background: String?): Boolean {
            checkLocationSource(background)
            return "book" == mode && "map" == background
        }

        /**
         * Builds a JsonParser from the accepted number, or null, plus a status number chosen by
         * the check that stopped it: 2 for blank, 3 for characters normalizePhone rejects, 4 for a
         * domestic or +86 number failing isMobileNumber, 5 for a malformed international number, 1
         * on success.
         */
        @JvmStatic
        fun parsePhone(raw: String?): JsonParser {
            if (raw == null || raw.trim { it <= ' ' }
                    .isEmpty()) return JsonParser(
                null,
                2
            )
            val s = raw.trim { it <= ' ' }
            // A leading "tel:" scheme, in any letter case, is dropped before normalizing, so
            // "TEL:13800000000" is handled like the bare number.
            val n = normalizePhone(
                if (s.regionMatches(
                        0,
                        "tel:",
                        0,
                        4,
                        ignoreCase = true
                    )
                ) s.substring(4) else s
            ) ?: return JsonParser(
                null,
                3
            )
            // "00" becomes "+"; without either prefix the number must pass as a domestic mobile.
            val v = if (n.startsWith("00")) "+" + n.substring(2) else n
            if (!v.startsWith("+")) {
                return if (isMobileNumber(v)) JsonParser(
                    v,
                    1
                ) else JsonParser(
                    null,
                    4
                )
            }
            val digits = v.substring(1)
            // International numbers need 7 to 15 ASCII digits after the plus and no leading zero;
            // "+0123456789" gets status 5.
            if (!isAllDigits(digits) || digits.length < 7 || digits.length > 15 || digits[0] == '0') {
                return JsonParser(
                    null,
                    5
                )
            }
            // Country code 86 is stripped and the rest must be a domestic mobile, so
            // "+8613800000000" returns "13800000000" with status 1, the same as a bare domestic
            // entry.
            if (digits.startsWith("86")) {
                val local: String = digits.substring(2)
                return if (isMobileNumber(local)) JsonParser(
                    local,
                    1
                ) else JsonParser(
                    null,
                    4
                )
            }
            // Other country codes keep their plus form: "0044 1234 567890" returns
            // "+441234567890".
            return JsonParser(
                "+$digits",
                1
            )
        }

        /**
         * Tries a zoned ISO instant, such as one ending in Z, first, then a local date-time
         * without zone read as UTC; anything else, or an empty string, yields null instead of
         * throwing.
         */
        @JvmStatic
        fun parseInstant(value: String?): Instant? {
            if (value == null || value.isEmpty()) return null
            try {
                return Instant.parse(value)
            } catch (ignored: Exception) {
            }
            try {
                return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC)
            } catch (ignored2: Exception) {
            }
            return null
        }

        /**
         * Writes <locales application_locales="..."/> to a private file named as the AppCompat
         * locale record, which loadAppLocales reads back. An empty string deletes the file rather
         * than storing an empty attribute.
         */
        @JvmStatic
        fun saveAppLocales(context: Context, locales: String) {
            if ((locales == "")) {
                context.deleteFile(
                    "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                )
                // Early return if there are no locales
                return
            }
            val fos: FileOutputStream
            try {
                fos = context.openFileOutput(
                    "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file",
                    Context.MODE_PRIVATE
                )
            } catch (e: FileNotFoundException) {
                // If the file can't be opened the call returns and any existing record stays as it
                // was.
                return
            }
            val serializer = Xml.newSerializer()
            // Serialization errors are swallowed; the stream is still closed in finally, which can
            // leave a partly written file.
            try {
                serializer.setOutput(fos, null)
                serializer.startDocument("UTF-8", true)
                serializer.startTag(null, "locales")
                serializer.attribute(null, "application_locales", locales)
                serializer.endTag(null, "locales")
                serializer.endDocument()
            } catch (ignored: Exception) {
            } finally {
                try {
                    fos.close()
                } catch (e: IOException) {
                    // Ignore the exception if close() fails, not much we can do.
                }
            }
        }

        /**
         * Returns the stored locale list, or "" when the file is absent or unreadable. The loop
         * skips text and end tags and stops at the first locales element, or at END_DOCUMENT, or
         * at an end tag back at the starting depth.
         */
        @JvmStatic
        fun loadAppLocales(context: Context): String {
            var appLocales: String? = ""
            var fis: FileInputStream
            try {
                fis = context.openFileInput(
                    "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                )
            } catch (e: FileNotFoundException) {
                return ""
            }
            try {
                val parser = Xml.newPullParser()
                parser.setInput(fis, "UTF-8")
                // Depth before the first next() is 0, the document level, so only the document end
                // or a closing tag at that level stops the scan before a locales element is found.
                val outerDepth = parser.depth
                var type: Int
                while ((parser.next().also { type = it }
                            != XmlPullParser.END_DOCUMENT
                            && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth))) {
                    if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                        continue
                    }
                    if ((parser.getName() == "locales")) {
                        appLocales = parser.getAttributeValue(null, "application_locales")
                        break
                    }
                }
            } catch (ignored: XmlPullParserException) {
            } catch (ignored: IOException) {
            } finally {
                try {
                    fis.close()
                } catch (e: IOException) {
                    // Ignore the exception if close() fails, not much we can do.
                }
            }
            // An empty result, including one left by a parse error, deletes the record so the next
            // load takes the missing-file path.
            if (appLocales!!.isEmpty()) {
                context.deleteFile(
                    "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                )
            }
            return appLocales
        }

        /**
         * Removes one user's pending-plan entries: every "intent:<userId>:" key whatever the
         * session, plus body, saved_at, owner and client_epoch when owner equals userId. Another
         * user's body is left alone; a missing owner reads as -1.
         */
        @JvmStatic
        fun clearPendingPlan(context: Context, userId: Long) {
            val prefs = context.applicationContext.getSharedPreferences(
                "fpsr_pending_plan", Context.MODE_PRIVATE
            )
            val editor = prefs.edit()
            // Removals are queued on the editor rather than applied to the map being iterated, so
            // the loop walks the full key set.
            for (key in prefs.all
                .keys)
                // The trailing colon keeps user 12 from also matching keys of user 123.
                if (key.startsWith("intent:" + userId + ":"))
                    editor.remove(key)
            if (prefs.getLong("owner", -1) == userId) editor
                .remove("body")
                .remove("saved_at")
                .remove("owner")
                .remove("client_epoch")
            // commit writes synchronously, so the removal is stored before this returns.
            editor.commit()
        }

        // Rejects unsupported sample flags and tells whether bit 0 is set.
        @JvmStatic
        @Throws(IOException::class)
        fun checkSampleFlags(sampleFlag: Int): Boolean {
            // 7.inv() has every bit except the low three set, so any flag of 8 or more throws
            // here; 3 passes this test but fails the next, 1 passes every check and returns true,
            // and 0 returns false.
            if (sampleFlag and 7.inv() != 0) throw IOException(
                "不支持的视频样本标志，请重新导出H.264/AAC的MP4"
            )
            if (sampleFlag and 2 != 0) throw IOException(
                "不支持加密视频，请导出未加密H.264/AAC的MP4"
            )
            if (sampleFlag and 4 != 0) throw IOException(
                "视频包含不完整帧，请重新导出完整的H.264/AAC MP4"
            )
            return sampleFlag and 1 != 0
        }

        /**
         * Only "gps" and "map" pass; null and every other value throw IllegalArgumentException.
         */
        @JvmStatic
        fun checkLocationSource(background: String?) {
            if ("gps" != background && "map" != background) {
                throw IllegalArgumentException("invalid video background")
            }
        }

        /**
         * Validates a journey record, throwing IllegalArgumentException whose message names the
         * failed group: owner, session, source, time, position trust, position range or media
         * type. Checks run in that order, so a record with several problems reports the first.
         */
        @JvmStatic
        fun validateJourneyRecord(
            ownerUserId: String,
            userId: Long,
            activityId: Long,
            journeySession: String?,
            source: String?,
            shotAtClientEpochMs: Long,
            occurredAtClientEpochMs: Long,
            clientEpochMs: Long,
            latitude: Double?,
            longitude: Double?,
            accuracyMeters: Float?,
            mimeType: String?,
            durationMs: Long
        ) {
            require(AppSupport.isGuestOrLocalUser(ownerUserId)) { "invalid_journey_owner" }
            // resolveJourneySession either throws or returns its canonical session; equality then
            // demands the caller passed exactly that string, so with positive ids the session must
            // already be the activity form.
            require(
                resolveJourneySession(
                    journeySession,
                    userId,
                    activityId
                ) == journeySession
            ) { "invalid_journey_session" }
            // Imports are the two phone_import sources; phone_camera and qualerix_photo are the
            // only accepted non-imported sources.
            val imported =
                "phone_import_image" == source || "phone_import_video" == source
            require(imported || "phone_camera" == source || "qualerix_photo" == source) {
                "invalid_journey_source"
            }
            // Shot and client times must be positive. Imports must leave occurredAt at 0; captured
            // items may give 0 or exactly the shot time. Example: a camera shot at 1000 with
            // occurredAt 1000 passes and 999 fails; an import with occurredAt 1000 fails.
            require(
                shotAtClientEpochMs > 0 && clientEpochMs > 0 && occurredAtClientEpochMs >= 0 &&
                        (!imported || occurredAtClientEpochMs == 0L) &&
                        (imported
                                || (occurredAtClientEpochMs == 0L ||
                                ((occurredAtClientEpochMs == shotAtClientEpochMs))))
            ) { "invalid_journey_time" }
            // Latitude and longitude must be both present or both absent, accuracy may only
            // accompany a position, and imports may carry no position at all.
            require(
                (latitude == null) == (longitude == null) &&
                        (latitude != null || accuracyMeters == null) &&
                        (!imported || latitude == null)
            ) { "untrusted_journey_position" }
            // A present position must be finite, within ±90 latitude and ±180 longitude, with
            // finite accuracy from 0 to 50 metres inclusive, so 50.1 fails; longitude!! cannot
            // throw because the previous check paired it with latitude.
            require(
                latitude == null ||
                        ((latitude.isFinite() && longitude!!.isFinite() && abs(latitude) <= 90 && abs(
                            longitude
                        )
                            <= 180 && accuracyMeters != null && accuracyMeters.isFinite() &&
                            accuracyMeters >= 0 && accuracyMeters <= 50))
            ) { "invalid_journey_position" }
            // Only phone_import_video may be a video: video/mp4 lasting 1 to 120000 ms, two
            // minutes. Every other source, including phone_camera and qualerix_photo, must be
            // image/jpeg with duration exactly 0.
            if ("phone_import_video" == source) require(
                "video/mp4" == mimeType && durationMs > 0 && durationMs <= 120000
            ) { "invalid_journey_type" }
            else require("image/jpeg" == mimeType && durationMs == 0L) { "invalid_journey_type" }
        }

        /**
         * Throws IllegalArgumentException carrying message only when b is false; the message is
         * passed through unformatted.
         */
        @JvmStatic
        fun checkArgument(message: String?, b: Boolean) {
            if (!b) {
                throw IllegalArgumentException(message)
            }
        }

        /**
         * Returns the resolved data only when its type is TYPE_FIRST_INT, a decimal integer; hex
         * integers, booleans, colors and a null resolution all fall back to defaultValue.
         */
        @JvmStatic
        fun resolveIntAttr(context: Context, attrRes: Int, defaultValue: Int): Int {
            val resolved = ExperienceRenderer.resolveThemeValue(context, attrRes)
            return if ((resolved != null) && resolved.type
                == TypedValue.TYPE_FIRST_INT
            ) resolved.data else defaultValue
        }

        /**
         * Resolves a motion easing theme attribute into an interpolator.
         */
        @JvmStatic
        fun resolveMotionEasing(
            context: Context,
            attrResId: Int,
            defaultInterpolator: Interpolator?
        ): TimeInterpolator? {
            // Resolves with resolveRefs true, so an @interpolator reference arrives as the
            // resource's string value with its resourceId. An unset attribute returns
            // defaultInterpolator, and any non-string value throws.
            val easingValue = TypedValue()
            if (!context.theme.resolveAttribute(attrResId, easingValue, true)) {
                return defaultInterpolator
            }
            if (easingValue.type != TypedValue.TYPE_STRING) {
                throw IllegalArgumentException(
                    "Motion easing theme attribute must be an "
                            + "@interpolator resource for ?attr/motionEasing*Interpolator attributes or a string "
                            + "for ?attr/motionEasing* attributes."
                )
            }
            val encodedTimingFunction = easingValue.string.toString()
            // A string in neither call form is taken to be the resolved resource and loaded
            // through its resourceId.
            if (!isCallOf(encodedTimingFunction, "cubic-bezier") && !isCallOf(encodedTimingFunction, "path")) {
                return AnimationUtils.loadInterpolator(
                    context,
                    easingValue.resourceId
                )
            }
            if (isCallOf(encodedTimingFunction, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(" and the trailing ')' is cut off;
                // "cubic-bezier(0.2, 0, 0, 1)" splits into "0.2", " 0", " 0", " 1". A trailing
                // comma leaves an empty last part, which dropLastWhile removes.
                val parts: Array<String?> = encodedTimingFunction
                    .substring(13, encodedTimingFunction.length - 1)
                    .split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                require(parts.size == 4) {
                    ("Motion easing theme attribute must have 4 control points if using bezier curve format;"
                            + " instead got: " + parts.size)
                }
                // parseControlPoint limits all four values, x and y alike, to 0..1, so an
                // overshooting y such as 1.5 is rejected.
                return PathInterpolatorCompat.create(
                    parseControlPoint(0, parts),
                    parseControlPoint(1, parts),
                    parseControlPoint(2, parts),
                    parseControlPoint(3, parts)
                )
            } else if (isCallOf(encodedTimingFunction, "path")) {
                // 5 is the length of "path("; the rest is path data turned into a Path, and
                // nodesToPath failures are rethrown with the path text in the message.
                val pathString: String = encodedTimingFunction
                    .substring(5, encodedTimingFunction.length - 1)
                val path = Path()
                val nodes = PathParser.createNodesFromPathData(pathString)
                try {
                    PathParser.PathDataNode.nodesToPath(nodes, path)
                } catch (e: RuntimeException) {
                    throw RuntimeException(
                        "Error in parsing $pathString",
                        e
                    )
                }
                return PathInterpolatorCompat.create(path)
            } else {
                throw IllegalArgumentException(
                    "Invalid motion easing type: "
                            + encodedTimingFunction
                )
            }
        }

        /**
         * Returns the canonical session key. Positive user and activity ids map to the activity
         * form built from activityId, ignoring journeySession; otherwise both ids must be 0 and
         * the session must be "journey_" plus a canonical lowercase UUID, returned unchanged. A
         * positive userId with activityId 0 throws.
         */
        @JvmStatic
        fun resolveJourneySession(
            journeySession: String?,
            userId: Long,
            activityId: Long
        ): String {
            if (userId > 0 && activityId > 0) return Utils.concatLongString(
                activityId,
                "activity_"
            )
            // substring(8) drops the eight characters of "journey_" before the UUID test.
            require(
                userId == 0L && activityId == 0L && journeySession != null && journeySession.startsWith(
                    "journey_"
                ) && isUuid(
                    journeySession.substring(8)
                )
            ) {
                "invalid_journey_session"
            }
            return journeySession
        }

        /**
         * Returns a fixed display label for each of the four known sources and one generic label
         * for null or any other value.
         */
        @JvmStatic
        fun describeSource(s: String?): String {
            if ("phone_camera" == s) return "手机主动拍照"
            if ("qualerix_photo" == s) return "Qualerix AI Glasses 快拍回传"
            if ("phone_import_video" == s) return "手机导入 · 真实录像"
            if ("phone_import_image" == s) return "手机导入 · 图片"
            return "历史运动照片 · 来源未记录"
        }

        // 跑步完成时累计鞋里程：先更新本地缓存，再向服务器提交增量。
        // 失败仅忽略；不打断主流程。
        @JvmStatic
        fun addShoeDistance(context: Context, distanceMeters: Double) {
            // Nothing is recorded for a zero or negative distance.
            if (distanceMeters <= 0) return
            val distKm = distanceMeters / 1000.0
            var activeId: Long
            if (distKm <= 0) {
                activeId = 0L
            } else {
                // The stored active shoe wins; when none is stored, the first shoe not yet retired
                // becomes active and is saved for later calls.
                activeId = AppSupport.loadActiveShoeId(context)
                if (activeId <= 0L) {
                    // activeShoeId 缺失 -> 找首双未退役当 active
                    for (s in AppSupport.loadShoes(context)) {
                        val retireKm = s.retireKm
                        // A shoe is usable when it has no positive retirement limit or has not
                        // reached it: retireKm 800 with currentKm 799.9 qualifies, with 800 it
                        // does not.
                        if (!(retireKm > 0.0) || !(s.currentKm >= retireKm)) {
                            activeId = s.id
                            break
                        }
                    }
                    if (activeId > 0L) AppSupport.saveActiveShoeId(context, activeId)
                }
                if (activeId > 0L) {
                    // The list is reloaded and the matching shoe's currentKm grows by the distance
                    // in km, so 5234.6 m adds 5.2346; the whole list is saved even when no id
                    // matched.
                    val localList = AppSupport.loadShoes(context)
                    for (s in localList) {
                        if (s.id == activeId) {
                            s.currentKm += distKm
                            break
                        }
                    }
                    AppSupport.saveShoes(context, localList)
                }
            }
            if (activeId <= 0L) return  // 无鞋可累计
            val sm = SessionManager(context)
            // Without a session token only the local total changes.
            if (sm.token == null) return  // 未登录则仅本地累计
            try {
                // The server gets whole metres, rounded: 5234.6 m sends add_m 5235, while the
                // local value keeps the fraction.
                val body = JSONObject()
                    .put("add_m", Math.round(distanceMeters).toInt())
                CoachApiClient.getInstance(sm)
                    .patchUnauthenticated("/me/shoes/$activeId", body, RequestCache(16))
            } catch (e: Exception) {
                e.message
            }
        }

        /**
         * Returns the last four digit characters, fewer when there are fewer, and a single middle
         * dot when there are none: "(555) 12" gives "5512", "12" gives "12".
         */
        @JvmStatic
        fun lastFourDigits(value: String?): String {
            val digits: String = digitsOnly(value)
            return if (digits.isEmpty()) "·" else digits.substring(
                Math.max(
                    0,
                    digits.length - 4
                )
            )
        }

        /**
         * Decides whether candidateRect beats rivalRect as the next focus from focusedRect in the
         * direction. Cross-axis overlap is tested first; after that a rival whose near edge has
         * not cleared focusedRect's leading edge loses, and for left and right moves the
         * overlapping candidate always wins.
         */
        @JvmStatic
        fun isCandidateInDirection(
            direction: Int,
            focusedRect: Rect,
            candidateRect: Rect,
            rivalRect: Rect
        ): Boolean {
            val candidateOverlapsOnCrossAxis =
                overlapsInDirection(direction, focusedRect, candidateRect)
            val rivalOverlapsOnCrossAxis =
                overlapsInDirection(direction, focusedRect, rivalRect)
            // The candidate can only win if it overlaps the focused rect on the cross axis
            // and the rival does not.
            if (rivalOverlapsOnCrossAxis
                || !candidateOverlapsOnCrossAxis
            ) {
                return false
            }
            // The candidate wins if the rival is not fully beyond the focused rect in the direction.
            var precedesRival = false
            // For FOCUS_RIGHT with focused.right 200, a rival starting at left 150 sets
            // precedesRival, while one starting at 250 does not.
            when (direction) {
                View.FOCUS_RIGHT -> if (focusedRect.right > rivalRect.left) {
                    precedesRival = true
                }

                View.FOCUS_LEFT -> if (focusedRect.left < rivalRect.right) {
                    precedesRival = true
                }

                View.FOCUS_DOWN -> if (focusedRect.bottom > rivalRect.top) {
                    precedesRival = true
                }

                View.FOCUS_UP -> if (focusedRect.top < rivalRect.bottom) {
                    precedesRival = true
                }

                else -> throw IllegalArgumentException(
                    ("direction must be one of "
                            + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                )
            }
            if (precedesRival) {
                return true
            }
            // Horizontal moves end here: an overlapping candidate is preferred even over a rival
            // further along.
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                return true
            }
            // Otherwise the candidate's gap must be shorter than the distance to the rival's far edge.
            val candidateGap =
                getGapInDirection(direction, focusedRect, candidateRect)
            // Vertical moves compare against the rival's far edge: FOCUS_DOWN with focused.bottom
            // 100, candidate.top 120 and rival.bottom 150 compares gap 20 with 50 and returns
            // true.
            val rivalFarEdgeDistance = when (direction) {
                View.FOCUS_LEFT -> focusedRect.left - rivalRect.left
                View.FOCUS_UP -> focusedRect.top - rivalRect.top
                View.FOCUS_RIGHT -> rivalRect.right - focusedRect.right
                View.FOCUS_DOWN -> rivalRect.bottom - focusedRect.bottom
                else -> throw IllegalArgumentException(
                    ("direction must be one of "
                            + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                )
            }
            // max(1, ...) covers a rival whose far edge is level with or behind focusedRect: the
            // candidate then wins only with a zero gap.
            return candidateGap < Math.max(1, rivalFarEdgeDistance)
        }

        /**
         * The regex admits only lowercase hex in 8-4-4-4-12 groups; the UUID round trip then
         * confirms the text is the canonical form, so uppercase variants are rejected.
         */
        @JvmStatic
        fun isUuid(text: String?): Boolean {
            if (text != null && text.matches(
                    Regex(
                        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
                    )
                )
            ) {
                return UUID.fromString(text).toString() == text
            }
            return false
        }

        /**
         * Cross-axis overlap with inclusive edges: left and right moves compare vertical spans, so
         * a dest whose top equals focused.bottom still counts as overlapping.
         */
        @JvmStatic
        fun overlapsInDirection(
            direction: Int,
            focusedRect: Rect,
            destRect: Rect
        ): Boolean {
            when (direction) {
                View.FOCUS_LEFT, View.FOCUS_RIGHT -> return (destRect.top <= focusedRect.bottom
                        && destRect.bottom >= focusedRect.top)
                View.FOCUS_UP, View.FOCUS_DOWN -> return (destRect.left <= focusedRect.right
                        && destRect.right >= focusedRect.left)
                else -> throw IllegalArgumentException(
                    ("direction must be one of "
                            + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                )
            }
        }

        /**
         * Grants a lease unless an exclusive data operation is active; unlike tryAcquireDataLease
         * it ignores leaseEnabled. Each true result must be matched by one releaseDataLease.
         */
        @JvmStatic
        fun acquireDataLease(): Boolean {
            synchronized(AppUtils::class.java) {
                if (!dataBusy) {
                    activeLeases++
                    return true
                }
            }
            return false
        }

        /**
         * Starts block with receiver on the calling thread without a dispatcher; the result is
         * either the block's value or COROUTINE_SUSPENDED, in which case completion is resumed
         * later.
         */
        @JvmStatic
        fun runSuspend(block: suspend Any?.() -> Any?, receiver: Any?, completion: Continuation<Any?>): Any? {
            return block.startCoroutineUninterceptedOrReturn(receiver, completion)
        }

        // Marks local data as busy and waits up to 60 s for outstanding leases to be released.
        @JvmStatic
        fun beginDataOperation() {
            // Setting dataBusy before waiting makes new leases fail, so the count can only drain.
            // The deadline is fixed once, 60_000_000_000 ns being 60 s, and each pass recomputes
            // the remaining milliseconds.
            synchronized(AppUtils::class.java) {
                check(!dataBusy) { "已有本机数据操作" }
                dataBusy = true
                val deadline = System.nanoTime() + 60_000_000_000L
                try {
                    // A loop rather than one wait, because a notifyAll from releaseDataLease or a
                    // spurious wakeup does not mean the count reached zero; wait releases the
                    // monitor so releases can get in.
                    while (activeLeases > 0) {
                        val remaining = (deadline - System.nanoTime()) / 1_000_000L
                        // Integer division truncates: with 0.5 ms left remaining is 0 and this
                        // throws, which also keeps wait(0), a wait with no timeout, from ever
                        // being called.
                        if (remaining <= 0) throw IllegalStateException("正在同步，请稍后重试")
                        (AppUtils::class.java as Object).wait(remaining)
                    }
                } catch (error: Exception) {
                    // On timeout or interruption the busy flag is undone and waiters are woken so
                    // leases resume; on success the method returns with dataBusy still true.
                    dataBusy = false
                    (AppUtils::class.java as Object).notifyAll()
                    throw error
                }
            }
        }

        /**
         * Replaces each "%s" in the template with the next argument in order; unused placeholders
         * stay literal and leftover arguments are appended in square brackets. Example: ("a=%s
         * b=%s", 1) gives "a=1 b=%s", and ("x", 1, 2) gives "x [1, 2]". No other format specifiers
         * are interpreted.
         */
        @JvmStatic
        fun formatMessage(errorMessageTemplate: String, vararg errorMessageArgs: Any?): String {
            @Suppress("UNCHECKED_CAST")
            val args = errorMessageArgs as Array<Any?>
            for (i in args.indices) {
                val arg = args[i]
                // Arguments become strings first, in place: null becomes "null", and an argument
                // whose toString throws becomes "<ClassName@hexhash threw ExceptionClass>" after a
                // logged warning, so an argument never makes formatting fail.
                args[i] = if (arg == null) {
                    "null"
                } else {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        val className = arg.javaClass.name
                        val hashHex = Integer.toHexString(System.identityHashCode(arg))
                        val objectToString = Utils.appendAll(
                            StringBuilder(className.length + 1 + hashHex.length),
                            className, "@", hashHex
                        )
                        Logger.getLogger("com.google.common.base.Strings")
                            .logp(
                                Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                                "Exception during lenientFormat for $objectToString", e
                            )
                        val exceptionName = e.javaClass.name
                        StringBuilder(objectToString.length + 8 + exceptionName.length + 1)
                            .append("<").append(objectToString).append(" threw ").append(exceptionName)
                            .append(">").toString()
                    }
                }
            }
            // Sized for the template plus an estimated 16 characters per argument; the builder
            // grows if that falls short.
            val builder = StringBuilder(errorMessageTemplate.length + args.size * 16)
            var templateStart = 0
            var i = 0
            while (i < args.size) {
                val placeholderStart = errorMessageTemplate.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(errorMessageTemplate, templateStart, placeholderStart)
                builder.append(args[i])
                // Skips the two characters of "%s" so the next search starts after it.
                templateStart = placeholderStart + 2
                i++
            }
            builder.append(errorMessageTemplate, templateStart, errorMessageTemplate.length)
            if (i < args.size) {
                builder.append(" [")
                builder.append(args[i])
                i++
                while (i < args.size) {
                    builder.append(", ")
                    builder.append(args[i])
                    i++
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Lease that also honours leaseEnabled: false while a data operation is active or leases
         * are disabled. Each true result must be matched by one releaseDataLease.
         */
        @JvmStatic
        fun tryAcquireDataLease(): Boolean {
            synchronized(AppUtils::class.java) {
                if (dataBusy || !leaseEnabled) return false
                activeLeases++
            }
            return true
        }

        /**
         * Rejects an enqueue that would push content-URI-triggered work past the configured limit.
         * The continuation and its ancestors are walked with a stack, counting work requests that
         * have content URI triggers, and the total is added to the stored non-finished such
         * workers. Example: limit 8, 7 stored and 2 added gives 9 > 8 and throws; adding 1 passes.
         */
        @JvmStatic
        fun checkContentUriLimit(
            workDatabase: WorkDatabase,
            configuration: Configuration,
            workContinuation: WorkContinuationImpl
        ) {
            val continuations = mutableListOf(workContinuation)
            var addedUrisCount = 0
            while (continuations.isNotEmpty()) {
                val curContinuation = continuations.removeLast()
                addedUrisCount += curContinuation.work.count { !it.workSpec.constraints.contentUriTriggers.isEmpty() }
                curContinuation.parents?.let { continuations.addAll(it) }
            }
            // Nothing with content URIs is being added, so the database query is skipped.
            if (addedUrisCount == 0) {
                return
            }
            val workersWithContentUrisCount = workDatabase.workSpecDao().countNonFinishedContentUriTriggerWorkers()
            val limit = configuration.contentUriTriggerWorkersLimit
            if (workersWithContentUrisCount + addedUrisCount > limit) {
                throw IllegalArgumentException(
                    StringFormat.appendTail(
                        Utils.buildBuilder(
                            limit,
                            workersWithContentUrisCount,
                            "Too many workers with contentUriTriggers are enqueued:\ncontentUriTrigger workers limit: ",
                            ";\nalready enqueued count: ",
                            ";\ncurrent enqueue operation count: "
                        ),
                        addedUrisCount,
                        ".\n" +
                                "To address this issue you can: \n" +
                                "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
                                "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                                "Please beware that workers with content uri triggers immediately occupy slots in " +
                                "JobScheduler so no updates to content uris are missed."
                    )
                )
            }
        }

        /**
         * Removes only the current account's intent key; other sessions' keys and the body entries
         * stay. With no account nothing changes.
         */
        @JvmStatic
        fun clearPlanIntent(activity: MainShellActivity) {
            val account = Account.from(SessionManager(activity))
            if (account != null) {
                activity.applicationContext.getSharedPreferences("fpsr_pending_plan", Context.MODE_PRIVATE)
                    .edit().remove(intentKey(account)).commit()
            }
        }

        // Keeps digits and one leading plus sign, skips separators and rejects anything else.
        @JvmStatic
        fun normalizePhone(raw: String): String? {
            val sb = StringBuilder(raw.length)
            for (i in raw.indices) {
                val ch = raw[i]
                // Character.digit maps any Unicode decimal digit to its value, so fullwidth or
                // Arabic-Indic digits come out as ASCII, e.g. fullwidth "１３８" becomes "138".
                val digit = Character.digit(ch, 10)
                if (digit >= 0) {
                    sb.append(('0'.code + digit).toChar())
                } else if (ch != '+' && ch != '\uff0b') {
                    // Whitespace, hyphen and dash variants, parentheses and dots are dropped; any
                    // other character rejects the whole input, so "(010) 1234-5678" gives
                    // "01012345678" but "010x1234" gives null.
                    if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch) && ch != '-'
                        && ch != '\u2010' && ch != '\u2011' && ch != '\u2012' && ch != '\u2013'
                        && ch != '\u2014' && ch != '(' && ch != ')' && ch != '.'
                    ) {
                        return null
                    }
                } else {
                    // A plus sign, ASCII or fullwidth, is accepted only before any digit, so "1+2"
                    // returns null; separators are never appended, so " +1" still yields "+1".
                    if (sb.length != 0) {
                        return null
                    }
                    sb.append('+')
                }
            }
            return sb.toString()
        }

        /**
         * Scrollbar thumb size for the range between startView and endView. Unsmoothed it counts
         * items, so positions 10 and 14 give 5; smoothed, it is the pixels from the start view's
         * decorated start to the end view's decorated end, capped at the total space. Empty
         * layouts, empty adapters or missing views give 0.
         */
        @JvmStatic
        fun scrollExtent(
            state: RecyclerView.State,
            orientation: OrientationHelper,
            startView: View?,
            endView: View?,
            layoutManager: RecyclerView.LayoutManager,
            smooth: Boolean
        ): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startView != null && endView != null) {
                if (!smooth) {
                    return Math.abs(layoutManager.getPosition(startView) - layoutManager.getPosition(endView)) + 1
                }
                val extent = orientation.getDecoratedEnd(endView) - orientation.getDecoratedStart(startView)
                return Math.min(orientation.totalSpace, extent)
            }
            return 0
        }

        /**
         * Scrollbar position. Unsmoothed, it is the number of items before the visible range,
         * counted from the end when reverse is set: 50 items showing positions 10..14 give 10, or
         * 35 reversed. Smoothed, that count is scaled by the average visible item size and shifted
         * by how far the first view sits past the padding.
         */
        @JvmStatic
        fun scrollOffset(
            state: RecyclerView.State,
            orientation: OrientationHelper,
            startView: View?,
            endView: View?,
            layoutManager: RecyclerView.LayoutManager,
            smooth: Boolean,
            reverse: Boolean
        ): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startView != null && endView != null) {
                val minPosition = Math.min(layoutManager.getPosition(startView), layoutManager.getPosition(endView))
                val maxPosition = Math.max(layoutManager.getPosition(startView), layoutManager.getPosition(endView))
                val itemsBefore = if (reverse) {
                    Math.max(0, state.itemCount - maxPosition - 1)
                } else {
                    Math.max(0, minPosition)
                }
                if (!smooth) {
                    return itemsBefore
                }
                // Average size per visible item: a 500-pixel span over positions 10..14 is 100
                // pixels, so 10 items before give 1000, and a start view at -30 with zero padding
                // makes the result 1030.
                val sizePerItem = Math.abs(orientation.getDecoratedEnd(endView) - orientation.getDecoratedStart(startView)).toFloat() /
                        (Math.abs(layoutManager.getPosition(startView) - layoutManager.getPosition(endView)) + 1)
                return Math.round(itemsBefore * sizePerItem + (orientation.startAfterPadding - orientation.getDecoratedStart(startView)))
            }
            return 0
        }

        /**
         * Total length on the same scale as scrollExtent and scrollOffset: the item count when not
         * smooth, otherwise average visible item size times item count, e.g. 100 pixels × 50 items
         * = 5000.
         */
        @JvmStatic
        fun scrollRange(
            state: RecyclerView.State,
            orientation: OrientationHelper,
            startView: View?,
            endView: View?,
            layoutManager: RecyclerView.LayoutManager,
            smooth: Boolean
        ): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startView != null && endView != null) {
                if (!smooth) {
                    return state.itemCount
                }
                return ((orientation.getDecoratedEnd(endView) - orientation.getDecoratedStart(startView)).toFloat() /
                        (Math.abs(layoutManager.getPosition(startView) - layoutManager.getPosition(endView)) + 1) * state.itemCount).toInt()
            }
            return 0
        }

        /**
         * toIndex equal to size is allowed, being an exclusive bound; only larger values throw.
         */
        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException(
                    "toIndex (" + toIndex.toString() +
                            ") is greater than size (" + size.toString() + ")."
                )
            }
        }

        /**
         * Wraps block into a continuation that runs it only when resumed with Unit, without a
         * dispatcher, delivering its result to completion.
         */
        @JvmStatic
        fun createContinuation(receiver: Any?, completion: Continuation<Any?>, block: suspend Any?.() -> Any?): Continuation<Unit> {
            return block.createCoroutineUnintercepted(receiver, completion)
        }

        /**
         * A new instance is constructed on every call; nothing here stores or reuses it.
         */
        @JvmStatic
        fun buildWorkManager(context: Context, configuration: Configuration): WorkManager {
            // The served work runtime builds the database (androidx.work.workdb, or an in-memory one
            // with main-thread queries), its migrations, trackers, processor and schedulers.
            return androidx.work.impl.WorkManagerImpl(context.applicationContext, configuration)
        }

        /**
         * Keeps only decimal digits, mapped to ASCII as in normalizePhone, and drops everything
         * else including plus signs; null gives an empty string.
         */
        @JvmStatic
        fun digitsOnly(raw: String?): String {
            if (raw == null) return ""
            val sb = StringBuilder(raw.length)
            for (i in raw.indices) {
                val digit = Character.digit(raw[i], 10)
                if (digit >= 0) sb.append(('0'.code + digit).toChar())
            }
            return sb.toString()
        }

        @JvmStatic
        fun checkMapSource(source: String?) {
            if (source != null) {
                // The comparison result is not used.
                "map" == source
            }
        }

        /**
         * Returns one lease and wakes every waiter so beginDataOperation can recheck the count; a
         * release with no lease outstanding throws IllegalStateException instead of going
         * negative.
         */
        @JvmStatic
        fun releaseDataLease() {
            synchronized(AppUtils::class.java) {
                check(activeLeases > 0) { "unbalanced data lease" }
                activeLeases--
                (AppUtils::class.java as Object).notifyAll()
            }
        }

        /**
         * Parses one control point with toFloat, which accepts surrounding spaces such as " 0"; a
         * non-number throws NumberFormatException, and a value outside 0..1, like 1.2, throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun parseControlPoint(index: Int, encodedControlPoints: Array<String?>): Float {
            val value = encodedControlPoints[index]!!.toFloat()
            if (value < 0.0f || value > 1.0f) {
                throw IllegalArgumentException(
                    "Motion easing control point value must be between 0 and 1; instead got: "
                            + value
                )
            }
            return value
        }

        /**
         * Maps a single-bit type flag to its bit position, 1 → 0 through 256 → 8; combined flags
         * such as 3, and any other value, throw.
         */
        @JvmStatic
        fun typeToIndex(type: Int): Int {
            return when (type) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                else -> throw IllegalArgumentException(
                    TextJoiner.concatIntString(type, "type needs to be >= FIRST and <= LAST, type=")
                )
            }
        }

        /**
         * Returns the continuation wrapped by its context's ContinuationInterceptor so resuming it
         * dispatches; without an interceptor the continuation itself comes back.
         */
        @JvmStatic
        fun getIntercepted(continuation: Continuation<Any?>): Continuation<Any?> {
            return continuation.intercepted()
        }

        /**
         * Checks ASCII 0-9 only, unlike digitsOnly and normalizePhone, which accept any Unicode
         * digit; null and empty strings are false.
         */
        @JvmStatic
        fun isAllDigits(value: String?): Boolean {
            if (value == null || value.isEmpty()) return false
            for (i in 0 until value.length) {
                if (value[i] < '0' || value[i] > '9') return false
            }
            return true
        }

        /**
         * Reads the flag under the class monitor so it sees the latest value set by
         * beginDataOperation.
         */
        @JvmStatic
        fun isDataBusy(): Boolean {
            synchronized(AppUtils::class.java) {
                return dataBusy
            }
        }

        /**
         * Decides from status code and Cache-Control whether a response may be stored: codes in
         * the first list by default, 302 and 307 only with explicit freshness, every other code
         * never. Example: a 302 whose only cache header is "Cache-Control: no-cache" has no
         * Expires, max-age -1 and neither public nor private, so it is refused.
         */
        @JvmStatic
        fun isCacheable(response: Response, request: Request): Boolean {
            when (response.code) {
                200, 203, 204, 300, 301, 308, 404, 405, 410, 414, 501 -> {
                }
                302, 307 -> {
                    // These codes need an Expires header or an explicit cache directive.
                    if (response.header("Expires") == null && response.cacheControl.maxAgeSeconds == -1
                        && !response.cacheControl.isPublic && !response.cacheControl.isPrivate
                    ) {
                        return false
                    }
                }
                else -> return false
            }
            // no-store on either the response or the request refuses storage, even for a 200.
            if (response.cacheControl.noStore) {
                return false
            }
            // The request parses its cache directives once and keeps them.
            return !request.cacheControl.noStore
        }
    }
}
