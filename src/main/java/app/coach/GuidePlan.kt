/*
 * Holds the state for several unrelated jobs in one class, with kind choosing how the six untyped
 * fields are read. The roles are a coaching plan with three prompts (6), an anchor list (2), an
 * HTTP request description printed by toString (7), a location request (5), a JSON reply handed to
 * the UI thread (4), fixed int arrays (3), or an empty holder that build() turns into an
 * EventRecord. Methods cast the fields to the types their kind stored and never check kind. The
 * companion builds plans from a fixed table keyed by activity type and language, ranks location
 * fixes and assembles a three-layer drawable.
 */
package app.coach

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.M0_2
import androidx.core.content.ContextCompat as ContextHelper
import app.dispatch.DispatchRunnable
import app.i18n.LanguageText
import app.route.GeoFix
import app.route.LocationCallback
import app.route.LocationFixListener
import app.session.TokenCallback
import app.text.StringFormat as StringJoin
import com.example.relay_apk.ui.ActionRunnable
import com.example.relay_apk.ui.UiUpdateTask
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.RequestBody
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Objects
import org.json.JSONArray
import org.json.JSONException

/** Multi-purpose holder: [kind] selects the role, the generic fields hold that role's state. */
class GuidePlan : TokenCallback {

    /**
     * Selects the role. The constructors set 2, 4, 5, 6 or 7, and the Int constructor stores
     * whatever value it is given. Only toString reads it: 7 prints the request and any other value
     * falls back to Any.toString. No other method checks it, so callers must pair each method with
     * the kind they built.
     */
    @JvmField
    val kind: Int
    /**
     * Kind 6 and 2 store the first string argument here, kind 7 the HTTP method, kind 5 the
     * application Context, kind 4 the dialog object and kind 3 an int array. build() expects a
     * String here.
     */
    @JvmField
    var owner: Any? = null
    /**
     * Kind 6 and 2 store a string, kind 7 the HttpUrl, kind 5 the main-thread Handler that carries
     * the location timeout and kind 4 the LinearLayout container. build() reads it as an optional
     * Int.
     */
    @JvmField
    var target: Any? = null
    /**
     * Kind 5 keeps the LocationManager here only while a request is being set up or is live, and
     * stopLocationUpdates clears it. Kind 7 holds the Headers, kind 4 the id array, and build()
     * expects an EncodedPayload.
     */
    @JvmField
    var data: Any? = null
    /**
     * Kind 5 keeps the registered LocationFixListener here, kind 7 the request body (which may be
     * null) and kind 4 the status TextView. build() expects the event time as a Long.
     */
    @JvmField
    var extra: Any? = null
    /**
     * Kind 5 keeps the pending timeout runnable here so stopLocationUpdates can unpost it. Kind 7
     * keeps the tag map, kind 4 the Button, and build() expects the uptime as a Long.
     */
    @JvmField
    var tag: Any? = null
    /**
     * Kind 6 keeps the read-only prompt list here and kind 2 the cloned anchor array. Kind 5 keeps
     * the LocationCallback that waits for live updates, and kind 4 the Activity used to reach the
     * UI thread. build() and putMetadata expect the metadata HashMap.
     */
    @JvmField
    var source: Any? = null

    /**
     * Builds a kind 6 plan from five strings and a prompt list. forActivity calls it with exactly
     * three prompts per plan.
     */
    constructor(owner: String?, target: String?, data: String?, extra: String?, tag: String?, prompts: List<*>) {
        kind = 6
        this.owner = owner
        this.target = target
        this.data = data
        this.extra = extra
        this.tag = tag
        // Copies the prompts into a list of matching capacity, so later changes to the caller's
        // list do not reach this plan.
        val list = ArrayList<Any?>(prompts.size)
        for (prompt in prompts) {
            // A null prompt throws NullPointerException here, before the plan is finished.
            Objects.requireNonNull(prompt)
            list.add(prompt)
        }
        // The list is wrapped read-only, so a caller that tries to add to or remove from it gets
        // UnsupportedOperationException.
        source = Collections.unmodifiableList(list)
    }

    /**
     * Kind 2 holds an anchor array that anchorAt reads back by index.
     */
    constructor(owner: String?, anchors: Array<String>, target: String?, data: String?, extra: String?, tag: String?) {
        kind = 2
        this.owner = owner
        // clone() makes a shallow copy of the array, so later writes to the caller's array do not
        // change what anchorAt returns.
        source = anchors.clone()
        this.target = target
        this.data = data
        this.extra = extra
        this.tag = tag
    }

    /**
     * Kind 7 describes an HTTP request. Only toString reads these fields back, and body may be
     * null.
     */
    constructor(url: HttpUrl, method: String, headers: Headers, body: RequestBody?, tags: Map<Class<*>, Any>) {
        kind = 7
        target = url
        owner = method
        data = headers
        extra = body
        tag = tags
    }

    /**
     * Kind 5 is the object that requestLocation and stopLocationUpdates run on.
     */
    constructor(context: Context) {
        kind = 5
        // The timeout is posted to this main-looper Handler. Live location updates are also
        // delivered on the main looper, so the listener and the timeout run on the same thread.
        target = Handler(Looper.getMainLooper())
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held by this object.
        owner = context.applicationContext
    }

    /**
     * Stores i1 as the kind. A value of 3 fills all six fields with fixed int arrays. Any other
     * value leaves every field null, which is the empty state that build() and putMetadata work
     * from once the fields are assigned directly.
     */
    constructor(i1: Int) {
        kind = i1
        when (i1) {
            3 -> {
                // The array lengths from owner through source are 3, 7, 7, 3, 2 and 4.
                owner = intArrayOf(2131165300, 2131165298, 2131165224)
                target = intArrayOf(2131165248, 2131165283, 2131165255, 2131165250, 2131165251, 2131165254, 2131165253)
                data = intArrayOf(2131165297, 2131165299, 2131165241, 2131165293, 2131165294, 2131165295, 2131165296)
                extra = intArrayOf(2131165273, 2131165239, 2131165272)
                tag = intArrayOf(2131165291, 2131165301)
                source = intArrayOf(2131165227, 2131165233, 2131165228, 2131165234)
            }
            else -> {
            }
        }
    }

    /**
     * Kind 4 bundles what a dialog update needs. onToken and onError cast these fields back by
     * position, so both must stay in step with this constructor.
     */
    constructor(activity: Activity, dialog: androidx.appcompat.app.i, container: LinearLayout, ids: IntArray, status: TextView, button: Button) {
        kind = 4
        source = activity
        owner = dialog
        target = container
        data = ids
        extra = status
        tag = button
    }

    fun putMetadata(key: String, value: String) {
        // source must already hold a HashMap<String, String> assigned through the public field. A
        // null source throws IllegalStateException naming autoMetadata, and a value of any other
        // type throws ClassCastException at this cast.
        @Suppress("UNCHECKED_CAST")
        val metadata = source as HashMap<String, String>?
            ?: throw IllegalStateException("Property \"autoMetadata\" has not been set")
        // A repeated key overwrites the earlier value. The entries go into the same map object
        // that build() hands to EventRecord, so metadata should be added before build().
        metadata[key] = value
    }

    /**
     * Valid indexes run from 0 to size minus 1. With three anchors, index 2 returns the last one,
     * while index 3 or -1 falls through to the exception. A source that is not a String array
     * fails at the cast.
     */
    fun anchorAt(index: Int): String {
        if (index >= 0) {
            @Suppress("UNCHECKED_CAST")
            val anchors = source as Array<String>
            if (index < anchors.size) {
                return anchors[index]
            }
        }
        throw IllegalArgumentException("disclosure_anchor_index")
    }

    /**
     * Checks five required fields, collects one name for each that is null, and builds the
     * EventRecord only when none is missing. target may be null and is passed on as an optional
     * Int. A field holding a non-null value of the wrong type throws ClassCastException at its
     * check instead of being reported as missing.
     */
    fun build(): EventRecord {
        // Starts the list with transportName when owner is null and with nothing otherwise. Every
        // name carries a leading space, so the final message reads as a space-separated list.
        var missing: String = if ((owner as String?) == null) {
            " transportName"
        } else {
            ""
        }
        // Example: with owner and data null and the other fields set, missing holds both names,
        // each preceded by a space. The exception then reads Missing required properties:
        // transportName encodedPayload.
        if ((data as EncodedPayload?) == null) {
            missing = missing + " encodedPayload"
        }
        if ((extra as Long?) == null) {
            missing = StringJoin.concat(missing, " eventMillis")
        }
        if ((tag as Long?) == null) {
            missing = StringJoin.concat(missing, " uptimeMillis")
        }
        @Suppress("UNCHECKED_CAST")
        if ((source as HashMap<String, String>?) == null) {
            missing = StringJoin.concat(missing, " autoMetadata")
        }
        // An empty string means every required field was present.
        if (!missing.isEmpty()) {
            throw IllegalStateException("Missing required properties:" + missing)
        }
        // Every required field is known to be non-null at this point, so the non-null casts cannot
        // fail on null.
        @Suppress("UNCHECKED_CAST")
        return EventRecord(
            owner as String,
            target as Int?,
            data as EncodedPayload,
            extra as Long,
            tag as Long,
            source as HashMap<String, String>,
        )
    }

    /**
     * Kind 4 response handler. The body must parse as a JSON array, and any parse failure is
     * reported through onError with a fixed message.
     */
    override fun onToken(body: String) {
        try {
            // JSONArray throws JSONException when the body is not a well-formed array, for example
            // a JSON object or empty text.
            val array = JSONArray(body)
            val activity: Activity = source as Activity
            val dialog = owner as androidx.appcompat.app.i
            val container = target as LinearLayout
            val ids = data as IntArray
            val status = extra as TextView
            val button = tag as Button
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // queues it there.
            activity.runOnUiThread(UiUpdateTask(this, dialog, array, container, ids, status, button))
        } catch (e: JSONException) {
            // A parse failure takes the same path as any other error, through onError.
            onError("bad json")
        }
    }

    /**
     * True when either fine or coarse location is granted; 0 is the platform's PERMISSION_GRANTED
     * value. owner must be a Context, as it is for kind 5.
     */
    fun hasLocationPermission(): Boolean {
        val context = owner as Context
        return ContextHelper.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
            ContextHelper.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
    }

    /**
     * Kind 4 error path. It builds the UI task from the dialog, status view, message and button,
     * then runs it on the Activity's UI thread the same way onToken does.
     */
    override fun onError(message: String) {
        val task = ActionRunnable(this, owner as androidx.appcompat.app.i, extra as TextView, message, tag as Button, 0)
        (source as Activity).runOnUiThread(task)
    }

    /**
     * Kind 5 entry point. The callback is either answered at once, with a usable cached fix or an
     * error message, or left in source while live updates and a 15 s timeout are registered. The
     * message passed to the callback is empty only when a location comes with it.
     */
    fun requestLocation(callback: LocationCallback) {
        // Cancels any earlier request first, so a second call does not leave an old listener or
        // timeout running.
        stopLocationUpdates()
        // Missing permission ends the call here with a null location, before any system service is
        // touched.
        if (!hasLocationPermission()) {
            callback.onLocation(
                null,
                "\u5b9a\u4f4d\u6743\u9650\u672a\u5f00\u542f \u00b7 \u70b9\u51fb\u9644\u8fd1\u8def\u7ebf\u6388\u6743",
            )
            return
        }
        // The manager goes into data before the null check, because the loops below and
        // stopLocationUpdates read it from that field.
        val manager = (owner as Context).getSystemService("location") as LocationManager?
        data = manager
        // A device without the location service gets a null location, and data stays null.
        if (manager == null) {
            callback.onLocation(null, "\u624b\u673a\u5b9a\u4f4d\u670d\u52a1\u6682\u4e0d\u53ef\u7528")
            return
        }
        // Location is switched off system-wide. data is cleared again because no listener was
        // registered.
        if (!manager.isLocationEnabled) {
            data = null
            callback.onLocation(null, "\u8bf7\u6253\u5f00\u624b\u673a\u5b9a\u4f4d\u670d\u52a1")
            return
        }
        // One clock reading is taken for all three providers, so each cached fix is aged against
        // the same instant. This is the same clock as Location.elapsedRealtimeNanos.
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        // Cached fixes are gathered from all three providers, passive included, but live updates
        // below are requested only from gps and network.
        val providers = arrayOf("gps", "network", "passive")
        var location: Location? = null
        var best: GeoFix? = null
        // betterFix keeps current on an exact tie of time and accuracy, so the provider earlier in
        // this order wins such a tie.
        for (i1 in 0 until 3) {
            val provider = providers[i1]
            try {
                if ((data as LocationManager).isProviderEnabled(provider)) {
                    val lastKnown = (data as LocationManager).getLastKnownLocation(provider)
                    if (lastKnown != null) {
                        // A fix without accuracy gets NaN, which isUsableFix rejects, so such a
                        // fix is never chosen.
                        val fix = GeoFix(
                            lastKnown.latitude,
                            lastKnown.longitude,
                            if (lastKnown.hasAccuracy()) lastKnown.accuracy else Float.NaN,
                            lastKnown.elapsedRealtimeNanos,
                        )
                        // betterFix returns either best or fix. The identity test detects that the
                        // candidate won, and location keeps the platform object that matches the
                        // winning GeoFix.
                        if (betterFix(best, fix, nowNanos) === fix) {
                            best = fix
                            location = lastKnown
                        }
                    }
                }
            } catch (e: SecurityException) {
                // provider skipped
            } catch (e: IllegalArgumentException) {
                // provider skipped
            }
        }
        // Only fixes that pass isUsableFix get here. A cached fix older than 30 s, or with an
        // accuracy radius above 30 m, leads on to live updates instead.
        if (location != null) {
            data = null
            // Location(location) makes a copy, so the callback does not share the object the
            // platform returned.
            callback.onLocation(Location(location), "")
            return
        }
        // From here on, the callback and listener live in fields until stopLocationUpdates clears
        // them.
        source = callback
        // One listener is created per request and kept in extra so the same instance can later be
        // passed to removeUpdates. It receives this object.
        extra = LocationFixListener(1, this)
        // Each enabled provider is asked for updates every 1000 ms with no minimum distance,
        // delivered on the main looper. One listener serves both providers.
        val liveProviders = arrayOf("gps", "network")
        var requested = 0
        for (i2 in 0 until 2) {
            val provider = liveProviders[i2]
            try {
                // A disabled provider is skipped without error. requested becomes 1 once any
                // registration succeeds.
                if ((data as LocationManager).isProviderEnabled(provider)) {
                    (data as LocationManager)
                        .requestLocationUpdates(provider, 1000L, 0.0f, extra as LocationFixListener, Looper.getMainLooper())
                    requested = 1
                }
            } catch (e: SecurityException) {
                // provider skipped
            } catch (e: IllegalArgumentException) {
                // provider skipped
            }
        }
        // No provider accepted a registration, so the request is abandoned here.
        if (requested == 0) {
            // The callback is read out before stopLocationUpdates, because that call sets source
            // to null.
            val pending = source as LocationCallback?
            stopLocationUpdates()
            pending?.onLocation(null, "\u8bf7\u6253\u5f00\u624b\u673a\u5b9a\u4f4d\u670d\u52a1")
            return
        }
        // The timeout is stored in tag before it is posted, so stopLocationUpdates can remove it.
        // It is posted 15000 ms ahead.
        val timeout = DispatchRunnable(24, this)
        tag = timeout
        (target as Handler).postDelayed(timeout, 15000L)
    }

    /**
     * Undoes what requestLocation set up: it unposts the timeout, detaches the listener, and
     * clears tag, extra, source and data. Each step skips fields that are already null, so it also
     * runs when nothing is pending. It clears these fields whatever the kind, leaving only owner
     * and target.
     */
    fun stopLocationUpdates() {
        val timeout = tag as DispatchRunnable?
        if (timeout != null) {
            (target as Handler).removeCallbacks(timeout)
        }
        tag = null
        val manager = data as LocationManager?
        if (manager != null) {
            val listener = extra as LocationFixListener?
            if (listener != null) {
                try {
                    // Failures here are ignored because the fields are cleared below either way.
                    manager.removeUpdates(listener)
                } catch (e: SecurityException) {
                    // already detached
                } catch (e: IllegalArgumentException) {
                    // already detached
                }
            }
        }
        extra = null
        source = null
        data = null
    }

    /**
     * Only kind 7 has its own text: the method, the url, the headers as name:value pairs, and the
     * tags when there are any. Other kinds use Any.toString.
     */
    override fun toString(): String {
        when (kind) {
            7 -> {
                val builder = StringBuilder("Request{method=")
                builder.append(owner as String)
                builder.append(", url=")
                builder.append(target as HttpUrl)
                val headers = data as Headers
                // An empty header set is left out entirely rather than printed as an empty list.
                if (headers.size != 0) {
                    builder.append(", headers=[")
                    // With headers Accept: a and X-Id: 7 this appends headers=[Accept:a, X-Id:7].
                    // A separator goes before every pair except the first.
                    headers.forEachIndexed { index, (name, value) ->
                        if (index > 0) {
                            builder.append(", ")
                        }
                        builder.append(name)
                        builder.append(':')
                        builder.append(value)
                    }
                    builder.append(']')
                }
                // The tag map is printed through its own toString and is skipped when empty.
                val tags = tag as Map<*, *>
                if (!tags.isEmpty()) {
                    builder.append(", tags=")
                    builder.append(tags)
                }
                // Example: method GET with no headers and no tags gives Request{method=GET,
                // url=<url>}.
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    companion object {
        // The plan lookups and the fix check under the names the screens call them by.
        @JvmStatic
        fun forKey(type: String?): GuidePlan? = forActivity(type)

        @JvmStatic
        fun localized(type: String?, language: String?): GuidePlan? = forActivity(type, language)

        @JvmStatic
        fun hasTemplate(type: String?): Boolean = isSupported(type)

        @JvmStatic
        fun isValidFix(latitude: Double, longitude: Double, accuracy: Float, timeNanos: Long, nowNanos: Long): Boolean =
            isUsableFix(latitude, longitude, accuracy, timeNanos, nowNanos)


        /**
         * Linear scan. An empty array returns false, and a repeated id matches at its first
         * occurrence.
         */
        @JvmStatic
        fun arrayContains(ids: IntArray, id: Int): Boolean {
            for (candidate in ids) {
                if (candidate == id) {
                    return true
                }
            }
            return false
        }

        /**
         * Returns a new kind 6 plan for one of four activity types, built from five fixed strings
         * and three prompts. A null or unknown type returns null. Each call builds fresh objects,
         * so callers never share a plan.
         */
        @JvmStatic
        fun forActivity(type: String?): GuidePlan? {
            // One counter serves whichever branch runs. Only one branch runs per call, so it
            // starts at 0 each time.
            var index = 0
            if (type == null) {
                return null
            }
            // Matching is exact and case-sensitive, so a type in different case returns null.
            when (type) {
                "trail_running" -> {
                    val prompts = arrayOf(
                        "\u7b2c\u4e00\u6b21\u8d8a\u91ce\u8dd1\uff0c\u600e\u6837\u5b89\u6392\u8d70\u8dd1\u4ea4\u66ff\uff1f",
                        "\u6709\u8f83\u591a\u722c\u5347\u7684\u8def\u7ebf\u600e\u6837\u63a7\u5236\u4f53\u611f\u5f3a\u5ea6\uff1f",
                        "\u8d8a\u91ce\u8dd1\u540e\u600e\u6837\u6062\u590d\uff0c\u4e0b\u4e00\u6b21\u5982\u4f55\u8fdb\u9636\uff1f",
                    )
                    // Each branch copies its three prompts into a list, checking each for null,
                    // the same way the kind 6 constructor does.
                    val list = ArrayList<Any?>(3)
                    while (index < 3) {
                        val prompt = prompts[index]
                        Objects.requireNonNull(prompt)
                        list.add(prompt)
                        index++
                    }
                    // Argument order matters: the five strings land in owner, target, data, extra
                    // and tag in turn, and the prompt list in source.
                    return GuidePlan(
                        "\u8d8a\u91ce\u8dd1\u5927\u5e08",
                        "\u6309\u5730\u5f62\u548c\u4f53\u611f\u8d70\u8dd1\u4ea4\u66ff\uff0c\u722c\u5347\u4e0b\u964d\u6bd4\u5e73\u8def\u914d\u901f\u66f4\u91cd\u8981\u3002",
                        "\u6838\u5bf9\u8def\u7ebf\u722c\u5347\u4e0b\u964d\u3001\u5730\u9762\u60c5\u51b5\u3001\u5929\u6c14\u548c\u8865\u7ed9\u70b9\uff1b\u5148\u9009\u719f\u6089\u7684\u77ed\u8def\u7ebf\uff0c\u51c6\u5907\u9632\u6ed1\u978b\u548c\u996e\u6c34\u3002\u4e0d\u8981\u7167\u642c\u5e73\u8def\u914d\u901f\u76ee\u6807\u3002",
                        "\u9661\u5761\u53ef\u6539\u4e3a\u5feb\u8d70\uff0c\u4e0a\u5761\u5c0f\u6b65\u3001\u4e0b\u5761\u7f29\u77ed\u6b65\u5e45\u5e76\u63a7\u5236\u901f\u5ea6\uff1b\u6309\u80fd\u4ea4\u8c08\u7684\u4f53\u611f\u8c03\u6574\u3002\u8def\u9762\u590d\u6742\u65f6\u4f18\u5148\u843d\u811a\u4e0e\u65b9\u5411\u3002",
                        "\u56de\u770b\u53ef\u9760\u722c\u5347\u4e0b\u964d\u3001\u6d3b\u52a8\u65f6\u95f4\u3001\u8ddd\u79bb\u548c\u5fc3\u7387\u8bb0\u5f55\uff1b\u8bb0\u5f55\u4e0b\u5761\u8d1f\u62c5\u4e0e\u6574\u4f53\u4f53\u611f\uff0c\u5faa\u5e8f\u589e\u52a0\u8ddd\u79bb\u6216\u722c\u5347\u3002",
                        Collections.unmodifiableList(list),
                    )
                }
                "citywalk" -> {
                    val prompts = arrayOf(
                        "\u5e2e\u6211\u6309\u4f53\u529b\u89c4\u5212\u8f7b\u677e\u7684 Citywalk \u8ddd\u79bb\u548c\u505c\u7559\u8282\u594f\u3002",
                        "\u8d70\u8d70\u505c\u505c\u65f6\uff0c\u600e\u6837\u5224\u65ad\u4eca\u5929\u7684\u6d3b\u52a8\u8d1f\u62c5\uff1f",
                        "\u8fd9\u6b21 Citywalk \u540e\uff0c\u4e0b\u4e00\u6b21\u600e\u6837\u5b89\u6392\uff1f",
                    )
                    val list = ArrayList<Any?>(3)
                    while (index < 3) {
                        val prompt = prompts[index]
                        Objects.requireNonNull(prompt)
                        list.add(prompt)
                        index++
                    }
                    return GuidePlan(
                        "\u57ce\u5e02\u6f2b\u6e38",
                        "\u6309\u81ea\u5df1\u7684\u8282\u594f\u63a2\u7d22\uff0c\u533a\u5206\u79fb\u52a8\u7528\u65f6\u4e0e\u603b\u5386\u65f6\u3002",
                        "\u9009\u62e9\u53ef\u901a\u884c\u7684\u8857\u533a\u548c\u505c\u7559\u70b9\uff0c\u6838\u5bf9\u5929\u6c14\u3001\u4ea4\u901a\u4e0e\u8fd4\u7a0b\u65b9\u5f0f\uff1b\u5b89\u6392\u8212\u9002\u7684\u8ddd\u79bb\u548c\u65f6\u957f\uff0c\u7a7f\u597d\u8d70\u7684\u978b\uff0c\u5e26\u6c34\u3002",
                        "\u8fc7\u8857\u548c\u770b\u5730\u70b9\u65f6\u505c\u7a33\uff1b\u4f11\u606f\u3001\u62cd\u7167\u548c\u63a2\u7d22\u90fd\u53ef\u4ee5\u6309\u5174\u8da3\u8c03\u6574\u3002\u79fb\u52a8\u65f6\u95f4\u6765\u81ea\u53ef\u9760\u5b9a\u4f4d\uff0c\u7f3a\u6d4b\u65f6\u4fdd\u6301\u672a\u77e5\u3002",
                        "\u56de\u770b\u5b9e\u9645\u8ddd\u79bb\u4e0e\u65f6\u95f4\uff0c\u8bb0\u4e0b\u559c\u6b22\u7684\u5730\u70b9\u4e0e\u611f\u53d7\uff1b\u4e0b\u6b21\u6309\u4f53\u529b\u9009\u62e9\u8def\u7ebf\u548c\u505c\u7559\u8282\u594f\u3002",
                        Collections.unmodifiableList(list),
                    )
                }
                "hiking" -> {
                    val prompts = arrayOf(
                        "\u6839\u636e\u6211\u7684\u8fd1\u671f\u8fd0\u52a8\u60c5\u51b5\uff0c\u600e\u4e48\u5b89\u6392\u8fd9\u6b21\u5f92\u6b65\uff1f",
                        "\u6709\u722c\u5347\u7684\u8def\u7ebf\u600e\u4e48\u5206\u914d\u4f53\u529b\u548c\u8fd4\u7a0b\u65f6\u95f4\uff1f",
                        "\u5f92\u6b65\u540e\u600e\u6837\u6062\u590d\u5e76\u5b89\u6392\u4e0b\u4e00\u6b21\uff1f",
                    )
                    val list = ArrayList<Any?>(3)
                    while (index < 3) {
                        val prompt = prompts[index]
                        Objects.requireNonNull(prompt)
                        list.add(prompt)
                        index++
                    }
                    return GuidePlan(
                        "\u5f92\u6b65\u5927\u5e08",
                        "\u6309\u65f6\u95f4\u4e0e\u4f53\u529b\u5b89\u6392\u8def\u7a0b\uff0c\u5173\u6ce8\u722c\u5347\u4e0b\u964d\u548c\u8fd4\u7a0b\u4f59\u91cf\u3002",
                        "\u5148\u6838\u5bf9\u8def\u7ebf\u957f\u5ea6\u3001\u722c\u5347\u3001\u5929\u6c14\u548c\u8fd4\u7a0b\u65b9\u5f0f\uff1b\u7a7f\u9002\u5408\u8def\u9762\u7684\u978b\uff0c\u5e26\u6c34\u4e0e\u5fc5\u8981\u8865\u7ed9\u3002\u628a\u9884\u8ba1\u65f6\u957f\u4f5c\u4e3a\u68c0\u67e5\u8fdb\u5ea6\u7684\u53c2\u8003\uff0c\u75b2\u52b3\u65f6\u53ca\u65f6\u6298\u8fd4\u3002",
                        "\u4e0a\u5761\u51cf\u5c0f\u6b65\u5e45\uff0c\u4e0b\u5761\u653e\u6162\u5e76\u89c2\u5bdf\u843d\u811a\u70b9\uff1b\u4ee5\u80fd\u4ea4\u8c08\u7684\u5f3a\u5ea6\u884c\u8d70\u3002\u8865\u6c34\u4f11\u606f\u6309\u81ea\u5df1\u7684\u5b9e\u9645\u9700\u8981\u8c03\u6574\uff0c\u63d0\u9192\u53ea\u662f\u68c0\u67e5\u63d0\u793a\u3002",
                        "\u56de\u770b\u8ddd\u79bb\u3001\u6d3b\u52a8\u65f6\u95f4\u548c\u53ef\u9760\u722c\u5347\u4e0b\u964d\uff0c\u518d\u8bb0\u5f55\u75b2\u52b3\u6216\u75bc\u75db\u611f\u53d7\uff0c\u5b89\u6392\u653e\u677e\u4e0e\u6062\u590d\u3002",
                        Collections.unmodifiableList(list),
                    )
                }
                "mountaineering" -> {
                    val prompts = arrayOf(
                        "\u6211\u8be5\u600e\u6837\u5b89\u6392\u8fd9\u6b21\u767b\u5c71\u7684\u4f53\u529b\u548c\u8fd4\u7a0b\u65f6\u95f4\uff1f",
                        "\u4e0a\u5761\u548c\u4e0b\u5761\u5206\u522b\u6709\u54ea\u4e9b\u52a8\u4f5c\u91cd\u70b9\uff1f",
                        "\u767b\u5c71\u540e\u5982\u4f55\u5b89\u6392\u6062\u590d\uff1f",
                    )
                    val list = ArrayList<Any?>(3)
                    while (index < 3) {
                        val prompt = prompts[index]
                        Objects.requireNonNull(prompt)
                        list.add(prompt)
                        index++
                    }
                    return GuidePlan(
                        "\u5f92\u6b65\u5927\u5e08 \u00b7 \u767b\u5c71",
                        "\u5173\u6ce8\u6d77\u62d4\u53d8\u5316\u3001\u4e0a\u4e0b\u5c71\u4f53\u529b\u4e0e\u8fd4\u7a0b\u65f6\u95f4\u3002",
                        "\u6838\u5bf9\u767b\u5c71\u8def\u7ebf\u3001\u5929\u6c14\u3001\u5f00\u653e\u60c5\u51b5\u53ca\u4e0b\u5c71\u65f6\u95f4\uff1b\u4e3a\u6162\u901f\u8def\u6bb5\u7559\u4f59\u91cf\uff0c\u51c6\u5907\u9632\u6ed1\u978b\u3001\u996e\u6c34\u3001\u4fdd\u6696\u548c\u7167\u660e\uff0c\u5fc5\u8981\u65f6\u9009\u62e9\u66f4\u77ed\u8def\u7ebf\u3002",
                        "\u6309\u5730\u5f62\u653e\u6162\uff0c\u590d\u6742\u8def\u6bb5\u505c\u7a33\u540e\u770b\u8def\u7ebf\uff1b\u4e0d\u8981\u628a\u6587\u4ef6\u6d77\u62d4\u5f53\u5b9e\u65f6\u4f4d\u7f6e\u6216\u901a\u884c\u4fdd\u8bc1\u3002\u75b2\u52b3\u6216\u5929\u6c14\u53d8\u5dee\u65f6\u4f18\u5148\u5b89\u5168\u8fd4\u56de\u3002",
                        "\u6bd4\u8f83\u5b9e\u9645\u722c\u5347\u4e0b\u964d\u4e0e\u65f6\u95f4\uff0c\u8bb0\u5f55\u4e0a\u4e0b\u5c71\u611f\u53d7\uff1b\u51fa\u73b0\u6301\u7eed\u75bc\u75db\u65f6\u6682\u505c\u8bad\u7ec3\u3002",
                        Collections.unmodifiableList(list),
                    )
                }
                else -> return null
            }
        }

        /** Localized plan for [type]; Chinese (or an unknown language) falls back to the base plan. */
        @JvmStatic
        fun forActivity(type: String?, language: String?): GuidePlan? {
            // variant starts at 2, the value the ja branch leaves untouched. en sets 0, fr sets 1,
            // and any other language sets -1, which returns the base plan.
            var variant = 2
            var index = 0
            // The base plan decides support. An unknown or null type gives null here, and the
            // method then returns null without looking at language.
            val base = forActivity(type)
            // All matching below uses the normalized code, so only inputs that
            // LanguageText.normalize maps to en, fr, ja or zh select a variant.
            val lang: String = LanguageText.normalize(language)
            // A zh language skips translation and returns the base plan at the end.
            if (base != null && "zh" != lang) {
                when (type) {
                    "trail_running" -> {
                        when (lang) {
                            "en" -> variant = 0
                            "fr" -> variant = 1
                            "ja" -> {
                            }
                            else -> variant = -1
                        }
                        // Example: trail_running with a language normalized to ja leaves variant
                        // at 2 and returns the ja plan. With any code outside the four, variant
                        // becomes -1 and the base plan is returned.
                        when (variant) {
                            0 -> {
                                val prompts = arrayOf(
                                    "For my first trail run, how should I alternate walking and running?",
                                    "How can I control effort on a route with a lot of climbing?",
                                    "How should I recover after a trail run and progress next time?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Trail Running Master",
                                    "Alternate walking and running according to terrain and how you feel. Ascent and descent matter more than flat-road pace.",
                                    "Check route ascent and descent, ground conditions, weather and supply points. Start with a familiar short route, and prepare grippy shoes and water. Do not copy flat-road pace targets.",
                                    "Walk briskly on steep climbs if needed. Take small steps uphill, shorten your stride downhill and control speed. Adjust to a conversational effort and prioritize footing and direction on difficult ground.",
                                    "Review reliable ascent and descent, active time, distance and heart-rate records. Note the strain from descents and your overall effort, then increase distance or ascent gradually.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            1 -> {
                                val prompts = arrayOf(
                                    "Pour mon premier trail, comment alterner marche et course ?",
                                    "Comment ma\u00eetriser l\u2019effort sur un parcours avec beaucoup de mont\u00e9e ?",
                                    "Comment r\u00e9cup\u00e9rer apr\u00e8s un trail et progresser \u00e0 la prochaine sortie ?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Ma\u00eetre du trail",
                                    "Alternez marche et course selon le terrain et le ressenti. Les d\u00e9nivel\u00e9s comptent davantage que l\u2019allure sur terrain plat.",
                                    "V\u00e9rifiez d\u00e9nivel\u00e9s, \u00e9tat du sol, m\u00e9t\u00e9o et points de ravitaillement. Commencez par un parcours court et connu, avec chaussures adh\u00e9rentes et eau. Ne reprenez pas tels quels les objectifs d\u2019allure sur route.",
                                    "Marchez rapidement dans les mont\u00e9es raides si n\u00e9cessaire. Faites de petits pas en mont\u00e9e, raccourcissez la foul\u00e9e en descente et ma\u00eetrisez la vitesse. Adaptez l\u2019effort pour pouvoir parler ; sur sol difficile, privil\u00e9giez appuis et orientation.",
                                    "Examinez d\u00e9nivel\u00e9s fiables, temps actif, distance et donn\u00e9es cardiaques. Notez la sollicitation des descentes et votre ressenti global, puis augmentez progressivement distance ou d\u00e9nivel\u00e9.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            2 -> {
                                val prompts = arrayOf(
                                    "\u521d\u3081\u3066\u306e\u30c8\u30ec\u30a4\u30eb\u30e9\u30f3\u30cb\u30f3\u30b0\u3067\u306f\u3001\u6b69\u884c\u3068\u30e9\u30f3\u3092\u3069\u3046\u5207\u308a\u66ff\u3048\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                    "\u767b\u308a\u306e\u591a\u3044\u30eb\u30fc\u30c8\u3067\u306f\u3001\u4f53\u611f\u306e\u5f37\u5ea6\u3092\u3069\u3046\u8abf\u6574\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                    "\u30c8\u30ec\u30a4\u30eb\u30e9\u30f3\u30cb\u30f3\u30b0\u5f8c\u306f\u3069\u3046\u56de\u5fa9\u3057\u3001\u6b21\u56de\u306e\u6bb5\u968e\u3092\u9032\u3081\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "\u30c8\u30ec\u30a4\u30eb\u30e9\u30f3\u30cb\u30f3\u30b0\u30de\u30b9\u30bf\u30fc",
                                    "\u5730\u5f62\u3068\u4f53\u611f\u306b\u5408\u308f\u305b\u3066\u6b69\u884c\u3068\u30e9\u30f3\u3092\u5207\u308a\u66ff\u3048\u307e\u3057\u3087\u3046\u3002\u5e73\u5730\u306e\u30da\u30fc\u30b9\u3088\u308a\u4e0a\u6607\u30fb\u4e0b\u964d\u91cf\u3092\u91cd\u8996\u3057\u307e\u3059\u3002",
                                    "\u30eb\u30fc\u30c8\u306e\u4e0a\u6607\u30fb\u4e0b\u964d\u91cf\u3001\u8def\u9762\u3001\u5929\u6c17\u3001\u88dc\u7d66\u5730\u70b9\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u307e\u305a\u6163\u308c\u305f\u77ed\u3044\u30eb\u30fc\u30c8\u3092\u9078\u3073\u3001\u6ed1\u308a\u306b\u304f\u3044\u9774\u3068\u6c34\u3092\u7528\u610f\u3057\u307e\u3057\u3087\u3046\u3002\u5e73\u5730\u306e\u30da\u30fc\u30b9\u76ee\u6a19\u3092\u305d\u306e\u307e\u307e\u4f7f\u308f\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002",
                                    "\u6025\u306a\u767b\u308a\u306f\u901f\u6b69\u306b\u5207\u308a\u66ff\u3048\u3066\u69cb\u3044\u307e\u305b\u3093\u3002\u767b\u308a\u306f\u5c0f\u3055\u306a\u6b69\u5e45\u3067\u3001\u4e0b\u308a\u3082\u6b69\u5e45\u3092\u5c0f\u3055\u304f\u3057\u3066\u901f\u5ea6\u3092\u6291\u3048\u307e\u3057\u3087\u3046\u3002\u4f1a\u8a71\u3067\u304d\u308b\u4f53\u611f\u306b\u5408\u308f\u305b\u3001\u96e3\u3057\u3044\u8def\u9762\u3067\u306f\u8db3\u5143\u3068\u9032\u3080\u65b9\u5411\u3092\u512a\u5148\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                                    "\u4fe1\u983c\u3067\u304d\u308b\u4e0a\u6607\u30fb\u4e0b\u964d\u91cf\u3001\u6d3b\u52d5\u6642\u9593\u3001\u8ddd\u96e2\u3001\u5fc3\u62cd\u6570\u306e\u8a18\u9332\u3092\u632f\u308a\u8fd4\u308a\u307e\u3057\u3087\u3046\u3002\u4e0b\u308a\u306e\u8ca0\u62c5\u3068\u5168\u4f53\u306e\u4f53\u611f\u3092\u8a18\u9332\u3057\u3001\u8ddd\u96e2\u3084\u4e0a\u6607\u91cf\u3092\u6bb5\u968e\u7684\u306b\u5897\u3084\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            else -> return base
                        }
                    }
                    "citywalk" -> {
                        when (lang) {
                            "en" -> variant = 0
                            "fr" -> variant = 1
                            "ja" -> {
                            }
                            else -> variant = -1
                        }
                        when (variant) {
                            0 -> {
                                val prompts = arrayOf(
                                    "Help me plan a comfortable city walk and stops to suit my fitness.",
                                    "How can I assess today\u2019s activity load when walking with frequent stops?",
                                    "How should I plan the next outing after this city walk?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "City walking",
                                    "Explore at your own pace and distinguish moving time from total elapsed time.",
                                    "Choose accessible streets and stopping points, and check weather, transport and the return journey. Plan a comfortable distance and duration, wear walking shoes and carry water.",
                                    "Stop before checking places and take care at crossings. Adjust rests, photos and exploration to your interests. Moving time comes from reliable positioning and remains unknown when data is missing.",
                                    "Review actual distance and time, and note places you enjoyed and how you felt. Choose the next route and stopping rhythm according to your fitness.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            1 -> {
                                val prompts = arrayOf(
                                    "Aidez-moi \u00e0 pr\u00e9voir une promenade urbaine facile et des arr\u00eats adapt\u00e9s \u00e0 mes capacit\u00e9s.",
                                    "Comment \u00e9valuer la charge d\u2019activit\u00e9 d\u2019une journ\u00e9e o\u00f9 je marche avec de nombreux arr\u00eats ?",
                                    "Comment pr\u00e9parer la prochaine sortie apr\u00e8s cette promenade urbaine ?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Promenade urbaine",
                                    "Explorez \u00e0 votre rythme et distinguez temps en mouvement et dur\u00e9e totale.",
                                    "Choisissez des quartiers accessibles et des points d\u2019arr\u00eat, puis v\u00e9rifiez m\u00e9t\u00e9o, transports et retour. Pr\u00e9voyez une distance et une dur\u00e9e confortables, des chaussures de marche et de l\u2019eau.",
                                    "Faites attention aux travers\u00e9es et arr\u00eatez-vous avant de consulter un lieu. Adaptez repos, photos et exploration \u00e0 vos envies. Le temps en mouvement provient d\u2019une localisation fiable ; il reste inconnu en cas de donn\u00e9es manquantes.",
                                    "Examinez distance et dur\u00e9e r\u00e9elles, puis notez les lieux appr\u00e9ci\u00e9s et votre ressenti. Choisissez le prochain parcours et le rythme des arr\u00eats selon vos capacit\u00e9s.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            2 -> {
                                val prompts = arrayOf(
                                    "\u4f53\u529b\u306b\u5408\u3046\u7121\u7406\u306e\u306a\u3044\u8857\u6b69\u304d\u306e\u8ddd\u96e2\u3068\u3001\u7acb\u3061\u5bc4\u308b\u30ea\u30ba\u30e0\u3092\u8a08\u753b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                                    "\u6b69\u3044\u305f\u308a\u6b62\u307e\u3063\u305f\u308a\u3057\u305f\u65e5\u306e\u6d3b\u52d5\u8ca0\u8377\u306f\u3001\u3069\u3046\u5224\u65ad\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                    "\u4eca\u56de\u306e\u8857\u6b69\u304d\u3092\u8e0f\u307e\u3048\u3001\u6b21\u56de\u306f\u3069\u3046\u8a08\u753b\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "\u8857\u6b69\u304d",
                                    "\u81ea\u5206\u306e\u30ea\u30ba\u30e0\u3067\u63a2\u7d22\u3057\u3001\u79fb\u52d5\u6642\u9593\u3068\u5168\u4f53\u306e\u7d4c\u904e\u6642\u9593\u3092\u5206\u3051\u3066\u78ba\u8a8d\u3057\u307e\u3057\u3087\u3046\u3002",
                                    "\u901a\u884c\u3067\u304d\u308b\u8857\u533a\u3068\u7acb\u3061\u5bc4\u308a\u5834\u6240\u3092\u9078\u3073\u3001\u5929\u6c17\u3001\u4ea4\u901a\u3001\u5e30\u308b\u65b9\u6cd5\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u7121\u7406\u306e\u306a\u3044\u8ddd\u96e2\u3068\u6642\u9593\u3092\u8a08\u753b\u3057\u3001\u6b69\u304d\u3084\u3059\u3044\u9774\u3092\u5c65\u3044\u3066\u6c34\u3092\u6301\u53c2\u3057\u307e\u3057\u3087\u3046\u3002",
                                    "\u6a2a\u65ad\u6642\u306f\u5b89\u5168\u3092\u78ba\u8a8d\u3057\u3001\u5834\u6240\u306e\u78ba\u8a8d\u306f\u6b62\u307e\u3063\u3066\u304b\u3089\u884c\u3044\u307e\u3057\u3087\u3046\u3002\u4f11\u61a9\u3001\u5199\u771f\u3001\u63a2\u7d22\u306f\u8208\u5473\u306b\u5408\u308f\u305b\u3066\u8abf\u6574\u3067\u304d\u307e\u3059\u3002\u79fb\u52d5\u6642\u9593\u306f\u4fe1\u983c\u3067\u304d\u308b\u4f4d\u7f6e\u60c5\u5831\u306b\u57fa\u3065\u304d\u3001\u6b20\u6e2c\u6642\u306f\u4e0d\u660e\u306e\u307e\u307e\u3067\u3059\u3002",
                                    "\u5b9f\u969b\u306e\u8ddd\u96e2\u3068\u6642\u9593\u3092\u632f\u308a\u8fd4\u308a\u3001\u6c17\u306b\u5165\u3063\u305f\u5834\u6240\u3068\u4f53\u611f\u3092\u8a18\u9332\u3057\u307e\u3057\u3087\u3046\u3002\u6b21\u56de\u306f\u4f53\u529b\u306b\u5408\u308f\u305b\u3066\u30eb\u30fc\u30c8\u3068\u7acb\u3061\u5bc4\u308b\u30ea\u30ba\u30e0\u3092\u9078\u3093\u3067\u304f\u3060\u3055\u3044\u3002",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            else -> return base
                        }
                    }
                    "hiking" -> {
                        when (lang) {
                            "en" -> variant = 0
                            "fr" -> variant = 1
                            "ja" -> {
                            }
                            else -> variant = -1
                        }
                        when (variant) {
                            0 -> {
                                val prompts = arrayOf(
                                    "How should I plan this hike based on my recent activity?",
                                    "How can I manage my effort and return time on a route with climbs?",
                                    "How should I recover after hiking and plan the next outing?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Hiking Master",
                                    "Plan the outing around time and your fitness, with attention to ascent, descent and a margin for the return.",
                                    "Check route length, ascent, weather and the return journey first. Wear shoes suited to the terrain, and carry water and essential supplies. Use the expected duration as a progress reference and turn back promptly if tired.",
                                    "Take shorter steps uphill, slow down on descents and watch your footing. Walk at an effort that lets you talk. Adjust drinking and rests to your actual needs; reminders are only prompts to check.",
                                    "Review distance, active time and reliable ascent and descent. Note fatigue or pain, then plan relaxation and recovery.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            1 -> {
                                val prompts = arrayOf(
                                    "Comment pr\u00e9parer cette randonn\u00e9e selon mon activit\u00e9 r\u00e9cente ?",
                                    "Comment r\u00e9partir mon effort et le temps de retour sur un parcours avec des mont\u00e9es ?",
                                    "Comment r\u00e9cup\u00e9rer apr\u00e8s une randonn\u00e9e et pr\u00e9parer la suivante ?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Ma\u00eetre de la randonn\u00e9e",
                                    "Pr\u00e9voyez le parcours selon le temps et vos capacit\u00e9s, en tenant compte des d\u00e9nivel\u00e9s et d\u2019une marge pour le retour.",
                                    "V\u00e9rifiez d\u2019abord longueur, d\u00e9nivel\u00e9 positif, m\u00e9t\u00e9o et moyen de retour. Portez des chaussures adapt\u00e9es au terrain, et emportez eau et provisions essentielles. Utilisez la dur\u00e9e pr\u00e9vue comme rep\u00e8re de progression et faites demi-tour sans tarder en cas de fatigue.",
                                    "Raccourcissez le pas en mont\u00e9e, ralentissez en descente et surveillez vos appuis. Marchez \u00e0 une intensit\u00e9 permettant de parler. Adaptez hydratation et pauses \u00e0 vos besoins r\u00e9els ; les rappels invitent seulement \u00e0 faire le point.",
                                    "Examinez distance, temps actif et d\u00e9nivel\u00e9s fiables. Notez fatigue ou douleur, puis pr\u00e9voyez d\u00e9tente et r\u00e9cup\u00e9ration.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            2 -> {
                                val prompts = arrayOf(
                                    "\u6700\u8fd1\u306e\u904b\u52d5\u72b6\u6cc1\u304b\u3089\u3001\u4eca\u56de\u306e\u30cf\u30a4\u30ad\u30f3\u30b0\u3092\u3069\u3046\u8a08\u753b\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                    "\u767b\u308a\u306e\u3042\u308b\u30eb\u30fc\u30c8\u3067\u306f\u3001\u4f53\u529b\u3068\u5e30\u8def\u306e\u6642\u9593\u3092\u3069\u3046\u914d\u5206\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                    "\u30cf\u30a4\u30ad\u30f3\u30b0\u5f8c\u306f\u3069\u3046\u56de\u5fa9\u3057\u3001\u6b21\u306e\u4e88\u5b9a\u3092\u7acb\u3066\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "\u30cf\u30a4\u30ad\u30f3\u30b0\u30de\u30b9\u30bf\u30fc",
                                    "\u6642\u9593\u3068\u4f53\u529b\u306b\u5408\u308f\u305b\u3066\u884c\u7a0b\u3092\u7d44\u307f\u3001\u4e0a\u6607\u30fb\u4e0b\u964d\u91cf\u3068\u5e30\u8def\u306e\u4f59\u88d5\u3092\u78ba\u8a8d\u3057\u307e\u3057\u3087\u3046\u3002",
                                    "\u307e\u305a\u30eb\u30fc\u30c8\u306e\u9577\u3055\u3001\u4e0a\u6607\u91cf\u3001\u5929\u6c17\u3001\u5e30\u308b\u65b9\u6cd5\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u5730\u5f62\u306b\u5408\u3046\u9774\u3092\u5c65\u304d\u3001\u6c34\u3068\u5fc5\u8981\u306a\u88dc\u7d66\u3092\u7528\u610f\u3057\u307e\u3057\u3087\u3046\u3002\u4e88\u5b9a\u6642\u9593\u306f\u9032\u307f\u5177\u5408\u3092\u78ba\u8a8d\u3059\u308b\u76ee\u5b89\u3068\u3057\u3001\u75b2\u308c\u305f\u3089\u65e9\u3081\u306b\u5f15\u304d\u8fd4\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                                    "\u767b\u308a\u306f\u6b69\u5e45\u3092\u5c0f\u3055\u304f\u3057\u3001\u4e0b\u308a\u306f\u901f\u5ea6\u3092\u843d\u3068\u3057\u3066\u8db3\u5143\u3092\u78ba\u8a8d\u3057\u307e\u3057\u3087\u3046\u3002\u4f1a\u8a71\u3067\u304d\u308b\u5f37\u5ea6\u3067\u6b69\u3044\u3066\u304f\u3060\u3055\u3044\u3002\u88dc\u6c34\u3068\u4f11\u61a9\u306f\u5b9f\u969b\u306e\u5fc5\u8981\u306b\u5fdc\u3058\u3066\u8abf\u6574\u3057\u3001\u30ea\u30de\u30a4\u30f3\u30c9\u306f\u78ba\u8a8d\u306e\u5408\u56f3\u3068\u3057\u3066\u4f7f\u3044\u307e\u3057\u3087\u3046\u3002",
                                    "\u8ddd\u96e2\u3001\u6d3b\u52d5\u6642\u9593\u3001\u4fe1\u983c\u3067\u304d\u308b\u4e0a\u6607\u30fb\u4e0b\u964d\u91cf\u3092\u632f\u308a\u8fd4\u308a\u3001\u75b2\u308c\u3084\u75db\u307f\u3092\u8a18\u9332\u3057\u3066\u3001\u4f53\u3092\u7de9\u3081\u308b\u6642\u9593\u3068\u56de\u5fa9\u3092\u8a08\u753b\u3057\u307e\u3057\u3087\u3046\u3002",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            else -> return base
                        }
                    }
                    "mountaineering" -> {
                        when (lang) {
                            "en" -> variant = 0
                            "fr" -> variant = 1
                            "ja" -> {
                            }
                            else -> variant = -1
                        }
                        when (variant) {
                            0 -> {
                                val prompts = arrayOf(
                                    "How should I manage my effort and return time for this mountain hike?",
                                    "What movement techniques matter on ascents and descents?",
                                    "How should I plan recovery after a mountain hike?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Hiking Master \u00b7 Mountain hiking",
                                    "Consider altitude changes, effort on the ascent and descent, and time for the return.",
                                    "Check the mountain route, weather, access and descent time. Allow extra time for slow sections. Prepare shoes with grip, water, warm layers and lighting, and choose a shorter route if necessary.",
                                    "Slow down to suit the terrain and stop before checking the route on difficult sections. Altitude in a file is not a live position or a guarantee of access. Prioritize a safe return if fatigue or weather worsens.",
                                    "Compare actual ascent, descent and time, and record how climbing and descending felt. Pause training if pain persists.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            1 -> {
                                val prompts = arrayOf(
                                    "Comment r\u00e9partir mon effort et le temps de retour pour cette sortie en montagne ?",
                                    "Quels gestes sont importants en mont\u00e9e et en descente ?",
                                    "Comment organiser la r\u00e9cup\u00e9ration apr\u00e8s une sortie en montagne ?",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "Ma\u00eetre de la randonn\u00e9e \u00b7 Montagne",
                                    "Tenez compte des variations d\u2019altitude, de l\u2019effort \u00e0 la mont\u00e9e et \u00e0 la descente, ainsi que du temps de retour.",
                                    "V\u00e9rifiez l\u2019itin\u00e9raire de montagne, la m\u00e9t\u00e9o, l\u2019acc\u00e8s et l\u2019heure de descente. Gardez une marge pour les passages lents. Pr\u00e9voyez chaussures adh\u00e9rentes, eau, v\u00eatements chauds et \u00e9clairage ; choisissez un parcours plus court si n\u00e9cessaire.",
                                    "Ralentissez selon le terrain et arr\u00eatez-vous avant de consulter l\u2019itin\u00e9raire dans les passages difficiles. L\u2019altitude d\u2019un fichier n\u2019est ni une position en direct ni une garantie de passage. Privil\u00e9giez un retour s\u00fbr si fatigue ou m\u00e9t\u00e9o se d\u00e9gradent.",
                                    "Comparez d\u00e9nivel\u00e9s et dur\u00e9e r\u00e9els, puis notez votre ressenti en mont\u00e9e et en descente. Suspendez l\u2019entra\u00eenement si une douleur persiste.",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            2 -> {
                                val prompts = arrayOf(
                                    "\u4eca\u56de\u306e\u767b\u5c71\u3067\u306f\u4f53\u529b\u3068\u5e30\u8def\u306e\u6642\u9593\u3092\u3069\u3046\u914d\u5206\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                    "\u767b\u308a\u3068\u4e0b\u308a\u3067\u306f\u3001\u305d\u308c\u305e\u308c\u3069\u3093\u306a\u52d5\u304d\u304c\u5927\u5207\u3067\u3059\u304b\uff1f",
                                    "\u767b\u5c71\u5f8c\u306e\u56de\u5fa9\u306f\u3069\u3046\u8a08\u753b\u3059\u308c\u3070\u3088\u3044\u3067\u3059\u304b\uff1f",
                                )
                                val list = ArrayList<Any?>(3)
                                while (index < 3) {
                                    val prompt = prompts[index]
                                    Objects.requireNonNull(prompt)
                                    list.add(prompt)
                                    index++
                                }
                                return GuidePlan(
                                    "\u30cf\u30a4\u30ad\u30f3\u30b0\u30de\u30b9\u30bf\u30fc \u00b7 \u767b\u5c71",
                                    "\u6a19\u9ad8\u306e\u5909\u5316\u3001\u767b\u308a\u3068\u4e0b\u308a\u306e\u4f53\u529b\u914d\u5206\u3001\u5e30\u8def\u306e\u6642\u9593\u3092\u78ba\u8a8d\u3057\u307e\u3057\u3087\u3046\u3002",
                                    "\u767b\u5c71\u30eb\u30fc\u30c8\u3001\u5929\u6c17\u3001\u901a\u884c\u60c5\u5831\u3001\u4e0b\u5c71\u6642\u523b\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u3086\u3063\u304f\u308a\u9032\u3080\u533a\u9593\u306b\u306f\u4f59\u88d5\u3092\u6301\u305f\u305b\u3001\u6ed1\u308a\u306b\u304f\u3044\u9774\u3001\u6c34\u3001\u9632\u5bd2\u7740\u3001\u7167\u660e\u3092\u7528\u610f\u3057\u3001\u5fc5\u8981\u306a\u3089\u77ed\u3044\u30eb\u30fc\u30c8\u3092\u9078\u3073\u307e\u3057\u3087\u3046\u3002",
                                    "\u5730\u5f62\u306b\u5408\u308f\u305b\u3066\u901f\u5ea6\u3092\u843d\u3068\u3057\u3001\u96e3\u3057\u3044\u533a\u9593\u3067\u306f\u6b62\u307e\u3063\u3066\u30eb\u30fc\u30c8\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u30d5\u30a1\u30a4\u30eb\u5185\u306e\u6a19\u9ad8\u3092\u30ea\u30a2\u30eb\u30bf\u30a4\u30e0\u306e\u4f4d\u7f6e\u3084\u901a\u884c\u306e\u4fdd\u8a3c\u3068\u3057\u3066\u6271\u308f\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002\u75b2\u308c\u3084\u5929\u5019\u306e\u60aa\u5316\u6642\u306f\u5b89\u5168\u306a\u5e30\u9084\u3092\u512a\u5148\u3057\u307e\u3057\u3087\u3046\u3002",
                                    "\u5b9f\u969b\u306e\u4e0a\u6607\u30fb\u4e0b\u964d\u91cf\u3068\u6642\u9593\u3092\u6bd4\u3079\u3001\u767b\u308a\u3068\u4e0b\u308a\u306e\u4f53\u611f\u3092\u8a18\u9332\u3057\u307e\u3057\u3087\u3046\u3002\u75db\u307f\u304c\u7d9a\u304f\u5834\u5408\u306f\u30c8\u30ec\u30fc\u30cb\u30f3\u30b0\u3092\u4f11\u6b62\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                                    Collections.unmodifiableList(list),
                                )
                            }
                            else -> return base
                        }
                    }
                    else -> return base
                }
            }
            // Reached for zh, or when the type has no plan and base is null.
            return base
        }

        /** Background, secondary and progress layers built from two square drawables of the given size. */
        @JvmStatic
        fun starLayers(manager: M0_2, context: Context, sizeRes: Int): LayerDrawable {
            // This pixel size drives both the size check and any bitmap that is redrawn.
            val size = context.resources.getDimensionPixelSize(sizeRes)
            // Both drawables come from manager.c with fixed ids. The first feeds the background
            // and progress layers, and the second feeds the secondary layer.
            val star = manager.c(context, 2131165287)
            val secondary = manager.c(context, 2131165288)
            val background: BitmapDrawable
            val progress: BitmapDrawable
            // A BitmapDrawable that is already exactly size by size is used as is. Anything else,
            // such as a vector or a 64 px bitmap when size is 48, is drawn into a fresh 48 by 48
            // ARGB_8888 bitmap.
            if (star is BitmapDrawable && star.intrinsicWidth == size && star.intrinsicHeight == size) {
                background = star
                // progress wraps the same bitmap in a drawable of its own, so the tile mode set on
                // it below does not change the background layer.
                progress = BitmapDrawable(star.bitmap)
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                star.setBounds(0, 0, size, size)
                star.draw(canvas)
                background = BitmapDrawable(bitmap)
                // Both wrappers share the rendered bitmap but remain separate drawables.
                progress = BitmapDrawable(bitmap)
            }
            // Repeating along x lets the progress layer show several copies side by side across
            // wider bounds.
            progress.setTileModeX(Shader.TileMode.REPEAT)
            val secondaryLayer: BitmapDrawable
            // The secondary drawable follows the same size rule as the first, but is not tiled.
            if (secondary is BitmapDrawable && secondary.intrinsicWidth == size && secondary.intrinsicHeight == size) {
                secondaryLayer = secondary
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                secondary.setBounds(0, 0, size, size)
                secondary.draw(canvas)
                secondaryLayer = BitmapDrawable(bitmap)
            }
            // The layers are ordered background, secondary, progress. The ids set below are the
            // ones a ProgressBar-based widget looks up in a LayerDrawable.
            val layers = LayerDrawable(arrayOf<Drawable>(background, secondaryLayer, progress))
            layers.setId(0, android.R.id.background)
            layers.setId(1, android.R.id.secondaryProgress)
            layers.setId(2, android.R.id.progress)
            return layers
        }

        @JvmStatic
        fun isSupported(type: String?): Boolean {
            // True for exactly the four types that forActivity(type) knows; it builds and discards
            // a plan to find out.
            return forActivity(type) != null
        }

        /**
         * Picks between the current best fix and a candidate: a usable candidate wins over an unusable current;
         * fixes within 5 s differing by 5 m or more in accuracy are ranked by accuracy, otherwise the newer one wins.
         */
        @JvmStatic
        fun betterFix(current: GeoFix?, candidate: GeoFix, nowNanos: Long): GeoFix? {
            // An unusable candidate never replaces anything, even when current is null, so the
            // result can stay null.
            if (!isUsableFix(candidate.latitude, candidate.longitude, candidate.accuracy, candidate.timeMs, nowNanos)) {
                return current
            }
            // A current fix that has gone stale or was never usable is replaced by any usable
            // candidate, through the return at the end.
            if (current != null && isUsableFix(current.latitude, current.longitude, current.accuracy, current.timeMs, nowNanos)) {
                val ageDelta = candidate.timeMs - current.timeMs
                val abs = Math.abs(ageDelta)
                val candidateAccuracy = candidate.accuracy
                val currentAccuracy = current.accuracy
                // Example: current at 20 m and a candidate 2 s newer at 10 m. The gap is within 5
                // s and the accuracies differ by 10 m, so the more accurate candidate wins. Times
                // are compared in nanoseconds.
                if (abs <= 5000000000L && Math.abs(candidateAccuracy - currentAccuracy) >= 5.0f) {
                    return if (candidateAccuracy < currentAccuracy) candidate else current
                }
                // Example: a candidate 8 s newer at 25 m against current at 10 m. The gap is
                // outside the 5 s window, so the newer candidate wins despite its worse accuracy.
                if (ageDelta != 0L) {
                    return if (ageDelta > 0L) candidate else current
                }
                // Same timestamp: the smaller accuracy radius wins, and a tie keeps current.
                return if (candidateAccuracy < currentAccuracy) candidate else current
            }
            // Reached when current is null or no longer usable.
            return candidate
        }

        /** A fix is usable with valid coordinates, an accuracy in (0, 30] m and an age of at most 30 s. */
        @JvmStatic
        fun isUsableFix(latitude: Double, longitude: Double, accuracy: Float, timeNanos: Long, nowNanos: Long): Boolean {
            // Age counts back from nowNanos, so a fix stamped after now has a negative age and
            // fails.
            val age = nowNanos - timeNanos
            // NaN or infinite values fail isFinite, so a fix with no accuracy is rejected.
            // Example: a fix 12 s old at 8 m passes, while one at 31 m, or one 31 s old, fails.
            return latitude.isFinite() && longitude.isFinite() && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0 &&
                accuracy.isFinite() && accuracy > 0.0f && accuracy <= 30.0f && timeNanos > 0L && age >= 0L && age <= 30000000000L
        }
    }
}
