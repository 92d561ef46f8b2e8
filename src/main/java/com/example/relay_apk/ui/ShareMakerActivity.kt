/*
 * Builds a share poster for one run, for the owner named in the launch intent. The owner can pick
 * a metric template, up to six content photos, a tagline and a rider mass, and the screen then
 * opens ShareCardActivity with those choices. onCreate checks the owner namespace and, after
 * recreation, the saved user id and token hash. It then restores the template, tab and photos from
 * saved state or from the run's PosterEditorStore. refreshPhotos and refreshMetricButtons redraw
 * from the shared fields photoUris, photoUri, template, heartRate and privacyTrack, and
 * isEnabledFor gates every template on the RunRequest view model being ready. onResume and
 * launchShareCard check the session again before acting, and bitmaps are recycled on each photo
 * refresh and in onDestroy.
 */
package com.example.relay_apk.ui

import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.session.Account
import app.session.SessionManager
import com.example.relay_apk.R
import com.google.android.material.button.MaterialButton
import app.journey.ActionClickListener
import app.journey.TextJoiner
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import org.json.JSONArray
import app.plan.PosterEditorStore
import app.achievements.AppSupport
import app.relay.Utils
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

class ShareMakerActivity : androidx.appcompat.app.l_2() {
    var session: SessionManager? = null
    var account: Account? = null
    /**
     * Comes from the share_owner_namespace extra; isSessionValid compares it with the live
     * session, and without an account it is accepted only when it equals guest:local.
     */
    @JvmField var ownerNamespace: String? = null
    /**
     * The selected metric key, one of metricKeys; it is restored from saved state or the store,
     * and refreshMetricButtons replaces it when the run is ready but this key has no data.
     */
    var template: String? = null
    /** The cover photo (the first of photoUris); the buttons name it currentPoster. */
    @JvmField var currentPoster: Uri? = null
    var photoUri: Uri?
        get() = currentPoster
        set(value) { currentPoster = value }
    /**
     * The cover preview, loaded with 1024 where the thumbnails use 256; it is recycled and
     * replaced on each refreshPhotos and in onDestroy.
     */
    var photoBitmap: Bitmap? = null
    /**
     * Saved as maker_tab, so a recreated screen reopens the same tab.
     */
    var showPhotoTab: Boolean = false
    /** The run has a track to share (2 or more points); the state observer names it hasMultipleEntries. */
    @JvmField var hasMultipleEntries: Boolean = false
    /**
     * Set once in onCreate from isValidTrack and passed to hasMetric as the track flag.
     */
    var privacyTrack: Boolean
        get() = hasMultipleEntries
        set(value) { hasMultipleEntries = value }
    /** The run this poster is made from; the buttons name it posterEditor. */
    @JvmField var posterEditor: RunRequest? = null
    var runRequest: RunRequest?
        get() = posterEditor
        set(value) { posterEditor = value }
    /** The full-track toggle; the state observer names it trackToggle. */
    @JvmField var trackToggle: ShareRouteButton? = null
    /**
     * Built in onCreate on btnShareMakerPickPhoto and closed in onDestroy.
     */
    var photoPicker: ShareRouteButton?
        get() = trackToggle
        set(value) { trackToggle = value }
    /** The run's kcal, rounded (the "burn" metric); the state observer names it roundedKcal. */
    @JvmField var roundedKcal: Int? = null
    /**
     * Reads and writes roundedKcal; this is the value that metricValue and hasMetric receive.
     */
    var heartRate: Int?
        get() = roundedKcal
        set(value) { roundedKcal = value }
    /** The system photo picker; the buttons name it imagePicker. */
    @JvmField var imagePicker: ActivityResultLauncher<String>? = null
    /**
     * Registered in onCreate.
     */
    var photoLauncher: ActivityResultLauncher<String>?
        get() = imagePicker
        set(value) { imagePicker = value }
    /**
     * The fpsr_session preferences, opened at the end of onCreate; prefsListener is registered on
     * them only between onStart and onStop.
     */
    var prefs: SharedPreferences? = null
    /** This run's stored poster settings; the buttons name it shareState. */
    @JvmField var shareState: PosterEditorStore? = null
    var posterStore: PosterEditorStore?
        get() = shareState
        set(value) { shareState = value }
    /**
     * Parallel to metricButtonIds: key i belongs to button i. Both hold eight entries, so a new
     * metric needs an entry in each at the same position.
     */
    val metricKeys: Array<kotlin.String?> = arrayOf<kotlin.String?>(
        "km", "time", "burn", "route", "photo", "rank", "ride_speed", "ride_power_estimate"
    )
    val metricButtonIds: IntArray = intArrayOf(
        R.id.btnMetricKm, R.id.btnMetricTime, R.id.btnMetricBurn,
        R.id.btnMetricRoute, R.id.btnMetricPhoto, R.id.btnMetricRank,
        R.id.btnMetricRideSpeed, R.id.btnMetricPower
    )
    /**
     * Ordered list whose first entry is the cover; refreshPhotos removes entries that fail to
     * decode, and onCreate restores at most six.
     */
    @JvmField val photoUris: MutableList<Uri?> = ArrayList<Uri?>()
    /** The same list: each photo is a copy this screen wrote into the run's poster folder. */
    @JvmField val generatedUris: MutableList<Uri?> = photoUris
    /**
     * The thumbnails shown in the gallery, kept here so they can be recycled before the next
     * refresh and in onDestroy.
     */
    val photoBitmaps: MutableList<Bitmap?> = ArrayList<Bitmap?>()
    val prefsListener: PrefsChangeListener = PrefsChangeListener(12, this)

    /**
     * Returns false once the activity is finishing or destroyed, when there is no session, or when
     * ownerNamespace is no longer active. With an account, that account must still be current for
     * the session; without one, the owner must be guest:local and the session a guest session.
     */
    fun isSessionValid(): Boolean {
        if (isFinishing() || isDestroyed()) return false
        val currentSession = session ?: return false
        if (!AppSupport.isActiveNamespace(currentSession, ownerNamespace)) return false
        val currentAccount = account
        return if (currentAccount != null) currentAccount.isCurrent(currentSession) else "guest:local" == ownerNamespace &&
                currentSession.isGuest()
    }

    /**
     * Converts each URI in list order, so index 0 is the cover; this list is what gets saved,
     * stored and compared in onResume.
     */
    fun photoUriStrings(): ArrayList<kotlin.String?>? {
        val result = ArrayList<kotlin.String?>()
        for (uri in photoUris) result.add(uri.toString())
        return result
    }

    /**
     * Reads the km, unit, time and ride-speed values from the launch extras on every call, and
     * estimates power from whatever mass is typed in the mass field at that moment.
     */
    fun refreshMetricButtons() {
        val km = getIntent().getStringExtra("km")
        val primaryUnit = getIntent().getStringExtra("primary_unit")
        val time = getIntent().getStringExtra("time")
        // NaN marks a missing ride speed; isFinite below turns it into null for the helper.
        val rideSpeed = getIntent().getDoubleExtra("ride_fast_speed_kmh", Double.Companion.NaN)
        val power = RunShareHelper.estimatePowerWatts(rideSpeed, massKg())

        // The ride label is hidden only when there is neither a measured power extra nor a finite
        // speed; for example, speed NaN with no ride_measured_power_w gives GONE.
        val rideDataMissing = !getIntent().hasExtra("ride_measured_power_w") && !rideSpeed.isFinite()
        findViewById<View>(R.id.labelShareMakerRide).setVisibility(if (rideDataMissing) View.GONE else View.VISIBLE)

        // Fall back to a template that has data for this run.
        if (runRequest?.isReady() == true && !isEnabledFor(template)) {
            // km is preferred. time is taken even if it also lacks data, and then the open and
            // share buttons stay disabled below.
            template = if (isEnabledFor("km")) "km" else "time"
        }

        for (index in metricButtonIds.indices) {
            val key = metricKeys[index]
            val button = findViewById<MaterialButton>(metricButtonIds[index])
            val enabled = isEnabledFor(key)

            val metric = RunShareHelper.metricValue(
                key,
                km,
                primaryUnit,
                time,
                heartRate,
                if (rideSpeed.isFinite()) rideSpeed else null,
                power
            )

            // Enabled buttons show the value and its unit; disabled ones show a reason for each
            // key, such as asking for a photo, no shareable track, no valid ride speed segment, or
            // a missing total rider and bike mass.
            val valueText = if (enabled) metric.value + " " + metric.unit
            else if ("photo" == key) "先添加图片"
            else if ("route" == key) "暂无可分享轨迹"
            else if ("ride_speed" == key) "暂无有效骑行速度分段"
            else if ("ride_power_estimate" == key) "需有效分段和人+车总质量"
            else if ("rank" == key) "暂无可信名次"
            else "暂无可信数据"

            button.setText(RunShareHelper.metricLabel(key) + "\n" + valueText)
            button.setEnabled(enabled)
            // A button is marked selected only when it is both enabled and the current template,
            // so a template without data shows no selection.
            button.setSelected(enabled && key == template)
            button.setAlpha(if (enabled) 1.0f else 0.48f)
            // The selected button gets about 2 dp of stroke and the others 1 dp; at density 2.75
            // that is round(5.5)=6 px against round(2.75)=3 px.
            button.setStrokeWidth(
                if (key == template && enabled)
                    Math.round(getResources().getDisplayMetrics().density * 2f)
                else Math.round(getResources().getDisplayMetrics().density)
            )
            button.setStrokeColor(
                ColorStateList.valueOf(
                    getColor(if (key == template && enabled) R.color.cyan_500 else R.color.line)
                )
            )
        }

        // Open and share follow the template's availability, so they stay off until the run is
        // ready and the template has data.
        findViewById<View>(R.id.btnShareMakerOpenCard).setEnabled(isEnabledFor(template))
        findViewById<View>(R.id.btnShareMakerShareImage).setEnabled(isEnabledFor(template))
    }

    fun refreshPhotos() {
        val imagePreview = findViewById<ImageView>(R.id.imgShareMakerPhoto)
        val gallery = findViewById<LinearLayout>(R.id.layoutShareMakerPhotos)

        // The views are cleared before the bitmaps are recycled, so no ImageView still draws a
        // recycled bitmap.
        imagePreview.setImageDrawable(null)
        gallery.removeAllViews()

        if (photoBitmap != null) {
            photoBitmap!!.recycle()
            photoBitmap = null
        }
        for (photoBitmapRecycle in photoBitmaps) {
            photoBitmapRecycle!!.recycle()
        }
        photoBitmaps.clear()

        // Drop photos that can no longer be decoded.
        for (index in photoUris.size - 1 downTo 0) {
            var loadedBitmap: Bitmap? = null
            try {
                // Exceptions and OutOfMemoryError alike count as a failed decode, so the photo is
                // dropped instead of the screen crashing.
                loadedBitmap = RunShareHelper.loadBitmap(this, photoUris[index], 256)
            } catch (ignored: Exception) {
            } catch (ignored: OutOfMemoryError) {
            }
            if (loadedBitmap == null) {
                photoUris.removeAt(index)
            } else {
                // This probe only tests that the photo decodes and is recycled at once; the
                // thumbnails are decoded again below.
                loadedBitmap.recycle()
            }
        }

        // The first surviving photo becomes the cover, and the pruned list is written back to the
        // store, so the onResume comparison sees the same list.
        photoUri = if (photoUris.isEmpty()) null else photoUris[0]
        posterStore!!.setPhotoUris(photoUriStrings())

        if (photoUri != null) {
            try {
                // A failed load leaves photoBitmap null, and no image is set on the preview.
                photoBitmap = RunShareHelper.loadBitmap(this, photoUri, 1024)
            } catch (e: Exception) {
                photoBitmap = null
            } catch (e: OutOfMemoryError) {
                photoBitmap = null
            }
            if (photoBitmap != null) {
                imagePreview.setImageBitmap(photoBitmap)
                imagePreview.setVisibility(View.VISIBLE)
            }
        } else {
            imagePreview.setVisibility(View.GONE)
        }

        // The loop index is the position in photoUris, which the remove listener receives. A photo
        // whose thumbnail fails here gets no gallery item but stays in the list.
        for (index in photoUris.indices) {
            var thumbnail: Bitmap? = null
            try {
                thumbnail = RunShareHelper.loadBitmap(this, photoUris[index], 256)
            } catch (ignored: Exception) {
            } catch (ignored: OutOfMemoryError) {
            }
            if (thumbnail != null) {
                photoBitmaps.add(thumbnail)
                val itemContainer = LinearLayout(this)
                itemContainer.setOrientation(LinearLayout.VERTICAL)
                // Each item is 84 by 116 dp with an 8 dp end margin; the image fills the width (-1
                // is MATCH_PARENT) and takes 82 dp of height.
                val itemParams = LinearLayout.LayoutParams(dp(84), dp(116))
                itemParams.setMarginEnd(dp(8))

                val imageView = ImageView(this)
                imageView.setImageBitmap(thumbnail)
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                itemContainer.addView(imageView, LinearLayout.LayoutParams(-1, dp(82)))

                val removeButton = TextView(this)
                // The label starts with the 1-based position, so the third photo reads 3 followed
                // by the translated remove text.
                Utils.setLocalizedText(LanguageText.app, " · 移除", StringBuilder().append(index + 1), removeButton)
                removeButton.setTextColor(getColor(R.color.cyan_500))
                removeButton.setTextSize(11f)
                removeButton.setContentDescription(
                    LanguageStrings.translate(LanguageText.app, "移除第 ") + (index + 1) +
                            LanguageStrings.translate(LanguageText.app, " 张照片")
                )
                // The listener is built with this item's index in photoUris.
                removeButton.setOnClickListener(MultiActionClickListener(this, index, 0))
                itemContainer.addView(removeButton)

                gallery.addView(itemContainer, itemParams)
            }
        }

        gallery.setVisibility(if (photoUris.isEmpty()) View.GONE else View.VISIBLE)
        val emptyHint = findViewById<TextView>(R.id.tvShareMakerPhotoUri)
        if (photoUris.isEmpty()) {
            emptyHint.setText(LanguageStrings.translate(LanguageText.app, "未选择图片 · 只从系统选择器读取，不上传"))
        } else {
            // With two photos this reads as the translated selected text, then 2, then the
            // translated "/ 6" remainder.
            emptyHint.setText(
                TextJoiner.appendTranslated(
                    LanguageText.app,
                    " / 6 张 · 可逐张移除，仅本机预览",
                    StringBuilder().append(LanguageStrings.translate(LanguageText.app, "已选择 ")).append(photoUris.size)
                )
            )
        }
        val addPhotoButton = findViewById<MaterialButton>(R.id.btnShareMakerAddPhoto)
        // At six or more photos, the add button changes its text and is disabled, matching the
        // six-photo cap applied on restore.
        addPhotoButton.setText(
            LanguageStrings.translate(
                LanguageText.app,
                if (photoUris.size >= 6) "已达到 6 张上限"
                else "添加图片（最多 6 张）"
            )
        )
        findViewById<View>(R.id.btnShareMakerAddPhoto).setEnabled(
            if (photoUris.size >= 6) false else true
        )
        findViewById<View>(R.id.btnShareMakerClearPhoto).setVisibility(
            if (photoUris.isEmpty()) View.GONE else View.VISIBLE
        )
    }

    /** The buttons' name for setTab: true shows the photo editor, false the data poster. */
    fun setLayoutMode(photo: Boolean) = setTab(photo)

    fun setTab(photo: Boolean) {
        showPhotoTab = photo
        // true hides the data-poster scroll and shows the photo layout. The two tab buttons get
        // the selected state and the cyan stroke in opposite ways, so exactly one looks active.
        findViewById<View>(R.id.scrollShareMakerImage).setVisibility(if (photo) View.GONE else View.VISIBLE)
        findViewById<View>(R.id.layoutShareMakerPhoto).setVisibility(if (photo) View.VISIBLE else View.GONE)
        findViewById<View>(R.id.btnShareMakerImageTab).setSelected(!photo)
        findViewById<View>(R.id.btnShareMakerPhotoTab).setSelected(photo)

        val imageTab = findViewById<MaterialButton>(R.id.btnShareMakerImageTab)
        val photoTab = findViewById<MaterialButton>(R.id.btnShareMakerPhotoTab)
        imageTab.setStrokeColor(ColorStateList.valueOf(getColor(if (photo) R.color.line else R.color.cyan_500)))
        photoTab.setStrokeColor(ColorStateList.valueOf(getColor(if (!photo) R.color.line else R.color.cyan_500)))
    }

    /** The share maker's source (this owner's session) is still there; see isSessionValid. */
    fun isSourceAvailable(): Boolean = isSessionValid()

    /** The state observer's name for isSessionValid. */
    fun isAlive(): Boolean = isSessionValid()

    /** The state observer's name for refreshMetricButtons (kcal, track and readiness changed). */
    fun refreshViews() = refreshMetricButtons()

    /** The buttons' names for redrawing the photos and the metric buttons. */
    fun refreshPreview() = refreshPhotos()

    /**
     * Another name for refreshMetricButtons.
     */
    fun updateControls() = refreshMetricButtons()

    /** The photo items handed on to the stored poster settings, as photoUriStrings. */
    fun collectItems(): ArrayList<kotlin.String?>? = photoUriStrings()

    /** Opens the poster card with the chosen template and options; see launchShareCard. */
    fun showOptions() = launchShareCard()

    /**
     * A template is usable only when the RunRequest is ready and RunShareHelper.hasMetric finds
     * data for it. hasMetric is fed the launch extras, the kcal value, the track flag, whether a
     * cover exists, the finite ride speed, and the power estimate from the typed mass.
     */
    fun isEnabledFor(metricKey: String?): Boolean {
        val rideSpeed = getIntent().getDoubleExtra("ride_fast_speed_kmh", Double.Companion.NaN)
        return runRequest?.isReady() == true && RunShareHelper.hasMetric(
            metricKey,
            getIntent().getStringExtra("km"),
            getIntent().getStringExtra("primary_unit"),
            getIntent().getStringExtra("time"),
            heartRate,
            privacyTrack,
            photoUri != null,
            if (rideSpeed.isFinite()) rideSpeed else null,
            RunShareHelper.estimatePowerWatts(rideSpeed, massKg())
        )
    }

    /**
     * Returns the lowercase hex SHA-256 of the account token as UTF-8, 64 characters long, or
     * guest when there is no account. onSaveInstanceState stores it and onCreate compares it, so a
     * recreated screen closes if the token changed.
     */
    fun tokenStamp(): String {
        if (account == null) return "guest"
        try {
            val digest = MessageDigest.getInstance("SHA-256").digest(account!!.token.toByteArray(StandardCharsets.UTF_8))
            val out = StringBuilder()
            for (b in digest) {
                // Masking with 0xff keeps negative bytes as two hex digits; for example, the byte
                // -1 prints as ff.
                out.append(String.format(Locale.ROOT, "%02x", b.toInt() and 0xff))
            }
            return out.toString()
        } catch (error: NoSuchAlgorithmException) {
            // Turns the checked exception into an unchecked one, so callers get a stamp or an
            // exception and never a partial value.
            throw IllegalStateException("SHA-256 unavailable", error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_maker)

        session = SessionManager(this)
        account = Account.fromSession(session)
        ownerNamespace = getIntent().getStringExtra("share_owner_namespace")
        // Finishes at once when the namespace extra is invalid or not the active one, before any
        // view model, store or listener is created.
        if (!AppSupport.isValidNamespace(ownerNamespace) ||
            !AppSupport.isActiveNamespace(session, ownerNamespace)
        ) {
            finish()
            return
        }

        // On recreation, the saved namespace, user id (-1 without an account) and token stamp must
        // all match the current ones, otherwise the screen closes instead of restoring state saved
        // under other credentials.
        if (savedInstanceState != null) {
            if (ownerNamespace != savedInstanceState.getString("maker_owner_namespace")) {
                finish()
                return
            }
            val savedUserId = savedInstanceState.getLong("maker_owner_user", -1L)
            val currentUserId = if (account == null) -1L else account!!.userId
            if (savedUserId != currentUserId ||
                tokenStamp() != savedInstanceState.getString("maker_token_stamp", "")
            ) {
                finish()
                return
            }
        }

        // RunRequest lives in this activity's ViewModelStore, so it survives configuration changes
        // alongside the saved bundle.
        val viewModelProvider = ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)
        runRequest = viewModelProvider.get(RunRequest::class.java)

        // Restore the recording start time from the saved state.
        savedInstanceState?.let {
            val startMs = it.getLong("share_record_started_at_ms", 0L)
            if (startMs > 0L) {
                // Only a positive saved value is copied back, and before initialize reads the
                // intent, so the run keeps its start time across recreation.
                getIntent().putExtra("record_started_at_ms", startMs)
            }
        }

        runRequest!!.initialize(getIntent())
        privacyTrack = isValidTrack(
            getIntent().getStringExtra("track"),
            getIntent().getDoubleArrayExtra("track_privacy_centers")
        )

        posterStore = PosterEditorStore.fromIntent(this, ownerNamespace, getIntent())
        // A fresh start takes the stored template; after recreation the saved one wins, with the
        // stored template as the default.
        template = if (savedInstanceState == null) posterStore!!.getTemplate() else savedInstanceState.getString("maker_template", posterStore!!.getTemplate())

        showPhotoTab = savedInstanceState != null && savedInstanceState.getBoolean("maker_tab")

        val savedPhotos = ArrayList<kotlin.String?>()
        // A fresh start reads the store's list. After recreation maker_photos is read, and when it
        // is absent the single maker_photo string is used instead.
        val rawPhotos: List<String?>? = if (savedInstanceState == null) storedPhotoUris() else savedInstanceState.getStringArrayList("maker_photos")

        if (rawPhotos != null) {
            savedPhotos.addAll(rawPhotos)
        } else {
            val legacyUriStr = if (savedInstanceState == null) {
                val storedList = storedPhotoUris()
                if (storedList.isEmpty()) null else storedList[0]
            } else {
                savedInstanceState.getString("maker_photo")
            }
            if (legacyUriStr != null) {
                savedPhotos.add(legacyUriStr)
            }
        }

        for (pathStr in savedPhotos) {
            // Only content URIs are kept, at most six and in order; eight saved strings where one
            // is a file URI keep the first six content URIs.
            if (pathStr != null && "content" == Uri.parse(pathStr).getScheme() && photoUris.size < 6) {
                photoUris.add(Uri.parse(pathStr))
            }
        }
        photoUri = if (photoUris.isEmpty()) null else photoUris[0]

        // registerForActivityResult has to be called before the activity is started, which is why
        // it happens here in onCreate.
        photoLauncher = registerForActivityResult(
            androidx.fragment.app.G_2(1),
            MultiCallbackHandler(18, this)
        )

        // Each metric button is given its key from the parallel arrays.
        for (index in metricButtonIds.indices) {
            val key = metricKeys[index]
            findViewById<View>(metricButtonIds[index]).setOnClickListener(
                ActionClickListener(this, 19, key)
            )
        }

        findViewById<View>(R.id.btnShareMakerBack).setOnClickListener(
            ShareMakerClickListener(this, 5)
        )
        findViewById<View>(R.id.btnShareMakerOpenCard).setOnClickListener(
            ShareMakerClickListener(this, 6)
        )
        findViewById<View>(R.id.btnShareMakerShareImage).setOnClickListener(
            ShareMakerClickListener(this, 7)
        )
        findViewById<View>(R.id.btnShareMakerClose).setOnClickListener(
            ShareMakerClickListener(this, 8)
        )

        photoPicker = ShareRouteButton(
            this,
            R.id.btnShareMakerPickPhoto,
            ActivityCondition(this, 4),
            SettingsConsumer(this, 4)
        )

        findViewById<View>(R.id.btnShareMakerImageTab).setOnClickListener(
            ShareMakerClickListener(this, 0)
        )
        findViewById<View>(R.id.btnShareMakerPhotoTab).setOnClickListener(
            ShareMakerClickListener(this, 1)
        )
        findViewById<View>(R.id.btnShareMakerAddPhoto).setOnClickListener(
            ShareMakerClickListener(this, 2)
        )
        findViewById<View>(R.id.btnShareMakerClearPhoto).setOnClickListener(
            ShareMakerClickListener(this, 3)
        )

        val taglineEdit = findViewById<EditText?>(R.id.etShareMakerTagline)
        // The tagline and mass fields are preloaded only on a fresh start; after recreation the
        // EditTexts restore their own text from view state.
        if (savedInstanceState == null) taglineEdit!!.setText(posterStore!!.getTagline())

        val massEdit = findViewById<EditText?>(R.id.etShareMakerMass)
        val storedMass = posterStore!!.getMassKg()
        // A stored mass is shown only inside 40 to 180 kg; 0.0 or 250.0 leaves the field empty.
        if (savedInstanceState == null && storedMass >= 40.0 && storedMass <= 180.0) {
            massEdit!!.setText(storedMass.toString())
        }
        massEdit!!.addTextChangedListener(androidx.appcompat.widget.Q0_2(4, this))

        // Photos are refreshed before the metrics because refreshPhotos sets photoUri, which
        // isEnabledFor reads for the photo template.
        refreshPhotos()
        setTab(showPhotoTab)
        refreshMetricButtons()

        prefs = getSharedPreferences("fpsr_session", MODE_PRIVATE)
        // A cyan 14 sp TextView with 14 dp padding, inserted as the second child of the layout
        // root; the state observer receives it.
        val stateLossIndicator = TextView(this)
        stateLossIndicator.setTextColor(getColor(R.color.cyan_500))
        stateLossIndicator.setTextSize(14f)
        val stateLossPadding: Int = Math.round(
            getResources().getDisplayMetrics().density * 14
        )
        stateLossIndicator.setPadding(
            stateLossPadding,
            stateLossPadding,
            stateLossPadding,
            stateLossPadding
        )
        stateLossIndicator.setOnClickListener(
            ShareMakerClickListener(this, 4)
        )
        // Requires the content view's first child to be a LinearLayout; otherwise the cast or the
        // non-null assertion throws.
        val makerContainer = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as LinearLayout?
        makerContainer!!.addView(stateLossIndicator, 1)

        // The observer is attached last, so every view and field it updates already exists.
        runRequest!!.state.observe(this, ShareMakerStateObserver(this, stateLossIndicator))
    }

    override fun onDestroy() {
        photoPicker?.close()
        if (photoBitmap != null) {
            // The preview is cleared before its bitmap is recycled, and the same is done for the
            // gallery thumbnails below.
            findViewById<ImageView>(R.id.imgShareMakerPhoto).setImageDrawable(null)
            photoBitmap!!.recycle()
            photoBitmap = null
        }
        findViewById<LinearLayout>(R.id.layoutShareMakerPhotos).removeAllViews()
        for (photoBitmapRecycle in photoBitmaps) {
            photoBitmapRecycle!!.recycle()
        }
        photoBitmaps.clear()
        photoUris.clear()
        photoUri = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (!isSessionValid()) {
            finish()
            return
        }
        // A rebind is requested only when the view model reports that it needs one and is ready.
        runRequest?.takeIf { it.needsRebind() && it.isReady() }?.rebind(null)
        // Screens with neither a positive local run id nor a positive server run id stop here,
        // after the session check and rebind.
        if (getIntent().getLongExtra("share_local_run_id", 0L) <= 0L &&
            getIntent().getLongExtra("server_run_id", 0L) <= 0L
        ) return

        val persistedUris = storedPhotoUris()
        // When the stored list equals the current one nothing is redrawn; otherwise the stored
        // list replaces the in-memory photos and both views are refreshed.
        if (persistedUris == photoUriStrings()) return

        photoUris.clear()
        for (uriStr in persistedUris) {
            photoUris.add(Uri.parse(uriStr))
        }
        refreshPhotos()
        refreshMetricButtons()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("maker_owner_namespace", ownerNamespace)
        // Writes the owner checks that onCreate compares, using -1 without an account, together
        // with the UI choices; maker_photo is written only when there is a cover.
        outState.putLong("maker_owner_user", if (account == null) -1L else account!!.userId)
        outState.putString("maker_token_stamp", tokenStamp())
        outState.putLong(
            "share_record_started_at_ms",
            getIntent().getLongExtra("record_started_at_ms", 0L)
        )
        outState.putString("maker_template", template)
        outState.putBoolean("maker_tab", showPhotoTab)
        outState.putStringArrayList("maker_photos", photoUriStrings())
        if (photoUri != null) outState.putString("maker_photo", photoUri.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The listener is active only while started, and onStop removes it.
        if (prefs != null) prefs!!.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onStop() {
        if (prefs != null) prefs!!.unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onStop()
    }

    /** The photo URIs the poster store keeps for this run, as strings. */
    fun storedPhotoUris(): List<String> {
        // With no store the list is empty.
        val stored = posterStore?.getPhotoUris() ?: return emptyList()
        return stored.map { it.toString() }
    }

    fun dp(value: Int): Int {
        // For example, 84 at density 3.0 gives 252 px.
        return Math.round(getResources().getDisplayMetrics().density * value)
    }

    fun massKg(): Double {
        val massEdit = findViewById<EditText?>(R.id.etShareMakerMass)
            ?: return 0.0
        // Returns 0.0 when the field is missing, empty or not a number; " 72.5 " gives 72.5 after
        // trimming.
        return try {
            massEdit!!.getText().toString().trim().toDouble()
        } catch (error: NumberFormatException) {
            0.0
        }
    }

    fun launchShareCard() {
        if (!isSessionValid()) {
            finish()
            return
        }
        if (!isEnabledFor(template)) {
            Toast.makeText(
                this,
                LanguageStrings.translate(LanguageText.app, "此模板缺少本次运动的真实数据"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Copies every launch extra into the card intent, drops share_action, then adds the
        // template, tagline, mass and hidden-devices JSON.
        val intent = Intent(this, ShareCardActivity::class.java).putExtras(getIntent())
        intent.removeExtra("share_action")
        intent.putExtra("share_template", template)

        var tagline = findViewById<EditText?>(R.id.etShareMakerTagline)?.text?.toString()?.trim() ?: ""
        // An empty or blank tagline falls back to a fixed default line.
        if (tagline.isEmpty()) tagline = "每一次出发，都算数。"

        intent.putExtra("share_tagline", tagline)
        intent.putExtra("ride_total_mass_kg", massKg())
        intent.putExtra("share_hidden_devices", posterStore!!.getHiddenDevicesJson())
        posterStore!!.setTemplate(template)
        val taglineStore = posterStore!!
        // The tagline and mass are written directly to the store's preferences, under runKey plus
        // a suffix, only while the store is active.
        if (taglineStore.active) {
            (taglineStore.prefs as SharedPreferences).edit()
                .putString((taglineStore.runKey as String) + "tagline", tagline).apply()
        }
        val massStore = posterStore!!
        val mass = massKg()
        if (massStore.active) {
            (massStore.prefs as SharedPreferences).edit()
                .putLong(
                    TextJoiner.concat(StringBuilder(), massStore.runKey as String, "mass_kg"),
                    java.lang.Double.doubleToLongBits(mass)
                )
                .apply()
        }

        // The photo extras and the read flag are added only with a cover. The full list travels as
        // a JSON array string, and the ClipData holds the cover URI.
        if (photoUri != null) {
            intent.putExtra("share_photo_uri", photoUri.toString())
            intent.putExtra("share_photo_uris", JSONArray(photoUriStrings()).toString())
            intent.setClipData(
                ClipData.newUri(getContentResolver(), "海报照片", photoUri)
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    companion object {
        const val DEFAULT_ROLE = 0
        const val DEFAULT_MODE = DEFAULT_ROLE

        @JvmStatic
        fun isValidTrack(track: kotlin.String?, centers: DoubleArray?): Boolean {
            if (track.isNullOrEmpty()) return false
            try {
                val pointsArray = JSONArray(track)
                if (pointsArray.length() < 2 || pointsArray.length() > 100000) return false
                val rawPoints = ArrayList<DoubleArray?>(pointsArray.length())
                for (pointIndex in 0..<pointsArray.length()) {
                    val pointArray = pointsArray.optJSONArray(pointIndex)
                    if (pointArray == null || pointArray.length() < 2 ||
                        pointArray.opt(0) !is Number ||
                        pointArray.opt(1) !is Number ||
                        (pointArray.length() >= 3 && pointArray.opt(2) !is Number)
                    ) {
                        rawPoints.add(null)
                    } else {
                        rawPoints.add(
                            doubleArrayOf(
                                pointArray.optDouble(0),
                                pointArray.optDouble(1),
                                pointArray.optDouble(2, 0.0)
                            )
                        )
                    }
                }
                return AppSupport.applyPrivacyZones(rawPoints, centers).size >= 2
            } catch (ignored: Exception) {
                return false
            }
        }
    }
}
