/*
 * Builds a shareable poster of one workout from the launching intent's extras, lets the user place
 * photos, text and device labels on it, and exports it as a PNG to share, save or publish, or
 * copies a text summary. `onCreate` first checks that the session owns the run's namespace, starts
 * the status loading in `SessionViewModel2`, settles the template and binds every view. Photos go
 * through `loadPhotos` and `setBackgroundImage` into `applyPhotoBackground`, which installs a
 * cropped copy of the first photo as the poster background. Share, save and copy requests pass
 * through `performActionWhenReady` and `runWhenSessionReady`, which wait for a laid-out poster
 * before `renderPosterBitmap` draws it. The flags `busy`, `publishing`, `sessionInvalid` and
 * `documentPickerPending` are shared by all these paths and gate the buttons.
 */
package com.example.relay_apk.ui

import app.session.SessionManager as SessionStore
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.relay_apk.R
import com.example.relay_apk.analytics.Analytics
import com.example.relay_apk.ui.widget.RouteMapView
import com.example.relay_apk.ui.widget.SharePosterCanvas
import com.example.relay_apk.ui.widget.SharePosterPreview
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.ZoneId
import java.util.ArrayList
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.SeekBarListener
import app.plan.PosterEditorStore
import app.relay.dispatch.TaggedTask
import app.session.Account
import app.achievements.AppSupport
import androidx.activity.result.ActivityResultCallback
import app.session.CoachApiClient
import app.ui.dialog.DialogBuilder

/**
 * One screen whose state lives in the fields below and in two ViewModels, `SessionViewModel2` and
 * `RunRequest`, obtained through `ViewModelProvider` so they outlive configuration changes.
 */
open class ShareCardActivity : androidx.appcompat.app.l_2() {

    /**
     * Pure helpers that read no activity state, shared by the crop, readiness and copy-text code.
     */
    companion object {
        const val DEFAULT_INDEX = 0
        const val INITIAL_STATE = 0

        /** The export size of a poster side: the view size, scaled down so the longer side stays within 4096 px. */
        @JvmStatic
        fun scaledDimension(value: Int, width: Int, height: Int): Int {
            // Example: for a 1080 x 5000 px view the longer side is 5000, so the width becomes
            // round(1080 * 4096 / 5000) = 885 and the height becomes 4096. Both
            // `applyPhotoBackground` and `isPosterReady` call this with the same arguments, so
            // their sizes agree.
            val longer = Math.max(width, height)
            // Views within the limit keep their size. `max(1, …)` keeps a zero or negative size
            // away from `Bitmap.createBitmap`, which rejects non-positive dimensions.
            if (longer <= 4096) return Math.max(1, value)
            return Math.max(1, Math.round(value * 4096f / longer))
        }

        @JvmStatic
        fun trimToNull(value: String?): String? {
            val t = value?.trim()
            if (t.isNullOrEmpty() || t.startsWith("—") || "-" == t || "null".equals(t, ignoreCase = true)) return null
            return t
        }

        @JvmStatic
        fun nonEmptyOrDash(value: String?): String {
            if (value == null) return "—"
            val t = value.trim()
            return if (t.isEmpty() || t == "null" || t == "0" || t == "-") "—" else t
        }

    }

    /**
     * The poster layout. It is cast to `SharePosterCanvas` for gestures, canvas size and export
     * size. Its measured width and height drive the background crop, the readiness check and the
     * export scale.
     */
    lateinit var posterView: View
    /**
     * Picks a background image. It is registered in `onCreate`, and each result is handed to
     * `UriResultCallback` with mode 1.
     */
    lateinit var shareLauncher: ActivityResultLauncher<String>
    /**
     * Creates a PNG document; used for saving before Android 10. It is registered under the fixed
     * key "share_document_result" so a result arriving after recreation still reaches
     * `UriResultCallback` with mode 0.
     */
    lateinit var documentPicker: ActivityResultLauncher<String>
    var session: SessionStore? = null
    /**
     * The account read from the session in `onCreate`; null for a guest. Its user id and token
     * hash are written to saved state and compared when the screen is recreated.
     */
    var credentials: Account? = null
    /**
     * Comes from the "share_owner_namespace" extra. It must pass `isOwnerNamespace`, or the screen
     * finishes. The value "guest:local" selects the guest path in `isSessionValid`.
     */
    @JvmField var ownerNamespace: String? = null
    /**
     * A value above zero marks a run synced to the server; only then can the publish controls
     * enable.
     */
    var serverRunId: Long = 0L
    /**
     * A non-empty value means a public link exists. `updatePublishState` then enables revoke and
     * disables create.
     */
    @JvmField var shareLink: String? = null
    /**
     * True while the public state is being updated. While set, `isReadyToShare`, `isPosterReady`
     * and `setControlsEnabled` all refuse share actions.
     */
    @JvmField var publishing = false
    /**
     * Switches the create button's label, and while set the button also requires a ready poster
     * that is not busy.
     */
    @JvmField var publishMode = false
    @JvmField var progressDialog: androidx.appcompat.app.i? = null
    /**
     * Once true, the automatic share button stays hidden. It is saved in instance state and
     * mirrored into `shareViewModel.ready`, so both the activity and its ViewModel remember it
     * across recreation.
     */
    @JvmField var automaticActionConsumed = false
    @JvmField var shareViewModel: SessionViewModel2? = null
    @JvmField var posterViewModel: RunRequest? = null
    @JvmField var actionBar: ShareRouteButton? = null
    @JvmField var statusView: TextView? = null
    @JvmField var cachedPower: Int? = null
    /**
     * Set by `runWhenSessionReady` while a queued action waits or runs. New actions,
     * pending-document writes and most controls are blocked until it is cleared.
     */
    @JvmField var busy = false
    /**
     * The layout wait currently queued on `posterView`; `onDestroy` removes it from the view's
     * queue so it cannot run on a destroyed screen.
     */
    var layoutRunnable: PendingAction? = null
    /**
     * A document URI the user created through the picker whose PNG has not yet been written. It
     * survives recreation through saved state and is deleted by `discardPendingDocument` when the
     * screen ends for good.
     */
    var pendingDocument: Uri? = null
    /**
     * True from the picker launch until its result is handled. While set, `dismissAndFinish` does
     * not finish, and the rebind button and device toggles stay disabled. Saved in instance state.
     */
    var documentPickerPending = false
    /**
     * Sticky: once `dismissAndFinish` sets it, `isSessionValid` is false for the rest of this
     * screen's life. It is saved, so a recreated screen closes at once in `onCreate`.
     */
    var sessionInvalid = false
    /**
     * Initialised from whether `onCreate` found any photo URI, and set true again by
     * `clearBackground`. `isPosterReady`, `updateShareButton` and `flushPendingDocument` all
     * require it to be true.
     */
    @JvmField var noPhotos = false
    /**
     * True only after `applyPhotoBackground` has installed a cropped drawable for the current view
     * size. `isPosterReady` checks it whenever photos are present.
     */
    var backgroundApplied = false
    /**
     * Built only after the template has been settled and written back to the intent. It holds the
     * text offsets and sizes, photo positions, the photo list and the hidden devices.
     */
    lateinit var shareModel: PosterEditorStore
    /**
     * The full-size first photo, decoded with a limit of 10000. It is the source of every
     * background crop and of the overlay image, and is recycled whenever it is replaced or
     * cleared.
     */
    @JvmField var backgroundBitmap: Bitmap? = null
    /**
     * The URI string of `backgroundBitmap`. It lets `setBackgroundImage` reuse the decoded bitmap
     * when the same photo is applied again.
     */
    var backgroundUri: String? = null
    /**
     * Ordered content URIs, at most six when taken from the JSON extra. Index 0 is always the
     * background photo. `saveShareModelUris` mirrors this list into the store and the intent.
     */
    @JvmField val photoUris = ArrayList<String>()
    /**
     * Thumbnails decoded with a limit of 768, owned by the photo strip; only `clearPhotoStrip`
     * recycles them.
     */
    val photoBitmaps = ArrayList<Bitmap>()
    /**
     * One view per entry of `photoBitmaps`, at the same index; `layoutPhotoCanvas` sizes and
     * places them.
     */
    @JvmField val photoViews = ArrayList<ShareCardPreviewView>()
    /**
     * Set once `layoutPhotoCanvases` has run with a non-zero strip size; reset by
     * `clearPhotoStrip`. `isPosterReady` needs it before a multi-photo export.
     */
    @JvmField var photoLayoutReady = false
    /**
     * The photo whose tab is highlighted. `loadPhotos` clamps it to the new photo count.
     */
    @JvmField var selectedPhotoIndex = 0
    /**
     * Assigned in `bindDeviceToggles` from the "devices" extra and the stored hidden-device JSON.
     * Its `b` list supplies the toggles and its `Q()` result supplies the visible label.
     */
    lateinit var deviceSources: androidx.appcompat.app.u_2
    /**
     * The gesture state shared by the canvas and `gestureValue`. While `pendingApply` is set, its
     * values replace stored ones and `isPosterReady` reports false.
     */
    @JvmField val posterTransform = ShareCardZoomController(this)

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any `findViewById` below.
        setContentView(R.layout.activity_share_card)
        // Restores the picked document so a file created before recreation can still be written or
        // deleted.
        if (savedInstanceState?.getString("share_pending_document") != null) {
            pendingDocument = Uri.parse(savedInstanceState.getString("share_pending_document"))
        }
        documentPickerPending = savedInstanceState?.getBoolean("share_document_picker_pending") == true
        sessionInvalid = savedInstanceState?.getBoolean("share_document_session_invalid") == true
        // Registered through the registry with a fixed key and this lifecycle owner. Such
        // registration has to happen before the activity is started, which is why it sits at the
        // top of `onCreate`.
        documentPicker = activityResultRegistry.register(
            "share_document_result",
            this,
            ActivityResultContracts.CreateDocument("image/png"),
            ActivityResultCallback<Uri?> { UriResultCallback(this, 0).onResult(it) }
        )
        // The session is created first because `Account.from` and `isOwnerNamespace` both read it.
        session = SessionStore(this)
        ownerNamespace = intent.getStringExtra("share_owner_namespace")
        credentials = Account.from(session!!)
        // A screen already marked invalid, or one whose namespace this session does not own,
        // closes before anything is shown.
        if (sessionInvalid || !isOwnerNamespace(ownerNamespace)) {
            dismissAndFinish()
            return
        }
        if (savedInstanceState != null) {
            // On recreation the namespace, user id and token hash must all match the saved ones,
            // so a screen restored after an account switch closes. Example: a guest saved -1 and
            // "guest", and a guest restored without credentials produces -1 and "guest" again, so
            // it passes.
            if (ownerNamespace != savedInstanceState.getString("share_owner_namespace_state")) {
                dismissAndFinish()
                return
            }
            val owner = savedInstanceState.getLong("share_owner", -1L)
            if (owner != (credentials?.userId ?: -1L) ||
                ownerHash() != savedInstanceState.getString("share_token_stamp", "")
            ) {
                dismissAndFinish()
                return
            }
        }
        // Restored from saved state so an automatic action that already ran does not run again
        // after rotation.
        automaticActionConsumed = savedInstanceState?.getBoolean("automatic_action_consumed") == true
        val statusModel = ViewModelProvider(this).get(SessionViewModel2::class.java)
        shareViewModel = statusModel
        val runId = intent.getLongExtra("server_run_id", 0L)
        // Either source marking the action consumed keeps it consumed.
        statusModel.ready = automaticActionConsumed or statusModel.ready
        // Starts loading the share status only once per ViewModel (accountId is set on the first start).
        if (statusModel.accountId == null) {
            statusModel.accountId = ownerNamespace
            statusModel.runId = runId
            // The account comes from the ViewModel's own store and is kept only if it owns the
            // same namespace as this screen.
            val modelSession = statusModel.accountStore
            statusModel.account = Account.from(modelSession)?.takeIf { it.ownsNamespace(ownerNamespace) }
            val owner = statusModel.account
            if (!statusModel.isSessionReady() || owner == null) {
                // Offline or guest: the three answers count as arrived, so the session begins empty.
                statusModel.refreshing = true
                statusModel.paused = true
                statusModel.pending = true
                statusModel.beginSession()
            } else {
                // Three requests go out together, tagged 0, 1 and 2 through their `DialogBuilder`
                // argument. A run id of zero or less skips the third request and sets `pending`
                // directly, the same flag the offline path sets for that answer.
                statusModel.handler.postDelayed(statusModel.retryRunnable, 6000L)
                val api = CoachApiClient.getInstance(modelSession)
                api.getWithOwner("/me/growth", owner.userId, owner.token, DialogBuilder(statusModel, 0, 5))
                api.getWithOwner("/me/invite", owner.userId, owner.token, DialogBuilder(statusModel, 1, 5))
                if (runId > 0L) {
                    api.getWithOwner("/runs/$runId/share", owner.userId, owner.token, DialogBuilder(statusModel, 2, 5))
                } else {
                    statusModel.pending = true
                }
            }
        }
        // Whichever path ran above, a model that reports no ready session closes the screen.
        if (!shareViewModel!!.isSessionReady()) {
            dismissAndFinish()
            return
        }
        posterViewModel = ViewModelProvider(this).get(RunRequest::class.java)
        // A start time saved before recreation is put back into the intent before `initialize`
        // reads it, so the end-time line stays the same.
        if (savedInstanceState != null && savedInstanceState.getLong("share_record_started_at_ms", 0L) > 0L) {
            intent.putExtra("record_started_at_ms", savedInstanceState.getLong("share_record_started_at_ms"))
        }
        posterViewModel!!.initialize(intent)
        // The ViewModel's `ready` flag can also mark the action consumed.
        automaticActionConsumed = automaticActionConsumed || shareViewModel!!.ready
        // This first store is read only for the saved template, photo list and mass. `shareModel`
        // is rebuilt further down, after the template has been settled and written back to the
        // intent.
        val storedModel = PosterEditorStore.fromIntent(this, ownerNamespace, intent)
        val km = intent.getStringExtra("km")
        val time = intent.getStringExtra("time")
        val pace = intent.getStringExtra("pace")
        val hr = intent.getStringExtra("hr")
        val primary = intent.getStringExtra("primary_unit")
        var template: String? = intent.getStringExtra("share_template")
        // A template passed in the intent is used as given. Only when none is passed does the
        // stored template apply, and only then is the stored tagline used as well.
        val shouldPersistTemplate = template == null
        if (shouldPersistTemplate) {
            template = storedModel.getTemplate()
        }
        // NaN marks a missing ride speed; each use below passes null instead whenever the value is
        // not finite.
        val rideSpeed = intent.getDoubleExtra("ride_fast_speed_kmh", Double.NaN)
        val rideMeasuredPower = intent.getIntExtra("ride_measured_power_w", 0)
        // The mass comes from the intent when that extra exists, otherwise from the store.
        val estimatedPower = RunShareHelper.estimatePowerWatts(
            rideSpeed,
            if (intent.hasExtra("ride_total_mass_kg")) intent.getDoubleExtra("ride_total_mass_kg", 0.0) else storedModel.getMassKg()
        )
        val encodedUris = intent.getStringExtra("share_photo_uris")
        val restored = ArrayList<String>()
        if (encodedUris != null) {
            try {
                val array = JSONArray(encodedUris)
                for (index in 0 until array.length()) {
                    if (restored.size >= 6) break
                    val value = array.optString(index, "")
                    if ("content" == Uri.parse(value).scheme && !restored.contains(value)) restored.add(value)
                }
            } catch (_: Exception) {}
        }
        photoUris.addAll(restored)
        // Photo source order: the JSON list first, then the single-URI extra, then the URIs saved
        // in PosterEditorStore.
        if (photoUris.isEmpty()) {
            val single = intent.getStringExtra("share_photo_uri")
            if (single != null && "content" == Uri.parse(single).scheme) {
                photoUris.add(single)
            }
        }
        if (photoUris.isEmpty()) {
            @Suppress("UNCHECKED_CAST")
            photoUris.addAll(storedModel.getPhotoUris() as List<String>)
        }
        // Fixed here from the URIs found; `clearBackground` later sets it true again.
        noPhotos = photoUris.isEmpty()
        // The template is checked against the data actually present. A track counts only if at
        // least two points remain after the privacy zones are cut out.
        val templateUsable = RunShareHelper.isMetricAvailable(
            template,
            km,
            primary,
            time,
            null,
            maskTrack(parseTrackPoints(intent.getStringExtra("track")), intent.getDoubleArrayExtra("track_privacy_centers")).size >= 2,
            photoUris.isNotEmpty(),
            if (rideSpeed.isFinite()) rideSpeed else null,
            estimatedPower
        )
        // The ride templates also need the fast-line text, which the effort line shows.
        val missingRideSource = ("ride_speed" == template || "ride_power_estimate" == template) &&
            intent.getStringExtra("ride_fast_line") == null
        // An unusable template falls back to "km" when the primary unit is "km", otherwise to
        // "time". Example: primary unit null gives "time". No fallback happens while the poster
        // still needs a rebind.
        if ((missingRideSource || !templateUsable) && !posterViewModel!!.needsRebind()) {
            template = if ("km" != primary) "time" else "km"
        }
        // Written back so the store built next, and any recreation, see the template actually
        // shown.
        intent.putExtra("share_template", template)
        shareModel = PosterEditorStore.fromIntent(this, ownerNamespace, intent)
        // Hidden devices saved in instance state win over the intent's value, which is used only
        // when nothing was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey("share_hidden_devices")) {
            shareModel.setHiddenDevicesJson(savedInstanceState.getString("share_hidden_devices"))
        } else if (intent.hasExtra("share_hidden_devices")) {
            shareModel.setHiddenDevicesJson(intent.getStringExtra("share_hidden_devices"))
        }
        // A logging failure is swallowed so it never stops the screen from opening.
        try {
            Analytics.log(
                this,
                "share_intent",
                JSONObject().put("stage", "card_open")
            )
        } catch (_: Exception) {}

        // The big value and its unit use the same template and ride inputs as the usability check
        // above.
        val data = RunShareHelper.buildMetricValue(
            template, km, primary, time, null,
            if (rideSpeed.isFinite()) rideSpeed else null, estimatedPower
        )
        findViewById<TextView>(R.id.tv_route_value).text = data.primary
        findViewById<TextView>(R.id.tv_route_unit).text = data.secondary

        val templateName = findViewById<TextView>(R.id.tv_template_name)
        if (template != null) {
            templateName.text = RunShareHelper.metricLabel(template)
            templateName.visibility = View.VISIBLE
        }

        // An explicit tagline extra wins, even an empty one. The stored tagline is used only when
        // the template also came from the store.
        var tagline = intent.getStringExtra("share_tagline")
        if (tagline == null && shouldPersistTemplate) tagline = shareModel.getTagline()
        val taglineView = findViewById<TextView>(R.id.tv_tagline)
        if (tagline != null && tagline.trim().isNotEmpty()) {
            taglineView.text = tagline.trim()
            taglineView.visibility = View.VISIBLE
        }

        if (template != null) {
            // The chip and the edit button appear only when a template is known. The edit button's
            // click goes to `ShareCardClickListener` mode 1.
            findViewById<TextView>(R.id.chip_template).text = LanguageStrings.localize(LanguageText.app, "海报预览")
            val editButton = findViewById<View>(R.id.btn_edit_card)
            editButton.visibility = View.VISIBLE
            editButton.setOnClickListener(ShareCardClickListener(this, 1))
        }
        if (time != null) {
            findViewById<TextView>(R.id.tv_duration).text = time
        }
        if (pace != null) {
            findViewById<TextView>(R.id.tv_pace).text = pace
        }
        val paceLabel = intent.getStringExtra("pace_label")
        if (paceLabel != null) {
            findViewById<TextView>(R.id.tv_pace_label).text = paceLabel
        }
        // The heart-rate extra is shown here through `nonEmptyOrDash`, so a missing value or "0"
        // shows as a dash.
        findViewById<TextView>(R.id.tv_time).text = nonEmptyOrDash(hr)
        findViewById<TextView>(R.id.tv_brand).text = "SPORT MASTER"
        // The identity hint appears only for a signed-in non-guest session with a stored phone
        // number, and it shows only the last four digits from `phoneTail`.
        val phone = session!!.prefs.getString("phone", null)
        val phoneLabel = findViewById<TextView>(R.id.tv_share_identity)
        if (phone != null && phone.trim().isNotEmpty() && !session!!.isGuest()) {
            phoneLabel.text = LanguageStrings.localize(LanguageText.app, "当前账号尾号 ") + phoneTail(phone) +
                LanguageStrings.localize(LanguageText.app, " · 此标识不进入分享图片")
            phoneLabel.visibility = View.VISIBLE
        }
        // A value of at least ten characters with '-' at index 4 keeps its first ten characters
        // with dashes turned into slashes. Shorter or differently shaped values stay unchanged,
        // and a missing or empty value shows an em dash.
        val dateVal = intent.getStringExtra("date")?.takeIf { it.isNotEmpty() }?.let {
            if (it.length >= 10 && it[4] == '-') it.substring(0, 10).replace('-', '/') else it
        } ?: "—"
        // The second line is the formatted end time from the record's start and end milliseconds
        // in the device's time zone.
        findViewById<TextView>(R.id.tv_date).text =
            dateVal + "\n" + RunShareHelper.formatEndTime(
                intent.getLongExtra("record_started_at_ms", 0L),
                intent.getLongExtra("record_ended_at_ms", 0L),
                ZoneId.systemDefault()
            )

        posterView = findViewById(R.id.poster_card)
        val posterCrop = findViewById<SharePosterPreview>(R.id.poster_frame)
        val posterStage = findViewById<View>(R.id.share_preview_stage)
        // The stage reruns `TaskRunnable` mode 3 on every layout change and once more after the
        // first layout pass, through `post`, so the preview frame follows every size change.
        posterStage.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> TaskRunnable(posterCrop, 3, posterStage).run() }
        posterStage.post(TaskRunnable(posterCrop, 3, posterStage))
        // Poster layout changes go to `ShareCardLayoutListener` mode 0.
        posterView.addOnLayoutChangeListener(ShareCardLayoutListener(this, 0))

        val effortLine = findViewById<TextView>(R.id.tv_effort_line)
        val fastHint = intent.getStringExtra("ride_fast_line")
        val effortHint = intent.getStringExtra("ride_effort_line")
        // Joins the non-empty pieces with newlines in a fixed order: fast line, effort line,
        // device power summary, then the estimated-power note. The view stays hidden when all four
        // are empty.
        val effortText = buildString {
            if (!fastHint.isNullOrEmpty()) append(fastHint)
            if (!effortHint.isNullOrEmpty()) {
                if (isNotEmpty()) append('\n')
                append(effortHint)
            }
            val deviceLine = RunShareHelper.powerSummary(rideMeasuredPower, intent.getStringExtra("devices"))
            if (deviceLine.isNotEmpty()) {
                if (isNotEmpty()) append('\n')
                append(deviceLine)
            }
            if (estimatedPower != null) {
                if (isNotEmpty()) append('\n')
                append("较快路段粗估 · ").append(estimatedPower)
                    .append(" W · 非功率计；假定平路无风，未计坡度/风阻变化")
            }
        }
        if (effortText.isNotEmpty()) {
            effortLine.text = effortText
            effortLine.visibility = View.VISIBLE
        }

        // Both binders read `shareModel` and `posterView`, so they must run after both are
        // assigned above.
        bindControls()
        bindDeviceToggles()
        // The two arrays pair by index, so any change to one must be mirrored in the other. The
        // first two buttons share one icon. A null icon tint keeps the drawables' own colours.
        val shareButtons = intArrayOf(
            R.id.btn_moments, R.id.btn_wechat, R.id.btn_xhs,
            R.id.btn_weibo, R.id.btn_save, R.id.btn_copy
        )
        val shareIcons = intArrayOf(
            R.drawable.ic_share_wechat, R.drawable.ic_share_wechat,
            R.drawable.ic_share_xhs, R.drawable.ic_share_weibo,
            R.drawable.ic_share_save, R.drawable.ic_share_copy
        )
        for (index in 0 until 6) {
            val button = findViewById<MaterialButton>(shareButtons[index])
            button.setIconResource(shareIcons[index])
            button.iconTint = null
            button.iconGravity = MaterialButton.ICON_GRAVITY_TOP
            button.iconSize = (resources.displayMetrics.density * 24f).roundToInt()
            button.iconPadding = (resources.displayMetrics.density * 5f).roundToInt()
        }
        // Picked images go to `UriResultCallback` mode 1.
        shareLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), ActivityResultCallback<Uri?> { UriResultCallback(this, 1).onResult(it) })
        findViewById<View>(R.id.btn_upload_bg)?.setOnClickListener(ShareCardClickListener(this, 2))
        // Photo loading is posted so it runs after the first layout, once `posterView` has a size
        // to crop against.
        if (photoUris.isNotEmpty()) {
            posterView.post(ShareCardRunnable(this, 0))
        }
        val track = intent.getStringExtra("track")
        if (track != null && track.isNotEmpty()) {
            // The track is parsed again here with a stricter rule than `parseTrackPoints`: an
            // optional third element must also be numeric. Any exception leaves the map hidden.
            try {
                val array = JSONArray(track)
                val points = ArrayList<DoubleArray?>()
                for (index in 0 until array.length()) {
                    val point = array.optJSONArray(index)
                    if (point != null && point.length() >= 2 && point.opt(0) is Number &&
                        point.opt(1) is Number && (point.length() < 3 || point.opt(2) is Number)
                    ) {
                        points.add(doubleArrayOf(point.optDouble(0), point.optDouble(1), point.optDouble(2, 0.0)))
                    } else {
                        points.add(null)
                    }
                }
                val masked = maskTrack(points, intent.getDoubleArrayExtra("track_privacy_centers"))
                // The map appears only when at least two points survive masking, the same
                // threshold the template check used.
                if (masked.size >= 2) {
                    val routeMap = findViewById<RouteMapView>(R.id.share_route_map)
                    routeMap.setPosterBasemapEnabled(true)
                    routeMap.setShareMode(true)
                    routeMap.setWaypoints(masked)
                    routeMap.visibility = View.VISIBLE
                }
            } catch (_: Exception) {}
        }
        // Each button forwards to `ShareCardClickListener` or `ShareCardClickListener2` with its
        // own mode number.
        findViewById<View>(2131231999).setOnClickListener(ShareCardClickListener(this, 4))
        findViewById<View>(R.id.btn_moments).setOnClickListener(ShareCardClickListener(this, 3))
        findViewById<View>(R.id.btn_wechat).setOnClickListener(ShareCardClickListener(this, 5))
        findViewById<View>(R.id.btn_xhs).setOnClickListener(ShareCardClickListener(this, 6))
        findViewById<View>(R.id.btn_weibo).setOnClickListener(ShareCardClickListener(this, 8))
        findViewById<View>(R.id.btn_save).setOnClickListener(ShareCardClickListener(this, 9))
        findViewById<View>(R.id.btn_copy).setOnClickListener(ShareCardClickListener(this, 10))
        findViewById<View>(2131232046).setOnClickListener(ShareCardClickListener(this, 11))

        // Read again here; it gates every publish control in `updatePublishState`.
        serverRunId = intent.getLongExtra("server_run_id", 0L)
        findViewById<View>(R.id.btn_create_share).setOnClickListener(ShareCardClickListener(this, 12))
        findViewById<View>(R.id.btn_revoke_share).setOnClickListener(ShareCardClickListener(this, 13))
        updatePublishState()
        // Publishing starts as true for a synced run with an account whose share model has not
        // started. The second `updatePublishState` call then shows the "updating" status.
        publishing = serverRunId > 0L && credentials != null && !shareViewModel!!.started
        updatePublishState()
        // Every share control starts disabled, until a later `setControlsEnabled(true)` call
        // passes all its checks.
        setControlsEnabled(false)
        shareViewModel!!.sessionState.observe(this, ShareCardObserver(this, 1))

        // The status line becomes the first child of the scroll view's content column.
        val content = findViewById<ScrollView>(R.id.share_preview_stage).getChildAt(0) as LinearLayout
        statusView = TextView(this).apply {
            setTextColor(getColor(2131034137))
            textSize = 14f
            val pd = (resources.displayMetrics.density * 16f).roundToInt()
            setPadding(pd, pd, pd, pd)
            minHeight = (resources.displayMetrics.density * 48f).roundToInt()
            setOnClickListener(ShareCardClickListener(this@ShareCardActivity, 0))
        }
        content.addView(statusView, 0)
        actionBar = ShareRouteButton(this, R.id.process_bar, ActivityCondition(this, 3), SettingsConsumer(this, 3))
        posterViewModel!!.state.observe(this, ShareCardObserver(this, 0))
        // Without photos, the auto-share button is set up straight away.
        if (photoUris.isEmpty()) {
            updateShareButton()
        }
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        // These values are compared in `onCreate` when the screen is recreated: owner id,
        // namespace and token hash.
        outState.putLong("share_owner", credentials?.userId ?: -1L)
        outState.putString("share_owner_namespace_state", ownerNamespace)
        outState.putString("share_token_stamp", ownerHash())
        outState.putBoolean("automatic_action_consumed", automaticActionConsumed)
        // `onCreate` can return before `shareModel` is assigned, so the lateinit check avoids an
        // exception when saving such a screen.
        outState.putString(
            "share_hidden_devices",
            if (::shareModel.isInitialized) shareModel.getHiddenDevicesJson() else null
        )
        // Read back in `onCreate` and put into the intent before `RunRequest` initialises.
        outState.putLong(
            "share_record_started_at_ms",
            intent.getLongExtra("record_started_at_ms", 0L)
        )
        outState.putBoolean("share_document_picker_pending", documentPickerPending)
        outState.putBoolean("share_document_session_invalid", sessionInvalid)
        pendingDocument?.let { outState.putString("share_pending_document", it.toString()) }
        super.onSaveInstanceState(outState)
    }

    final override fun onResume() {
        super.onResume()
        // A session that ended while the screen was in the background closes it on return.
        if (!isSessionValid()) {
            dismissAndFinish()
            return
        }
        findViewById<RouteMapView?>(R.id.share_route_map)?.resume()
        // A poster left needing a rebind is rebound once its model reports ready.
        posterViewModel?.takeIf { it.needsRebind() && it.isReady() }?.rebind(null)
        if (::posterView.isInitialized) {
            // Posted so `ShareCardRunnable` mode 1 runs after the resumed layout pass.
            posterView.post(ShareCardRunnable(this, 1))
        }
    }

    final override fun onPause() {
        super.onPause()
        findViewById<RouteMapView?>(R.id.share_route_map)?.pause()
    }

    final override fun onDestroy() {
        actionBar?.close()
        findViewById<RouteMapView?>(R.id.share_route_map)?.release()
        // Across a rotation the picked document stays so the new instance can still write it; in
        // every other case it is deleted.
        if (!isChangingConfigurations) {
            discardPendingDocument()
        }
        if (::posterView.isInitialized) {
            // Stops a queued layout wait from running after the views are gone.
            layoutRunnable?.let { posterView.removeCallbacks(it) }
        }
        layoutRunnable = null
        progressDialog?.dismiss()
        // The image is cleared before `backgroundBitmap` is recycled so the view never draws a
        // recycled bitmap.
        findViewById<ImageView>(R.id.iv_photo_background).setImageDrawable(null)
        backgroundBitmap?.recycle()
        backgroundBitmap = null
        clearPhotoStrip()
        super.onDestroy()
    }

    fun setControlsEnabled(enabled: Boolean) {
        val model = shareViewModel
        val poster = posterViewModel
        // Every condition must hold for the share buttons to enable. Example: `enabled` is true
        // but `busy` is set, so all of them stay disabled.
        val active = enabled && !publishing && model != null && model.started && model.isSessionReady() &&
            poster != null && poster.isReady() && !busy
        if (actionBar != null) {
            // The rebind button can clear when the current state's step is enabled. It can act
            // only when controls are active, a rebind is needed and no picker is open.
            val step = posterViewModel?.let { (it.state.value as ActionRequest?)?.extra }
            val clearable = step != null && step.enabled
            actionBar!!.updateButton(clearable, active && posterViewModel!!.needsRebind() && !documentPickerPending)
        }
        intArrayOf(
            R.id.btn_moments, R.id.btn_wechat, R.id.btn_xhs,
            R.id.btn_weibo, R.id.btn_save, R.id.btn_edit_card,
            R.id.btn_copy, 2131232046, R.id.btn_auto_share
        ).forEach { findViewById<View>(it).isEnabled = active }
        val modelButtons = findViewById<LinearLayout>(R.id.device_toggle_group)
        // Device toggles ignore the session and poster checks; only an action in progress, an open
        // picker or publishing disables them.
        repeat(modelButtons.childCount) { modelButtons.getChildAt(it).isEnabled = !busy && !documentPickerPending && !publishing }
    }

    fun updateShareButton() {
        // Runs first, so a document waiting from the picker gets written as soon as this screen is
        // ready.
        flushPendingDocument()
        val action = intent.getStringExtra("share_action")
        val autoButton = findViewById<MaterialButton>(R.id.btn_auto_share)
        val model = shareViewModel
        // Shown only for one of the six known actions, and only while neither the activity nor the
        // ViewModel has marked the automatic action used.
        val showAutoButton = model != null && !automaticActionConsumed && !model.ready &&
            ("wechat" == action || "moments" == action || "xhs" == action ||
                "weibo" == action || "save" == action || "copy" == action)
        autoButton.visibility = if (showAutoButton) View.VISIBLE else View.GONE
        if (!showAutoButton) return
        val label = when (action) {
            "wechat" -> "分享到微信"
            "moments" -> "到微信选择朋友圈"
            "xhs" -> "分享到小红书"
            "weibo" -> "分享到微博"
            "copy" -> "复制文案"
            else -> "保存图片"
        }
        autoButton.text = LanguageStrings.localize(LanguageText.app, "预览满意后 · ") + label
        autoButton.setOnClickListener(app.journey.ActionClickListener(this, 18, action))
        val poster = posterViewModel
        // The button exists but stays disabled until the status has started, the poster is ready
        // and nothing is busy or publishing.
        autoButton.isEnabled = shareViewModel!!.started && noPhotos && !busy &&
            poster != null && poster.isReady() && !publishing
    }

    fun ownerHash(): String {
        // Returns "guest" without credentials. Otherwise it returns the 64-character lower-case
        // hex SHA-256 of the token, so a new token after re-login no longer matches the saved
        // value.
        val owner = credentials ?: return "guest"
        try {
            return MessageDigest.getInstance("SHA-256").digest(owner.token.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }
        } catch (cause: NoSuchAlgorithmException) {
            // Every Java platform is required to provide SHA-256, so this path is treated as
            // impossible and rethrown unchecked.
            throw IllegalStateException("SHA-256 unavailable", cause)
        }
    }

    fun onPhotoUnreadable() {
        // Drops every photo, not just the unreadable one, persists the empty list and returns the
        // poster to its plain background.
        photoUris.clear()
        saveShareModelUris()
        clearBackground()
        val status = findViewById<TextView>(R.id.tv_template_name)
        status.text = LanguageStrings.localize(LanguageText.app, "照片不可读取 · 已恢复本次成绩海报")
        status.visibility = View.VISIBLE
        Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "照片不可读取，已显示本次成绩海报"), Toast.LENGTH_LONG).show()
    }

    fun setBackgroundImage(uri: Uri, notify: Boolean): Boolean {
        if (!isSessionValid()) {
            finish()
            return false
        }
        try {
            // Only content URIs are accepted; any other scheme returns false without a message.
            if ("content" != uri.scheme) return false
            val current = backgroundBitmap
            // Re-applying the same URI reuses the decoded bitmap instead of decoding it again.
            val bitmap: Bitmap? = if (current != null && uri.toString() == backgroundUri) {
                current
            } else {
                RunShareHelper.decodePhoto(this, uri, 10000)
            }
            if (bitmap == null) {
                Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "图片读取失败"), Toast.LENGTH_SHORT).show()
                return false
            }
            // The overlay is cleared before the old bitmap can be recycled, and the old one is
            // recycled only when it differs from the new one.
            findViewById<ImageView>(R.id.iv_photo_background).setImageDrawable(null)
            val previous = backgroundBitmap
            if (previous != null && bitmap !== previous) previous.recycle()
            backgroundBitmap = bitmap
            backgroundUri = uri.toString()
            (posterView as SharePosterCanvas).setCanvasSize(bitmap.width, bitmap.height)
            updateUndoButton(true)
            return showBackgroundPhoto(notify)
        } catch (_: Exception) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "设置背景失败，请重新选择图片"), Toast.LENGTH_SHORT).show()
            return false
        } catch (_: OutOfMemoryError) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "设置背景失败，请重新选择图片"), Toast.LENGTH_SHORT).show()
            return false
        }
    }

    fun loadPhotos(notify: Boolean): Boolean {
        if (!isSessionValid()) {
            finish()
            return false
        }
        val validUris = ArrayList<String>()
        val bitmaps = ArrayList<Bitmap>()
        var unreadable = 0
        // Iterates over a copy because the list is replaced after the loop.
        for (value in ArrayList(photoUris)) {
            try {
                // Small thumbnails (limit 768) for the strip. A URI that fails to decode is
                // deleted through `deleteSharePoster` and counted.
                val bitmap = RunShareHelper.decodePhoto(this, Uri.parse(value), 768)
                validUris.add(value)
                bitmaps.add(bitmap)
            } catch (_: Exception) {
                RunShareHelper.deleteSharePoster(this, intent, ownerNamespace, value)
                unreadable++
            } catch (_: OutOfMemoryError) {
                RunShareHelper.deleteSharePoster(this, intent, ownerNamespace, value)
                unreadable++
            }
        }
        photoUris.clear()
        photoUris.addAll(validUris)
        // With no readable photo the method returns false, saving the list only if something was
        // removed so the store drops the dead URIs.
        if (bitmaps.isEmpty()) {
            if (unreadable > 0) saveShareModelUris()
            return false
        }
        saveShareModelUris()

        // One photo needs no strip: its thumbnail is recycled and the full-size decode becomes the
        // background.
        if (bitmaps.size == 1) {
            clearPhotoStrip()
            bitmaps[0].recycle()
            if (!setBackgroundImage(Uri.parse(validUris[0]), notify)) return false
        } else {
            // With several photos the overlay is hidden, and the first photo becomes the
            // background without its own message.
            val previousHero = findViewById<ImageView>(R.id.iv_photo_background)
            previousHero.setImageDrawable(null)
            previousHero.visibility = View.GONE
            if (!setBackgroundImage(Uri.parse(validUris[0]), false)) {
                for (bitmap in bitmaps) {
                    bitmap.recycle()
                }
                return false
            }
            clearPhotoStrip()
            photoBitmaps.addAll(bitmaps)
            val strip = findViewById<FrameLayout>(R.id.photo_strip_container)
            // Two photos per row, 116dp rows with 6dp gaps; a single row is taller.
            val rows = (photoBitmaps.size + 1) / 2
            strip.layoutParams.height = dpToPx(if (rows == 1) 157 else (rows - 1) * 6 + rows * 116)
            strip.visibility = View.VISIBLE
            for (index in 0 until photoBitmaps.size) {
                val view = ShareCardPreviewView(this, photoBitmaps[index], index)
                // Each view starts at 1 x 1 px; `layoutPhotoCanvas` sets its real size and margins
                // once the strip has been measured.
                strip.addView(view, FrameLayout.LayoutParams(1, 1))
                val number = index + 1
                view.contentDescription = LanguageText.pick(
                    LanguageText.getLocaleTag(this),
                    "海报第 " + number + " 张照片，点按编辑位置",
                    "Poster photo " + number + ". Tap to edit its position.",
                    "ポスターの写真" + number + "。タップして位置を編集。",
                    "Photo " + number + " de l’affiche. Touchez pour modifier sa position."
                )
                view.setOnClickListener(ShareCardClickListener2(this, index, 0))
                photoViews.add(view)
            }
            // Posted so `ShareCardRunnable` mode 3 runs after the strip gets its new height.
            strip.post(ShareCardRunnable(this, 3))
            val adjustBar = findViewById<LinearLayout>(R.id.photo_adjust_bar)
            adjustBar.visibility = View.VISIBLE
            for (index in 0 until photoBitmaps.size) {
                val tab = TextView(this)
                val number = index + 1
                tab.text = LanguageText.pick(
                    LanguageText.getLocaleTag(this),
                    "照片 " + number,
                    "Photo " + number,
                    "写真 " + number,
                    "Photo " + number
                )
                tab.textSize = 11f
                tab.gravity = Gravity.CENTER
                tab.setPadding(0, dpToPx(10), 0, dpToPx(10))
                tab.setOnClickListener(ShareCardClickListener2(this, index, 1))
                tab.contentDescription = LanguageText.pick(
                    LanguageText.getLocaleTag(this),
                    "编辑第 " + number + " 张照片的位置",
                    "Edit the position of photo " + number,
                    "写真" + number + "の位置を編集",
                    "Modifier la position de la photo " + number
                )
                adjustBar.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            // Keeps the previous selection when it is still in range, otherwise selects the last
            // photo.
            selectPhoto(Math.min(selectedPhotoIndex, photoBitmaps.size - 1))
            updateUndoButton(true)
            if (notify) {
                Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "已添加照片，点编号逐张调整"), Toast.LENGTH_SHORT).show()
            }
        }
        if (unreadable > 0) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "部分照片不可读取，已从海报移除"), Toast.LENGTH_LONG).show()
        }
        return true
    }

    fun selectPhoto(index: Int) {
        // An index outside the photo list is ignored. Otherwise the chosen tab gets the highlight
        // colour and every other tab the secondary text colour.
        if (index >= 0 && index < photoUris.size) {
            selectedPhotoIndex = index
            val bar = findViewById<LinearLayout>(R.id.photo_adjust_bar)
            for (i in 0 until bar.childCount) {
                (bar.getChildAt(i) as TextView).setTextColor(
                    getColor(if (i == index) 2131034137 else R.color.text_secondary)
                )
            }
        }
    }

    fun bindControls() {
        (posterView as SharePosterCanvas).setPhotoGesture(posterTransform)
        val adjustPanel = findViewById<View>(2131232011)
        // Strip layout changes go to `ShareCardLayoutListener` mode 1, which can re-place the
        // photo canvases.
        findViewById<FrameLayout>(R.id.photo_strip_container).addOnLayoutChangeListener(ShareCardLayoutListener(this, 1))
        findViewById<View>(2131232012).setOnClickListener(ClickDispatcher(9, adjustPanel))
        // The last argument is the full travel in dp on each side of centre: 36 and 28 for the
        // hero group, 30 and 24 for the tagline.
        bindOffsetControl(R.id.sb_letter_x, "hero_x", R.id.layer_group, true, 36f)
        bindOffsetControl(R.id.sb_letter_y, "hero_y", R.id.layer_group, false, 28f)
        bindOffsetControl(R.id.sb_tag_x, "tag_x", R.id.tv_tagline, true, 30f)
        bindOffsetControl(R.id.sb_tag_y, "tag_y", R.id.tv_tagline, false, 24f)
        bindScaleControl(R.id.sb_letter, R.id.layer_group, "hero_size")
        bindScaleControl(R.id.sb_tag, R.id.tv_tagline, "tag_size")
        findViewById<View>(R.id.btn_undo_background).setOnClickListener(ShareCardClickListener(this, 7))
        updateUndoButton(false)
    }

    fun bindOffsetControl(seekId: Int, key: String, targetId: Int, horizontal: Boolean, range: Float) {
        val seekBar = findViewById<SeekBar>(seekId)
        val target = findViewById<View>(targetId)
        // The stored progress is applied at once, so the poster matches the sliders before any
        // drag. Drags are forwarded through `SeekBarListener` with the same key and target.
        seekBar.progress = shareModel.getIntSetting(key)
        applyOffset(target, seekBar.progress, horizontal, range)
        seekBar.setOnSeekBarChangeListener(SeekBarListener(2, ShareCardCaptureCallback(this, key, target, horizontal, range)))
    }

    fun bindScaleControl(seekId: Int, targetId: Int, key: String) {
        val seekBar = findViewById<SeekBar>(seekId)
        val target = findViewById<View>(targetId)
        // Same pattern as the offset control, with the scale mapping of `applyScale`.
        seekBar.progress = shareModel.getIntSetting(key)
        applyScale(target, seekBar.progress)
        seekBar.setOnSeekBarChangeListener(SeekBarListener(2, TaggedTask(this, key, target, 12)))
    }

    fun applyOffset(view: View, progress: Int, horizontal: Boolean, rangeDp: Float) {
        // Progress 50 is centre, and 0 or 100 reach the full range either way. Example: progress
        // 75, range 36 dp and density 3 give (25 / 50) * 36 * 3 = 54 px.
        val base = (progress - 50) / 50f * rangeDp * resources.displayMetrics.density
        if (horizontal) {
            view.translationX = base
        } else {
            view.translationY = base
        }
    }

    fun applyScale(view: View, progress: Int) {
        // Clamps progress to 0..100 and maps it to 0.75..1.25, so 50 gives 1.0. The top-left pivot
        // makes the view grow right and down.
        val scale = Math.max(0, Math.min(100, progress)) * 0.005f + 0.75f
        view.pivotX = 0f
        view.pivotY = 0f
        view.scaleX = scale
        view.scaleY = scale
        // Invalidates the poster so it redraws with the new scale.
        posterView.invalidate()
    }

    fun layoutPhotoCanvases() {
        val strip = findViewById<FrameLayout>(R.id.photo_strip_container)
        // Does nothing until the strip has been measured; only then is layout marked ready for
        // `isPosterReady`.
        if (strip.width > 0 && strip.height > 0) {
            for (index in 0 until photoViews.size) layoutPhotoCanvas(index)
            photoLayoutReady = true
        }
    }

    fun layoutPhotoCanvas(index: Int) {
        val strip = findViewById<FrameLayout>(R.id.photo_strip_container)
        // Ignores unknown indices and an unmeasured strip.
        if (index < 0 || index >= photoViews.size || strip.width <= 0 || strip.height <= 0) return
        val stripWidth = strip.width
        val stripHeight = strip.height
        val count = photoViews.size
        // A size value of 50 gives scale 1.0; 0 gives 0.65 and 100 gives 1.35.
        val scale = gestureValue(index, shareModel.getCanvasPosition(index, count, "canvas_size"), "canvas_size") * 0.007f + 0.65f
        // Half the strip width minus a 6 dp gap, with even indices getting one extra pixel before
        // integer halving, times the scale. Example: width 1000, density 3, scale 1.0: 982 + 1 =
        // 983, halved to 491 for index 0, and 982 halved to 491 for index 1.
        val width = Math.min(
            stripWidth,
            Math.max(1, Math.round((Math.max(2, stripWidth - dpToPx(6)) + (if (index % 2 == 0) 1 else 0)) / 2 * scale))
        )
        val height = Math.min(stripHeight, Math.max(1, Math.round(dpToPx(116) * scale)))
        // Position values 0..100 slide the view across the free space. Example: strip 1000, view
        // 491, value 100 gives a left margin of 509, against the right edge.
        val horizontal = Math.round(
            gestureValue(index, shareModel.getCanvasPosition(index, count, "canvas_x"), "canvas_x") * (stripWidth - width) / 100f
        )
        val vertical = Math.round(
            gestureValue(index, shareModel.getCanvasPosition(index, count, "canvas_y"), "canvas_y") * (stripHeight - height) / 100f
        )
        val view = photoViews[index]
        val current = view.layoutParams as FrameLayout.LayoutParams
        // Unchanged params return early. This method also runs from the strip's layout listener,
        // and reassigning identical params would trigger another layout.
        if (current.width == width && current.height == height &&
            current.leftMargin == horizontal && current.topMargin == vertical
        ) return
        val params = FrameLayout.LayoutParams(width, height)
        params.leftMargin = horizontal
        params.topMargin = vertical
        view.layoutParams = params
    }

    fun layoutHeroPhoto() {
        val view = findViewById<ImageView>(R.id.iv_photo_background)
        val source = backgroundBitmap
        // Applies only when a background photo exists and the store is in overlay mode.
        if (source == null || !shareModel.isPhotoOverlay()) return
        // A scale value of 50 gives 0.95, and 0 gives 0.6.
        val scale = gestureValue(0, shareModel.getFirstPhotoValue("scale"), "scale") * 0.007f + 0.6f
        val availableWidth = posterView.width - posterView.paddingLeft - posterView.paddingRight
        val availableHeight = posterView.height - posterView.paddingTop - posterView.paddingBottom
        if (availableWidth <= 0 || availableHeight <= 0) return
        val widthF = availableWidth.toFloat()
        val heightF = availableHeight.toFloat()
        // The overlay starts 200 dp wide with the photo's aspect ratio, shrunk to fit the padded
        // poster. Example: a 150 dp wide area gives fit 0.75, so the width becomes 150 dp.
        val fit = Math.min(
            1f,
            Math.min(widthF / dpToPx(200), heightF / (dpToPx(200).toFloat() * source.height / source.width))
        )
        val width = Math.max(1, Math.round(dpToPx(200) * fit))
        val widthPx = width.toFloat()
        val height = Math.max(1, Math.round(source.height * widthPx / source.width))
        if (view.layoutParams.width != width || view.layoutParams.height != height) {
            view.layoutParams.width = width
            view.layoutParams.height = height
            view.requestLayout()
        }
        val heightPx = height.toFloat()
        // The requested scale is capped so the scaled image never exceeds the padded poster area.
        val applied = Math.min(scale, Math.min(widthF / widthPx, heightF / heightPx))
        view.pivotX = 0f
        view.pivotY = 0f
        view.scaleX = applied
        view.scaleY = applied
        val spareX = Math.max(0f, posterView.width - posterView.paddingLeft - posterView.paddingRight - widthPx * applied)
        val spareY = Math.max(0f, posterView.height - posterView.paddingTop - posterView.paddingBottom - heightPx * applied)
        // Values 0..100 move the image across the space left after scaling; a value of 100 touches
        // the right or bottom edge.
        view.translationX = spareX * gestureValue(0, shareModel.getFirstPhotoValue("x"), "x") / 100f
        view.translationY = spareY * gestureValue(0, shareModel.getFirstPhotoValue("y"), "y") / 100f
    }

    // An active gesture on the given photo overrides the stored value.
    fun gestureValue(index: Int, stored: Int, key: String): Int {
        var value = stored
        val gesture = posterTransform
        // In canvas mode the gesture answers the strip keys "canvas_x", "canvas_y" and
        // "canvas_size". Otherwise it answers "x" and "y", plus "cover_scale" when
        // `posterTransformApplied` is set or "scale" when it is not. Other keys keep the stored
        // value.
        if (gesture.pendingApply && gesture.thumbnailTransformIndex == index) {
            val canvasMode = gesture.thumbnailTransformInvalidated
            if ((if (canvasMode) "canvas_x" else "x") == key) {
                value = gesture.alignX
            } else if ((if (canvasMode) "canvas_y" else "y") == key) {
                value = gesture.alignY
            } else if ((if (canvasMode) "canvas_size" else if (gesture.posterTransformApplied) "cover_scale" else "scale") == key) {
                value = gesture.zoomPercent
            }
        }
        return value
    }

    fun isPosterReady(): Boolean {
        val model = shareViewModel
        // Each gate below returns false instead of throwing, so callers can retry on the next
        // frame until `runWhenSessionReady`'s wait ends.
        if (model == null || !model.started || !model.isSessionReady() || publishing) return false
        val poster = posterViewModel
        if (poster == null || !poster.isReady() || !noPhotos || posterTransform.pendingApply) return false
        if (!::posterView.isInitialized) return false
        val view = posterView
        // A view still waiting for layout, or with no size, would export a stale or empty image.
        if (view.isLayoutRequested || view.width <= 0 || view.height <= 0) return false
        val routeMap = findViewById<RouteMapView?>(R.id.share_route_map)
        if (routeMap != null && routeMap.visibility == View.VISIBLE && (routeMap.width <= 0 || routeMap.isLayoutRequested)) return false
        // With photos, the background must be the cropped drawable built for exactly the current
        // view size, from a live source bitmap. A size change after the crop blocks export until
        // `applyPhotoBackground` runs again.
        if (photoUris.isNotEmpty()) {
            val current = view.background
            if (!backgroundApplied || current !is CroppedBitmapDrawable) return false
            val bitmap = (current as BitmapDrawable).bitmap
            if (bitmap.isRecycled) return false
            if (bitmap.width != scaledDimension(view.width, view.width, view.height)) return false
            if (bitmap.height != scaledDimension(view.height, view.width, view.height)) return false
            val source = backgroundBitmap
            if (source == null || source.isRecycled) return false
        }
        // With zero or one photo, only the overlay image, when shown, must have finished layout.
        if (photoUris.size < 2) {
            if (photoUris.isNotEmpty() && shareModel.isPhotoOverlay()) {
                val hero = findViewById<View>(R.id.iv_photo_background)
                return hero.width > 0 && hero.height > 0 && !hero.isLayoutRequested
            }
            return true
        }
        // With several photos, every canvas must have been laid out at the size its params ask
        // for.
        if (photoLayoutReady && photoViews.size == photoUris.size) {
            for (canvasView in photoViews) {
                if (canvasView.width <= 0 || canvasView.height <= 0 ||
                    canvasView.width != canvasView.layoutParams.width ||
                    canvasView.height != canvasView.layoutParams.height
                ) return false
            }
            return true
        }
        return false
    }

    @Throws(IOException::class)
    fun renderPosterBitmap(): Bitmap {
        // The view's measured size is read before the readiness check; the export size falls back
        // to it when the canvas has none.
        val sourceWidth = posterView.width
        val sourceHeight = posterView.height
        if (!isPosterReady()) throw IOException("poster not laid out")
        val canvas = posterView as SharePosterCanvas
        var width = canvas.exportWidth
        if (width <= 0) width = canvas.width
        var height = canvas.exportHeight
        if (height <= 0) height = canvas.height
        val bitmap = try {
            // An out-of-memory error becomes an `IOException` carrying a user-facing message;
            // callers show their own toast.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (cause: OutOfMemoryError) {
            throw IOException("照片分辨率较大，当前内存不足，请稍后重试或选择较小的原图", cause)
        }
        try {
            val drawingCanvas = Canvas(bitmap)
            // The drawing is scaled from view size to export size. Example: a 1000 x 2000 view
            // exported at 2048 x 4096 scales by 2.048 on both axes.
            drawingCanvas.scale(width.toFloat() / sourceWidth, height.toFloat() / sourceHeight)
            posterView.draw(drawingCanvas)
            return bitmap
        } catch (cause: RuntimeException) {
            bitmap.recycle()
            throw IOException("照片海报无法按原分辨率生成", cause)
        } catch (cause: OutOfMemoryError) {
            bitmap.recycle()
            throw IOException("照片海报无法按原分辨率生成", cause)
        }
    }

    fun applyPhotoBackground(notify: Boolean): Boolean {
        // Cleared first so a failed or skipped crop leaves `isPosterReady` refusing the old
        // background.
        backgroundApplied = false
        if (backgroundBitmap == null) return false
        try {
            val width = posterView.width
            val height = posterView.height
            if (width > 0 && height > 0) {
                val source = backgroundBitmap!!
                // Cover mode applies only to a single photo that is not an overlay; only there
                // does "cover_scale" zoom in.
                val cover = photoUris.size == 1 && !shareModel.isPhotoOverlay()
                val widthF = width.toFloat()
                val heightF = height.toFloat()
                // `fill` is the scale at which the photo just covers the view. Example: a 4000 x
                // 3000 source in a 1000 x 2000 view gives max(0.25, 0.667) = 0.667. A
                // "cover_scale" of 50 then gives zoom 1.5 * 0.667 = 1.0.
                val fill = Math.max(widthF / source.width, heightF / source.height)
                val zoom = ((if (cover) gestureValue(0, shareModel.getFirstPhotoValue("cover_scale"), "cover_scale") else 0) / 100f + 1f) * fill
                // Outside cover mode, or with a "cover_scale" of zero, the whole source is drawn
                // into the output and the x and y offsets move nothing.
                val fullFrame = !(cover && gestureValue(0, shareModel.getFirstPhotoValue("cover_scale"), "cover_scale") != 0)
                val cropWidth = if (fullFrame) source.width else Math.min(source.width, Math.max(1, Math.round(widthF / zoom)))
                val cropHeight = if (fullFrame) source.height else Math.min(source.height, Math.max(1, Math.round(heightF / zoom)))
                // The crop slides over the uncropped part. With the example's 1000 x 2000 crop, x
                // = 50 gives left = 3000 * 0.5 = 1500, and y = 50 gives top = 1000 * 0.5 = 500.
                val left = Math.round((source.width - cropWidth) * gestureValue(0, shareModel.getFirstPhotoValue("x"), "x") / 100f)
                val top = Math.round((source.height - cropHeight) * gestureValue(0, shareModel.getFirstPhotoValue("y"), "y") / 100f)
                val outWidth = scaledDimension(width, width, height)
                val outHeight = scaledDimension(height, width, height)
                val bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
                val right = cropWidth + left
                val bottom = cropHeight + top
                Canvas(bitmap).drawBitmap(
                    source,
                    Rect(left, top, right, bottom),
                    Rect(0, 0, outWidth, outHeight),
                    Paint(Paint.FILTER_BITMAP_FLAG)
                )
                val previous = posterView.background
                // The drawable keeps the source and crop rectangle alongside the rendered bitmap.
                // The old background bitmap is recycled only after the new one is installed.
                posterView.background = CroppedBitmapDrawable(resources, bitmap, source, Rect(left, top, right, bottom))
                backgroundApplied = true
                if (previous is BitmapDrawable) {
                    previous.bitmap.recycle()
                }
                if (notify) {
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "已用你的照片做背景，可调整裁切焦点"), Toast.LENGTH_SHORT).show()
                }
                return true
            }
            // An unmeasured view returns false without a message; a later layout pass can apply
            // it.
            return false
        } catch (_: Exception) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "照片位置更新失败"), Toast.LENGTH_SHORT).show()
            return false
        } catch (_: OutOfMemoryError) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "照片位置更新失败"), Toast.LENGTH_SHORT).show()
            return false
        }
    }

    fun showBackgroundPhoto(notify: Boolean): Boolean {
        val source = backgroundBitmap ?: return false
        updateUndoButton(true)
        // Two or more photos always use the cropped background, and the strip shows the rest.
        if (photoUris.size >= 2) {
            return applyPhotoBackground(notify)
        }
        // A single photo without overlay mode becomes the cropped background only.
        if (!shareModel.isPhotoOverlay()) {
            val hero = findViewById<ImageView>(R.id.iv_photo_background)
            hero.setImageDrawable(null)
            hero.visibility = View.GONE
            return applyPhotoBackground(notify)
        }
        // In overlay mode the background is applied silently, then the full photo is shown on top
        // and laid out by `ShareCardRunnable` mode 4 after it gets a size.
        if (!applyPhotoBackground(false)) return false
        val hero = findViewById<ImageView>(R.id.iv_photo_background)
        hero.setImageBitmap(source)
        hero.visibility = View.VISIBLE
        hero.post(ShareCardRunnable(this, 4))
        if (notify) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "已添加贴图，可调整位置和大小"), Toast.LENGTH_SHORT).show()
        }
        return true
    }

    fun clearBackground() {
        // Returns to the photo-free state, so `noPhotos` is true again.
        noPhotos = true
        backgroundApplied = false
        // The image is cleared before the bitmap is recycled, and the default background is set
        // before the old cropped bitmap is recycled, so no view holds a recycled bitmap.
        findViewById<ImageView>(R.id.iv_photo_background).setImageDrawable(null)
        backgroundBitmap?.recycle()
        backgroundBitmap = null
        backgroundUri = null
        (posterView as SharePosterCanvas).setCanvasSize(0, 0)
        clearPhotoStrip()
        val previous = posterView.background
        posterView.setBackgroundResource(2131165377)
        if (previous is BitmapDrawable) {
            previous.bitmap.recycle()
        }
        findViewById<View>(R.id.iv_photo_background).visibility = View.GONE
        updateUndoButton(false)
    }

    fun clearPhotoStrip() {
        // Cleared first so `isPosterReady` cannot accept the views being removed.
        photoLayoutReady = false
        val strip = findViewById<FrameLayout?>(R.id.photo_strip_container)
        if (strip != null) {
            strip.removeAllViews()
            strip.visibility = View.GONE
        }
        val adjustBar = findViewById<LinearLayout?>(R.id.photo_adjust_bar)
        if (adjustBar != null) {
            adjustBar.removeAllViews()
            adjustBar.visibility = View.GONE
        }
        photoViews.clear()
        // The thumbnails are recycled only after their views are detached.
        for (bitmap in photoBitmaps) {
            bitmap.recycle()
        }
        photoBitmaps.clear()
    }

    fun updateUndoButton(visible: Boolean) {
        val view = findViewById<View>(R.id.btn_undo_background)
        view.visibility = if (visible) View.VISIBLE else View.GONE
        (view as TextView).text = LanguageStrings.localize(
            LanguageText.app,
            if (photoUris.size >= 2) "撤回当前照片" else "撤回照片"
        )
    }

    fun saveShareModelUris() {
        // The store and the intent's two photo extras are kept in step, so a recreated screen
        // reloads the same list.
        shareModel.setPhotoUris(photoUris)
        if (photoUris.isEmpty()) {
            intent.removeExtra("share_photo_uri")
            intent.removeExtra("share_photo_uris")
        } else {
            intent.putExtra("share_photo_uri", photoUris[0])
            intent.putExtra("share_photo_uris", JSONArray(photoUris).toString())
        }
    }

    fun bindDeviceToggles() {
        // Rebuilt from the "devices" extra and the stored hidden-device JSON each time; the old
        // toggles are removed first.
        deviceSources = androidx.appcompat.app.u_2.B(intent.getStringExtra("devices"), shareModel.getHiddenDevicesJson())
        val group = findViewById<LinearLayout>(R.id.device_toggle_group)
        group.removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val devices = deviceSources.b as List<String>
        findViewById<TextView>(2131232009).text = if (devices.isEmpty()) {
            LanguageStrings.localize(LanguageText.app, "本次没有已记录的设备来源")
        } else {
            LanguageStrings.localize(LanguageText.app, "选择显示的设备 · 仅影响分享作品，不修改运动记录")
        }
        for (device in devices) {
            val toggle = SwitchCompat(this, null)
            toggle.text = device
            toggle.setTextColor(getColor(2131034925))
            toggle.textSize = 14f
            toggle.minHeight = Math.round(resources.displayMetrics.density * 48f)
            toggle.contentDescription = LanguageStrings.localize(LanguageText.app, "海报显示 ") + device
            // A toggle starts checked when its device is in `deviceSources.Q()`, and each change
            // goes to `ToggleListener` for that device.
            toggle.isChecked = deviceSources.Q().contains(device)
            toggle.setOnCheckedChangeListener(app.journey.ToggleListener(this, device, 3))
            group.addView(toggle, LinearLayout.LayoutParams(-1, -2))
        }
        updateDeviceLabel()
    }

    fun updateDeviceLabel() {
        val label = findViewById<TextView>(2131232010)
        // With no recorded device the label shows a placeholder text; it is hidden whenever `Q()`
        // is empty.
        label.text = if ((deviceSources.b as List<*>).isEmpty()) {
            LanguageStrings.localize(LanguageText.app, "本次设备来源未记录")
        } else {
            deviceSources.Q().joinToString(" · ")
        }
        label.visibility = if (deviceSources.Q().isEmpty()) View.GONE else View.VISIBLE
        // The label's size can change, so the poster is re-laid out and redrawn.
        posterView.requestLayout()
        posterView.invalidate()
    }

    fun updatePublishState() {
        val status = findViewById<TextView>(2131232034)
        // Needs a synced run and a live signed-in session; a guest never qualifies.
        val canPublish = serverRunId > 0L && hasLiveSession()
        val link = shareLink
        val hasLink = link != null && link.isNotEmpty()
        val poster = posterViewModel
        val posterReady = poster != null && poster.isReady() && !busy
        // Create needs no existing link; revoke needs one.
        findViewById<View>(R.id.btn_create_share).isEnabled =
            canPublish && !publishing && !hasLink && (!publishMode || posterReady)
        findViewById<TextView>(R.id.btn_create_share).text = LanguageStrings.localize(
            LanguageText.app,
            if (publishMode) "创建公开链接" else "检查公开链接"
        )
        findViewById<View>(R.id.btn_revoke_share).isEnabled = canPublish && !publishing && hasLink
        // The first matching case wins, in this order: cannot publish, publishing, link active,
        // local preview only, state unconfirmed.
        status.text = when {
            !canPublish -> LanguageStrings.localize(LanguageText.app, "图片可直接保存；运动同步到账号后可创建公开链接。")
            publishing -> LanguageStrings.localize(LanguageText.app, "正在更新公开状态…")
            hasLink -> LanguageStrings.localize(LanguageText.app, "公开链接已生效，可撤销。已被他人保存的图片无法收回。")
            publishMode -> LanguageStrings.localize(LanguageText.app, "当前仅本机预览，尚未公开。")
            else -> LanguageStrings.localize(LanguageText.app, "公开状态尚未确认，请点击检查。保存图片不会创建链接。")
        }
    }

    fun isReadyToShare(): Boolean {
        // Answers true only when the status has started, the session is ready, nothing is
        // publishing and the poster model is ready.
        val model = shareViewModel
        if (model != null && model.started && model.isSessionReady() && !publishing) {
            val poster = posterViewModel
            if (poster != null && poster.isReady()) {
                return true
            }
        }
        // On refusal it shows a "please wait" toast itself, so callers just return.
        Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "正在读取等级与邀请码，请稍候…"), Toast.LENGTH_SHORT).show()
        return false
    }

    fun performActionWhenReady(action: String) {
        if (!isSessionValid()) {
            finish()
            return
        }
        if (!isReadyToShare()) {
            return
        }
        // The action is queued, not run; it runs once the poster is laid out.
        runWhenSessionReady(ShareCardRunnable2(this, action, 0))
    }

    fun handleShareAction(action: String) {
        if (!isSessionValid()) return
        val poster = posterViewModel
        if (poster == null || !poster.isReady()) return
        // Running any action marks the automatic action as used in both the activity and the
        // ViewModel and hides its button.
        automaticActionConsumed = true
        shareViewModel?.ready = true
        findViewById<View>(R.id.btn_auto_share).visibility = View.GONE
        when (action) {
            "wechat", "xhs", "weibo", "moments", "system" -> shareImage(action)
            "copy" -> {
                if (!isSessionValid()) {
                    finish()
                    return
                }
                val data = intent
                // Builds the caption line by line. Example: no date, "km" = "5.2", "time" =
                // "30:00", no pace and "hr" = "0" give a title, a distance line ending in km, a
                // time-taken line, then the hashtag; the heart rate is dropped because "0" counts
                // as missing.
                val builder = StringBuilder("运动大师")
                val date = trimToNull(data.getStringExtra("date"))
                if (date != null) {
                    builder.append(" · ")
                    builder.append(date)
                }
                var unit = "km"
                val distance = trimToNull(data.getStringExtra("km"))
                if ("时长" == data.getStringExtra("primary_unit")) {
                    unit = "时长"
                }
                var hasMetric = false
                if (distance != null) {
                    builder.append('\n')
                    builder.append(if ("时长" == unit) "时长 " else "距离 ")
                    builder.append(distance)
                    if ("时长" != unit) {
                        builder.append(" km")
                    }
                    hasMetric = true
                }
                val duration = trimToNull(data.getStringExtra("time"))
                // With a duration as the primary unit, a time equal to the shown duration is not
                // repeated.
                if (duration != null && ("时长" != unit || duration != distance)) {
                    builder.append("\n用时 ")
                    builder.append(duration)
                    hasMetric = true
                }
                val pace = trimToNull(data.getStringExtra("pace"))
                if (pace != null) {
                    val paceLabel = trimToNull(data.getStringExtra("pace_label"))
                    builder.append('\n')
                    builder.append(paceLabel ?: "配速")
                    builder.append(' ')
                    builder.append(pace)
                    hasMetric = true
                }
                val heartRate = trimToNull(nonEmptyOrDash(data.getStringExtra("hr")))
                if (heartRate != null) {
                    builder.append("\n平均心率 ")
                    builder.append(heartRate)
                    builder.append(" bpm")
                    hasMetric = true
                }
                // With no metric line at all, nothing is copied and the user is told the data is
                // not ready.
                val text = if (hasMetric) builder.append("\n#运动大师").toString() else null
                if (text == null) {
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "运动数据尚未准备好，无法复制"), Toast.LENGTH_LONG).show()
                    return
                }
                try {
                    val clipboard = getSystemService("clipboard") as ClipboardManager?
                        ?: throw IllegalStateException("clipboard unavailable")
                    clipboard.setPrimaryClip(ClipData.newPlainText("运动大师成绩", text))
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "运动文案已复制"), Toast.LENGTH_SHORT).show()
                } catch (_: RuntimeException) {
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "复制失败，请稍后重试"), Toast.LENGTH_LONG).show()
                }
            }
            "save" -> {
                if (!isSessionValid()) {
                    finish()
                    return
                }
                if (!isReadyToShare()) {
                    return
                }
                // Before Android 10 the user picks a document location instead of writing to MediaStore.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (!documentPickerPending && isSessionValid()) {
                        documentPickerPending = true
                        try {
                            documentPicker.launch("运动大师-" + System.currentTimeMillis() + ".png")
                        } catch (_: RuntimeException) {
                            documentPickerPending = false
                            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "无法打开文件选择器，请重试"), Toast.LENGTH_LONG).show()
                        }
                    }
                    return
                }
                // On Android 10 and later the poster is written straight to MediaStore. The bitmap
                // is recycled in every outcome.
                var bitmap: Bitmap? = null
                try {
                    bitmap = renderPosterBitmap()
                    saveBitmapToGallery("运动大师-" + System.nanoTime() + ".png", bitmap)
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "已保存到相册"), Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "保存到相册失败，请检查存储空间或系统权限"), Toast.LENGTH_LONG).show()
                } finally {
                    bitmap?.recycle()
                }
            }
            else -> Unit
        }
    }

    fun shareImage(target: String) {
        if (!isSessionValid()) {
            finish()
            return
        }
        if (!isReadyToShare()) {
            return
        }
        val bitmap: Bitmap
        val file: File
        try {
            bitmap = renderPosterBitmap()
            val directory = File(cacheDir, "share-cards")
            // The share file goes into a "share-cards" cache subfolder with a unique nano-time
            // name.
            if (!directory.exists() && !directory.mkdirs()) {
                throw IOException("share cache unavailable")
            }
            file = File(directory, "share-" + System.nanoTime() + ".png")
        } catch (_: Exception) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "分享图片生成失败，请重试"), Toast.LENGTH_LONG).show()
            return
        }
        try {
            FileOutputStream(file).use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw IOException("PNG encode failed")
                }
            }
        } catch (error: Throwable) {
            bitmap.recycle()
            if (error !is Exception) throw error
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "分享图片生成失败，请重试"), Toast.LENGTH_LONG).show()
            return
        }
        try {
            bitmap.recycle()
            // A zero-length file counts as a failed encode.
            if (file.length() <= 0L) {
                throw IOException("empty PNG")
            }
            // The file is exposed through the app's ".fileprovider" authority. Read permission is
            // granted both by flag and through ClipData.
            val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
            val send = Intent(Intent.ACTION_SEND)
            send.type = "image/png"
            send.putExtra(Intent.EXTRA_STREAM, uri)
            send.clipData = ClipData.newUri(contentResolver, "运动大师成绩图片", uri)
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Named targets try their app's package first. "system", or a target without a
            // package, goes straight to the general chooser.
            val targetPackage = if ("wechat" == target || "moments" == target) {
                "com.tencent.mm"
            } else if ("xhs" == target) {
                "com.xingin.xhs"
            } else if ("weibo" == target) {
                "com.sina.weibo"
            } else {
                null
            }
            // When the targeted app is missing or its chooser fails, a toast names the app and the
            // general chooser opens instead.
            if (targetPackage != null) {
                val direct = Intent(send).setPackage(targetPackage)
                if (direct.resolveActivity(packageManager) != null) {
                    val title = if ("moments" == target) "在微信中选择朋友圈" else "选择应用分享运动大师成绩"
                    if ("moments" == target) {
                        Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "请在微信中选择朋友圈；图片尚未发布"), Toast.LENGTH_LONG).show()
                    }
                    if (launchChooser(direct, title)) {
                        return
                    }
                }
                val appName = if ("wechat" == target || "moments" == target) {
                    "微信"
                } else if ("xhs" == target) {
                    "小红书"
                } else if ("weibo" == target) {
                    "微博"
                } else {
                    "所选应用"
                }
                Toast.makeText(
                    this,
                    appName + LanguageStrings.localize(LanguageText.app, "不可用，尝试其他应用分享图片"),
                    Toast.LENGTH_LONG
                ).show()
            }
            launchChooser(send, "分享运动大师成绩")
        } catch (_: Exception) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "分享图片生成失败，请重试"), Toast.LENGTH_LONG).show()
        }
    }

    fun launchChooser(intent: Intent, title: String): Boolean {
        try {
            val chooser = Intent.createChooser(intent, title)
            // The chooser gets the same ClipData and read grant as the wrapped intent, so the app
            // picked in it can open the image.
            chooser.clipData = intent.clipData
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "未找到可接收图片的应用"), Toast.LENGTH_LONG).show()
            return false
        } catch (_: SecurityException) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "未找到可接收图片的应用"), Toast.LENGTH_LONG).show()
            return false
        }
        // A share panel is logged only after the chooser has started, and a logging failure is
        // ignored.
        try {
            Analytics.log(this, "share_intent", JSONObject().put("stage", "share_panel"))
        } catch (_: Exception) {}
        return true
    }

    @Throws(IOException::class)
    fun saveBitmapToGallery(name: String, bitmap: Bitmap) {
        var itemUri: Uri? = null
        try {
            try {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                val sdk = Build.VERSION.SDK_INT
                // On Android 10 and later the item goes into "Pictures" under a subfolder and
                // stays pending, hidden from other apps, until it is published below.
                if (sdk >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/运动大师")
                    values.put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val inserted = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                itemUri = inserted
                if (inserted == null) {
                    throw IOException("MediaStore insertion failed")
                }
                contentResolver.openOutputStream(inserted, "w").use { output ->
                    if (output == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw IOException("PNG write failed")
                    }
                }
                // The file is checked before publishing and again after, so a file damaged by
                // publishing is also caught.
                verifyPngReadback(inserted)
                if (sdk >= Build.VERSION_CODES.Q) {
                    val publish = ContentValues()
                    publish.put(MediaStore.Images.Media.IS_PENDING, 0)
                    if (contentResolver.update(inserted, publish, null, null) <= 0) {
                        throw IOException("MediaStore publish failed")
                    }
                }
                verifyPngReadback(inserted)
            } catch (cause: RuntimeException) {
                throw IOException("MediaStore access failed", cause)
            }
        } catch (error: Throwable) {
            // Remove the partially written item before rethrowing.
            val created = itemUri
            if (created != null) {
                try {
                    contentResolver.delete(created, null, null)
                } catch (_: Exception) {}
            }
            throw error
        }
    }

    @Throws(IOException::class)
    fun verifyPngReadback(uri: Uri) {
        // The first stream checks that the first eight bytes are the PNG signature. The second
        // stream fully decodes the image to confirm it has a positive size.
        contentResolver.openInputStream(uri).use { input ->
            if (input == null) {
                throw IOException("PNG readback stream unavailable")
            }
            // PNG file signature.
            val signature = byteArrayOf(
                0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
                0x0d, 0x0a, 0x1a, 0x0a
            )
            if (!signature.all { input.read() == it.toInt() and 0xff }) {
                throw IOException("not a PNG")
            }
        }
        contentResolver.openInputStream(uri).use { input ->
            if (input == null) {
                throw IOException("PNG readback stream unavailable")
            }
            val readback = BitmapFactory.decodeStream(input)
            if (readback == null || readback.width <= 0 || readback.height <= 0) {
                throw IOException("PNG readback failed")
            }
            readback.recycle()
        }
    }

    fun deleteUriQuietly(uri: Uri) {
        try {
            // A document URI is removed through the documents provider first. If that is not
            // possible, a plain resolver delete is tried. Both failures are ignored.
            if (DocumentsContract.isDocumentUri(this, uri) &&
                DocumentsContract.deleteDocument(contentResolver, uri)
            ) return
        } catch (_: Exception) {}
        try {
            contentResolver.delete(uri, null, null)
        } catch (_: Exception) {}
    }

    fun dpToPx(dp: Int): Int {
        // Example: 116 dp at density 2.75 gives round(319.0) = 319 px.
        return Math.round(dp * resources.displayMetrics.density)
    }

    fun dismissAndFinish() {
        // Marks the screen dead and hides its content at once.
        sessionInvalid = true
        findViewById<View>(android.R.id.content).visibility = View.INVISIBLE
        progressDialog?.dismiss()
        discardPendingDocument()
        // While the document picker is open the screen does not finish, so that picker's result
        // can still arrive.
        if (!documentPickerPending) finish()
    }

    fun discardPendingDocument() {
        val uri = pendingDocument
        // The field is cleared before deleting, so a second call cannot delete the same URI twice.
        pendingDocument = null
        if (uri != null) deleteUriQuietly(uri)
    }

    fun hasLiveSession(): Boolean {
        // Live means the screen is not finishing or destroyed, and the stored account is still
        // current for the session.
        if (!isFinishing && !isDestroyed) {
            val owner = credentials
            if (owner != null && owner.isCurrent(session)) {
                return true
            }
        }
        return false
    }

    fun isSessionValid(): Boolean {
        // A signed-in owner defers to `hasLiveSession`. Without credentials, only the
        // "guest:local" namespace qualifies, and only while the session is a guest that
        // `AppSupport` confirms is the current user.
        if (!sessionInvalid && !isFinishing && !isDestroyed) {
            if (credentials != null) {
                return hasLiveSession()
            }
            if ("guest:local" == ownerNamespace) {
                val store = session
                if (store != null && store.isGuest() && AppSupport.isCurrentUser(store, ownerNamespace)) {
                    return true
                }
            }
        }
        return false
    }

    fun flushPendingDocument() {
        // The pending document is written only when nothing is busy, the session is valid, both
        // models are ready, nothing is publishing and the screen is resumed.
        if (pendingDocument == null || busy || !isSessionValid()) return
        val poster = posterViewModel
        if (poster == null || !poster.isReady()) return
        val model = shareViewModel
        if (model != null && model.started && noPhotos && !publishing &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            val uri = pendingDocument
            // The write runs as `TaskRunnable` mode 4 through the same queue as the share buttons.
            runWhenSessionReady(TaskRunnable(this, 4, uri))
        }
    }

    fun runWhenSessionReady(runnable: Runnable) {
        // A call while another action is busy, or while the screen is not ready, is silently
        // dropped.
        if (isSessionValid() && isReadyToShare() && !busy) {
            // Set before any wait so a second tap cannot queue another action.
            busy = true
            setControlsEnabled(false)
            val poster = posterViewModel!!
            val task = TaskRunnable(this, 5, runnable)
            if (poster.isBound() && poster.isReady()) {
                // The task waits (about once a frame, for up to 3 s) until the poster is laid out.
                val waitForLayout = Runnable {
                    // The 3-second deadline is taken when the wait starts, which is after any
                    // rebind has finished.
                    val pending = PendingAction(this, android.os.SystemClock.uptimeMillis() + 3000L, task)
                    layoutRunnable = pending
                    pending.run()
                }
                if (!poster.needsRebind()) {
                    waitForLayout.run()
                } else {
                    poster.rebind(waitForLayout)
                }
            } else {
                // A poster that is not bound and ready gives up at once and re-enables the
                // controls.
                busy = false
                setControlsEnabled(true)
            }
        }
    }


    /**
     * The automatic action of the intent ("share_action"), or target when given: it runs like the
     * matching button once the poster is ready.
     */
    fun shareImageToApp(target: String?) {
        // No target and no intent action means nothing runs.
        val action = target ?: intent.getStringExtra("share_action") ?: return
        performActionWhenReady(action)
    }

    /** The click handlers' name for a usable screen: a live, valid session. */
    fun isActive(): Boolean = isSessionValid()

    /** A photo picked and loaded: the share buttons and undo button follow the new list. */
    fun onPhotoAdded() {
        // Refreshes the undo button, the auto-share button and the share controls.
        updateUndoButton(true)
        updateShareButton()
        setControlsEnabled(true)
    }

    /**
     * A share belongs to an owner namespace: "guest:local" or an account namespace the signed-in
     * session may open.
     */
    fun isOwnerNamespace(namespace: String?): Boolean {
        // An empty or missing namespace, or no session, fails. The guest namespace matches only a
        // guest session, and any other namespace must be owned by the session's account.
        if (namespace == null || namespace.isEmpty()) return false
        val store = session ?: return false
        if ("guest:local" == namespace) return store.isGuest()
        val account = Account.from(store) ?: return false
        return account.ownsNamespace(namespace)
    }

    /** The last four digits of a phone number ("****" when shorter). */
    fun phoneTail(phone: String): String {
        // Non-digits are dropped first. Example: digits 12345678 give "5678", and a value with
        // fewer than four digits gives "****".
        val digits = phone.filter { it.isDigit() }
        return if (digits.length >= 4) digits.substring(digits.length - 4) else "****"
    }

    /** The [lat, lng, alt] points of a "track" extra; unreadable entries become null. */
    fun parseTrackPoints(track: String?): List<DoubleArray?> {
        val points = ArrayList<DoubleArray?>()
        // An empty or missing track gives an empty list. Malformed JSON also clears everything
        // parsed so far, so callers see no track.
        if (track == null || track.isEmpty()) return points
        try {
            val array = JSONArray(track)
            for (index in 0 until array.length()) {
                val point = array.optJSONArray(index)
                if (point != null && point.length() >= 2 && point.opt(0) is Number && point.opt(1) is Number) {
                    // A missing altitude defaults to 0.0. Unreadable entries stay as null so later
                    // code can tell where they were.
                    points.add(doubleArrayOf(point.optDouble(0), point.optDouble(1), point.optDouble(2, 0.0)))
                } else {
                    points.add(null)
                }
            }
        } catch (_: Exception) {
            points.clear()
        }
        return points
    }

    /**
     * The track as map points with the privacy areas cut out: every point within 500 m of a centre
     * (pairs of lat, lng in centers) and every unreadable point is dropped.
     */
    fun maskTrack(points: List<DoubleArray?>, centers: DoubleArray?): ArrayList<DoubleArray> =
        AppSupport.applyPrivacyZones(points, centers)
}
