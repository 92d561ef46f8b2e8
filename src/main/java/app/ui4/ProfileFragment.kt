/*
 * Drives the profile menu screen: the account header, connection status, sport-dependent rows, the
 * stats summary, the growth card, achievements and a photo count. onViewCreated builds the layout
 * once, restacking rows for non-Chinese languages and wiring listeners. onResume redraws the
 * header only when the user id or token has changed, then starts each asynchronous load again.
 * Each load area has its own sequence counter that is bumped before a request and again in
 * onDestroyView, and the value at request time travels with the callback. isStillCurrent and the
 * three session-checking post helpers recheck the view, attachment and session before anything is
 * applied.
 */
package app.ui4

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.e_2
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.achievements.AppSupport
import app.achievements.WeeklyDraftHolder
import app.backup.AppUtils
import app.ble.ActionCallback
import compat.ColorResolver
import app.i18n.LanguageText
import app.plan.PendingCoachChat
import app.plan.RequestCallback
import app.session.Account
import app.session.CoachApiClient
import app.session.SessionManager
import app.journey.TextJoiner
import app.ui.dialog.DialogBuilder
import app.workout.CoachHelpers
import com.example.relay_apk.R
import com.example.relay_apk.ui.LoginActivity
import com.example.relay_apk.ui.RunShareHelper
import com.example.relay_apk.ui.SubScreenActivity
import com.google.android.material.button.MaterialButton
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfileFragment : androidx.fragment.app.u_2() {

    /**
     * User id and token last drawn into the header; onResume compares them with the live session
     * and redraws only on a change. Despite its name, accountName holds the token.
     */
    @JvmField var accountId = 0L
    @JvmField var accountName: String? = null
    /**
     * Bumped by loadSummary, onStop and onDestroyView; isStillCurrent rejects a request whose
     * captured value no longer equals it, so only the newest summary load can pass that check.
     */
    @JvmField var summarySeq = 0L

    // 成就区与照片计数区各自独立的请求序列号
    @JvmField var achievementsSeq = 0L
    /**
     * Bumped in onResume before the photo count thread starts and in onDestroyView; the thread
     * receives the value at start.
     */
    @JvmField var photoSeq = 0L

    // 当前已显示统计数据对应的用户 key、运动类型与 token，三者不变时保留已有数值
    @JvmField var cachedAvatarKey: String? = null
    /**
     * Written only by bindSummary, and cleared both in onResume when the identity changes and in
     * onDestroyView. cachedAvatarKey holds the user key and cachedAccount holds the token.
     */
    @JvmField var cachedSport: String? = null
    @JvmField var cachedAccount: String? = null

    // 成长状态卡的请求序列号
    @JvmField var growthSeq = 0L

    companion object {
        /** 填写成长状态卡的标题、副标题和无障碍描述。 */
        @JvmStatic
        fun bindHeader(view: View, title: String, subtitle: String, description: String) {
            // The description goes onto the settings button, not onto the growth card views.
            view.findViewById<TextView>(R.id.menu_growth_title).text = title
            view.findViewById<TextView>(R.id.menu_growth_body).text = subtitle
            view.findViewById<View>(R.id.menu_settings).contentDescription = description
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Runs once per view. It sets the layout, the header and the listeners; data loading is left
     * to onResume, which always follows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 非中文界面：把菜单行的标题与数值改为上下排列
        if ("zh" != LanguageText.resolveLanguage(requireContext())) {
            // The recursive pass first converts every horizontal layout that holds exactly two
            // TextViews. The row list below handles rows whose title and value sit among other
            // children.
            fixLayoutOrientation(view)
            val rowIds = intArrayOf(
                R.id.menu_profile_data_row,
                R.id.menu_running_map_row,
                R.id.menu_subscription_row,
                R.id.menu_choose_device_row,
                R.id.menu_bluetooth_sensors_row,
                R.id.menu_records_goals_row,
                R.id.menu_device_settings_row,
                R.id.menu_connection_settings_row,
                R.id.menu_generate_running_plan_row,
                R.id.menu_generate_cycle_plan_row,
                R.id.menu_connection_vendor_row,
                R.id.menu_ant_scan_row,
                R.id.menu_background_position_row,
                R.id.menu_about_row,
                R.id.menu_sync_strava_row,
                R.id.menu_clear_bindings_row
            )
            // For each row, the first two TextView children are taken as title and value and moved
            // into a vertical stack placed where the title was.
            for (rowId in rowIds) {
                val row = view.findViewById<LinearLayout>(rowId)
                var title: TextView? = null
                var value: TextView? = null
                for (i in 0 until row.childCount) {
                    val child = row.getChildAt(i)
                    if (child is TextView) {
                        if (title == null) title = child
                        else if (value == null) value = child
                    }
                }
                // A row with fewer than two TextView children is left unchanged; a third or later
                // TextView stays in place.
                if (title == null || value == null) continue
                // The index is read before removal, so the stack lands in the title's old slot.
                // The value is removed by reference, so the index shift does not matter.
                val insertAt = row.indexOfChild(title)
                row.removeView(title)
                row.removeView(value)
                val stack = LinearLayout(requireContext())
                stack.orientation = LinearLayout.VERTICAL
                stack.addView(title, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
                val vlp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                // 3dp is converted to pixels. At density 2.75 this is round(8.25) = 8 px.
                vlp.topMargin = Math.round(3f * resources.displayMetrics.density)
                value.gravity = Gravity.START
                stack.addView(value, vlp)
                // Width 0 with weight 1 lets the stack fill the width the row's other children
                // leave. The 14dp margin is round(38.5) = 39 px at density 2.75.
                val lp = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                lp.leftMargin = Math.round(14f * resources.displayMetrics.density)
                row.addView(stack, insertAt, lp)
            }
        }

        // The token and id read here are captured by the logout button listener, so signOut can
        // detect that the account changed after the view was built.
        val s = SessionManager(requireContext())
        val tAtCreate = s.token
        val aAtCreate = s.userId

        // Seeding the fields means the first onResume sees no change and skips redrawing the
        // header.
        accountId = aAtCreate
        accountName = tAtCreate

        // 用户名取自登录时保存的本地手机号（尾号）。
        // 游客模式使用 R.string.profile_local_athlete / profile_guest_account。
        val ta = view.findViewById<TextView>(R.id.menu_top_athlete_name)
        val pa = view.findViewById<TextView>(R.id.menu_avatar_text)
        val ava = view.findViewById<View>(R.id.menu_avatar)
        val ti = view.findViewById<TextView>(R.id.menu_top_account_info)
        val phone = s.prefs.getString("phone", null)
        // Trimming characters up to a space means a whitespace-only phone counts as empty. Guests
        // always get the generic label and the default avatar.
        if (phone != null && !phone.trim { it <= ' ' }.isEmpty() && !s.isGuest) {
            ta.text = getString(R.string.profile_local_athlete_format, AppUtils.lastFourDigits(phone))
            val digits = AppUtils.digitsOnly(phone)
            // When AppUtils.digitsOnly yields "13800138000", the avatar shows "00"; a result
            // shorter than two characters shows "RR".
            pa.text = if (digits.length < 2) "RR" else digits.substring(digits.length - 2)
            pa.setVisibility(View.VISIBLE)
            ava.setVisibility(View.GONE)
        } else {
            ta.text = getString(R.string.profile_local_athlete)
            pa.setVisibility(View.GONE)
            ava.setVisibility(View.VISIBLE)
        }
        // The same blank-or-guest test chooses between the guest account text and the masked
        // phone.
        ti.text = if (phone == null || phone.trim { it <= ' ' }.isEmpty() || s.isGuest)
            getString(R.string.profile_guest_account)
        else
            AppUtils.maskPhone(phone)

        // Both binds run again in onResume, because login state and sport mode can change while
        // the fragment is stopped.
        bindConnectionStatus(view)
        bindSportVisibility(view)

        // All menu rows share one listener class and differ only by the integer code. The ant
        // scan, running map and background position rows use ?. so that a layout without them is
        // accepted.
        view.findViewById<View>(R.id.menu_settings).setOnClickListener(NavigationClickListener(this, 15))

        view.findViewById<View>(R.id.menu_records_goals_row).setOnClickListener(NavigationClickListener(this, 5))
        view.findViewById<View>(R.id.menu_device_settings_row).setOnClickListener(NavigationClickListener(this, 6))
        view.findViewById<View>(R.id.menu_ant_scan_row)?.setOnClickListener(NavigationClickListener(this, 7))
        view.findViewById<View>(R.id.menu_connection_vendor_row).setOnClickListener(NavigationClickListener(this, 9))
        view.findViewById<View>(R.id.menu_running_map_row)?.setOnClickListener(NavigationClickListener(this, 10))
        view.findViewById<View>(R.id.menu_background_position_row)?.setOnClickListener(NavigationClickListener(this, 11))
        view.findViewById<View>(R.id.menu_generate_running_plan_row).setOnClickListener(NavigationClickListener(this, 12))
        view.findViewById<View>(R.id.menu_generate_cycle_plan_row).setOnClickListener(NavigationClickListener(this, 13))
        view.findViewById<View>(R.id.menu_bluetooth_sensors_row).setOnClickListener(NavigationClickListener(this, 14))
        view.findViewById<View>(R.id.menu_profile_data_row).setOnClickListener(NavigationClickListener(this, 16))
        view.findViewById<View>(R.id.menu_subscription_row).setOnClickListener(NavigationClickListener(this, 17))
        view.findViewById<View>(R.id.menu_help_row).setOnClickListener(NavigationClickListener(this, 18))
        view.findViewById<View>(R.id.menu_choose_device_row).setOnClickListener(NavigationClickListener(this, 19))
        view.findViewById<View>(R.id.menu_connection_settings_row).setOnClickListener(NavigationClickListener(this, 20))
        view.findViewById<View>(R.id.menu_about_row).setOnClickListener(NavigationClickListener(this, 0))
        view.findViewById<View>(R.id.menu_sync_strava_row).setOnClickListener(NavigationClickListener(this, 1))
        view.findViewById<View>(R.id.menu_clear_bindings_row).setOnClickListener(NavigationClickListener(this, 2))
        view.findViewById<View>(R.id.menu_running_form_correction_row).setOnClickListener(NavigationClickListener(this, 3))
        view.findViewById<View>(R.id.menu_weight_sync_row).setOnClickListener(NavigationClickListener(this, 4))

        // Both modes carry the id and token from view creation. Mode 0 is the guest
        // connect-account action and mode 1 is logout.
        val logoutBtn = view.findViewById<MaterialButton>(R.id.logout_btn)
        if (s.isGuest) {
            logoutBtn.text = getString(R.string.profile_connect_account)
            logoutBtn.setOnClickListener(RouteActionClickListener(this, tAtCreate, aAtCreate, 0))
        } else {
            logoutBtn.text = getString(R.string.profile_logout)
            logoutBtn.setOnClickListener(RouteActionClickListener(this, tAtCreate, aAtCreate, 1))
        }
    }

    /**
     * Refreshes the header if the identity changed, rebinds status and sport rows, and then starts
     * the /me, summary, growth, achievements and photo count loads, each with a fresh sequence
     * snapshot.
     */
    override fun onResume() {
        super.onResume()
        // Returns silently when there is no view yet or any longer.
        val view = this.view ?: return

        val s = SessionManager(requireContext())
        val aNow = s.userId
        val tNow = s.token
        // An identity change also resets the cached stats and every placeholder, so numbers from
        // the previous account never stay on screen.
        if (accountId != aNow || accountName != tNow) {
            accountId = aNow
            accountName = tNow

            val ta = view.findViewById<TextView>(R.id.menu_top_athlete_name)
            val pa = view.findViewById<TextView>(R.id.menu_avatar_text)
            val ava = view.findViewById<View>(R.id.menu_avatar)
            val ti = view.findViewById<TextView>(R.id.menu_top_account_info)
            val phone = s.prefs.getString("phone", null)
            if (phone != null && !phone.trim { it <= ' ' }.isEmpty() && !s.isGuest) {
                ta.text = getString(R.string.profile_local_athlete_format, AppUtils.lastFourDigits(phone))
                val digits = AppUtils.digitsOnly(phone)
                pa.text = if (digits.length < 2) "RR" else digits.substring(digits.length - 2)
                pa.setVisibility(View.VISIBLE)
                ava.setVisibility(View.GONE)
            } else {
                ta.text = getString(R.string.profile_local_athlete)
                pa.setVisibility(View.GONE)
                ava.setVisibility(View.VISIBLE)
            }
            ti.text = if (phone == null || phone.trim { it <= ' ' }.isEmpty() || s.isGuest) {
                getString(R.string.profile_guest_account)
            } else {
                AppUtils.maskPhone(phone)
            }

            // Clearing the cache forces loadSummary's snapshotAvailable to false, so the next
            // summary starts from "—".
            cachedAvatarKey = null
            cachedSport = null
            cachedAccount = null
            (view.findViewById<TextView>(R.id.stat_activities)).text = "—"
            (view.findViewById<TextView>(R.id.stat_km)).text = "—"
            view.findViewById<View>(R.id.progress_bar).visibility = View.GONE
            (view.findViewById<TextView>(R.id.stat_photo)).text = "—"
            (view.findViewById<TextView>(R.id.stat_photo_value)).text = "—"
            (view.findViewById<TextView>(R.id.achievements_text)).text = getString(R.string.profile_achievements_loading)
            bindHeader(view, getString(R.string.profile_analyzing), getString(R.string.profile_analyzing_sub), getString(R.string.profile_analyzing_description))
        }

        bindConnectionStatus(view)
        bindSportVisibility(view)

        val client = CoachApiClient.getInstance(SessionManager(requireContext()))
        val loadAppContext = requireContext().applicationContext
        val loadSession = SessionManager(loadAppContext)
        val stateUserId = loadSession.userId
        val stateToken = loadSession.token
        val stateAccount = Account.accountOf(loadSession)
        val ta = view.findViewById<TextView>(R.id.menu_top_athlete_name)
        val pa = view.findViewById<TextView>(R.id.menu_avatar_text)
        // /me is requested only when Account.accountOf returns an account. The callback gets the
        // id and token read just above, together with the header views it may update.
        if (stateAccount != null) {
            val pendingInfo = PendingCoachChat(this, loadAppContext, stateUserId, stateToken, ta, pa, view)
            client.fetchCached(
                requireContext(),
                "/me",
                stateAccount.userId,
                stateAccount.token,
                pendingInfo
            )
        }

        loadSummary(view, client, loadSession)

        // The growth counter is bumped before the account check, so even the empty-state path
        // makes an older growth callback's snapshot outdated.
        growthSeq++
        val growthSnapshot = growthSeq
        val growthStateSession = SessionManager(requireContext().applicationContext)
        val growthStateAccount = Account.accountOf(growthStateSession)
        // With no account, the empty-state header is shown and no request is made.
        if (growthStateAccount == null) {
            bindHeader(view, getString(R.string.growth_state_empty_title), getString(R.string.growth_state_empty_body), getString(R.string.growth_state_empty_description))
        } else {
            bindHeader(view, getString(R.string.profile_analyzing), getString(R.string.profile_analyzing_sub), getString(R.string.profile_analyzing_description))
            val growthClient = CoachApiClient.getInstance(growthStateSession)
            growthClient.getWithOwner(
                "/me/growth",
                growthStateAccount.userId,
                growthStateAccount.token,
                WeeklyDraftHolder(this, view, growthStateAccount, growthSnapshot, 14)
            )
        }

        // The achievements counter is bumped the same way. A new AtomicBoolean is made per
        // request, so a flag set through an earlier request's callback cannot reach this one.
        achievementsSeq++
        val achSnapshot = achievementsSeq
        val achView = view.findViewById<TextView>(R.id.achievements_text)
        val achAppContext = requireContext().applicationContext
        val achSession = SessionManager(achAppContext)
        val achAccount = Account.accountOf(achSession)
        if (achAccount == null) {
            achView.text = getString(R.string.profile_achievements_not_logged_in)
        } else {
            achView.text = getString(R.string.profile_achievements_loading)
            val ownerApplied = java.util.concurrent.atomic.AtomicBoolean()
            val achClient = CoachApiClient.getInstance(achSession)
            achClient.fetchCached(
                requireContext(),
                "/me/achievements",
                achAccount.userId,
                achAccount.token,
                RequestCallback(
                    this,
                    ownerApplied,
                    view,
                    achAccount,
                    achSnapshot,
                    achView
                )
            )
        }

        // The photo count runs on a new named thread on each resume. It receives the id, token and
        // snapshot read here, plus both target views.
        val photoAppContext = requireContext().applicationContext
        val photoState = SessionManager(photoAppContext)
        val photoStateAccountId = photoState.userId
        val photoStateToken = photoState.token

        val photoUserKey = AppSupport.currentUserKey(photoState)
        photoSeq++
        val photoSnapshot = photoSeq
        val sPhoto = view.findViewById<TextView>(R.id.stat_photo)
        val svPhoto = view.findViewById<TextView>(R.id.stat_photo_value)
        sPhoto.text = "—"
        // A null user key shows the guest mode text and starts no thread; otherwise a loading text
        // stays until the task replaces it.
        svPhoto.text = getString(if (photoUserKey == null) R.string.profile_guest_mode else R.string.profile_loading_card)
        if (photoUserKey != null) {
            Thread(
                CountRoutesTask(
                    this,
                    photoAppContext,
                    photoUserKey,
                    view,
                    photoStateAccountId,
                    photoStateToken,
                    photoSnapshot,
                    sPhoto,
                    svPhoto
                ),
                "profile-photo-count"
            ).start()
        }
    }

    /**
     * Clears the stats cache and bumps all four counters, so every snapshot held by an in-flight
     * request is outdated. The view identity checks in the helpers also fail once this view is
     * gone.
     */
    override fun onDestroyView() {
        cachedAvatarKey = null
        cachedSport = null
        cachedAccount = null
        summarySeq++
        achievementsSeq++
        photoSeq++
        growthSeq++
        super.onDestroyView()
    }

    /**
     * Only the summary counter is bumped here. isStillCurrent also requires at least STARTED, and
     * the next onResume starts a new summary load anyway.
     */
    override fun onStop() {
        summarySeq++
        super.onStop()
    }

    /**
     * Logs out only if the id and token captured when the button was bound still match the
     * session; otherwise it shows a toast and returns. blockIfRecording then shows its dialog and
     * stops the logout.
     */
    fun signOut(accountId: Long, token: String?) {
        val currentSession = SessionManager(requireContext())
        if (currentSession.userId != accountId || currentSession.token != token) {
            Toast.makeText(requireContext(), getString(R.string.guest_login_switched), Toast.LENGTH_SHORT).show()
            return
        }
        if (blockIfRecording()) return

        val context = requireContext()
        val msgResId: Int
        if (CoachHelpers.isRecording()) {
            msgResId = 2131821171
        } else {
            // 清除失败（含异常）时提示登出失败
            val cleared = try {
                // Logout runs under SessionManager.LOCK. A RuntimeException is treated the same as
                // a false result, so the user sees the failure toast instead of a crash.
                synchronized(SessionManager.LOCK) { currentSession.logout() }
            } catch (e: RuntimeException) {
                false
            }
            if (cleared) {
                SessionManager.onLoggedOut(context)
                val intent = Intent(requireContext(), LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
                // cannot return to this signed-out screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                requireActivity().finish()
                return
            }
            msgResId = 2131821172
        }
        // Reached only on a failed logout or while recording; a successful logout returns before
        // this point.
        Toast.makeText(requireContext(), getString(msgResId), Toast.LENGTH_LONG).show()
    }

    /**
     * The target screen is named only by the "screen" extra.
     */
    fun openSubScreen(screen: String) {
        val intent = Intent(requireContext(), SubScreenActivity::class.java)
        intent.putExtra("screen", screen)
        startActivity(intent)
    }

    /**
     * Returns true and shows a dialog while recording; callers must stop their action when it
     * returns true. Otherwise it returns false and shows nothing.
     */
    fun blockIfRecording(): Boolean {
        if (!CoachHelpers.isRecording()) return false
        val builder = DialogBuilder(requireContext())
        val title = getString(R.string.profile_recording_action_title)
        // The title and message strings are written onto the builder's target object before show.
        val params = builder.target as e_2
        params.d = title
        params.f = getString(R.string.profile_recording_action_message)
        builder.setPositiveButton(getString(R.string.action_ok), null)
        builder.show()
        return true
    }

    /**
     * Connection state means Account.accountOf returned non-null. That one flag picks four texts,
     * the summary color and the dot background.
     */
    fun bindConnectionStatus(view: View) {
        val summary = view.findViewById<TextView>(R.id.menu_connection_summary)
        val guide = view.findViewById<TextView>(R.id.menu_connection_guide)
        val connectionHint = view.findViewById<TextView>(R.id.menu_connection_hint)
        val backgroundSummary = view.findViewById<TextView>(R.id.menu_background_position_summary)
        val s = SessionManager(requireContext())
        val account = Account.accountOf(s)
        val connected = account != null
        summary.text = getString(if (connected) R.string.profile_connection_connected else R.string.profile_connection_not_connected)
        backgroundSummary.text = getString(if (connected) R.string.profile_background_connected else R.string.profile_background_not_connected)
        guide.text = getString(if (connected) R.string.profile_connection_guide_connected else R.string.profile_connection_guide_disconnected)
        if (connected) {
            val prefs = s.prefs
            connectionHint.text = getString(R.string.profile_connection_hint_connected_format, AppUtils.maskPhone(prefs.getString("phone", null)))
        } else {
            connectionHint.text = getString(R.string.profile_connection_hint_disconnected)
        }
        val dotColor = ColorResolver.resolveColor(requireContext(), if (connected) R.color.colorSuccess else R.color.colorTextTertiary)
        summary.setTextColor(dotColor)
        view.findViewById<View>(R.id.menu_connection_status_dot).setBackgroundResource(if (connected) R.drawable.bg_status_auto_upload_enabled else R.drawable.bg_status_auto_upload_disabled)
        // The dot listener is set again on every bind, which replaces the earlier one rather than
        // adding another.
        view.findViewById<View>(R.id.menu_connection_status_dot).setOnClickListener(NavigationClickListener(this, 8))
    }

    /**
     * Any sport mode other than cycling, rowing or running shows the pool label. Rowing hides the
     * five shared rows, and the plan section shows only for running or cycling.
     */
    fun bindSportVisibility(view: View) {
        val sportMode = CoachHelpers.getCurrentSportMode(requireContext())
        val sportValue = view.findViewById<TextView>(R.id.menu_sport_value)
        sportValue.text = when {
            "cycling" == sportMode -> getString(R.string.profile_sport_cycling)
            "rowing" == sportMode -> getString(R.string.profile_sport_rowing)
            "running" == sportMode -> getString(R.string.profile_sport_running)
            else -> getString(R.string.profile_sport_pool)
        }
        // For example, "rowing" hides the shared rows, both plan rows, the section title and the
        // section; "running" shows only the running plan row inside the section.
        val isRunning = "running" == sportMode
        val isCycling = "cycling" == sportMode
        val isRowing = "rowing" == sportMode

        // 划船模式下隐藏的行
        val mutual = intArrayOf(
            R.id.menu_device_settings_row,
            R.id.menu_connection_vendor_row,
            R.id.menu_profile_data_row,
            R.id.menu_subscription_row,
            R.id.menu_running_map_row
        )
        for (rid in mutual) {
            val v = view.findViewById<View>(rid)
            // The null check lets layouts that lack some of these rows work.
            if (v != null) {
                v.visibility = if (isRowing) View.GONE else View.VISIBLE
            }
        }
        view.findViewById<View>(R.id.menu_generate_running_plan_row).visibility = if (isRunning) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.menu_generate_cycle_plan_row).visibility = if (isCycling) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.menu_plan_section_title).visibility = if (!isRunning && !isCycling) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.menu_plan_section).visibility = if (!isRunning && !isCycling) View.GONE else View.VISIBLE
    }

    /**
     * Starts a new summary load for the current session. It returns early with no user key, loads
     * local stats on IO for guests, shows a login hint when no account is found, and otherwise
     * fetches /v2/activities/summary.
     */
    fun loadSummary(view: View, client: CoachApiClient, s: SessionManager) {
        // The snapshot taken here is passed to both callbacks, and isStillCurrent compares it with
        // summarySeq later.
        summarySeq++
        val seq = summarySeq
        // view.context is used, and it is converted to an application context only for the guest
        // background work.
        val appContext = view.context
        val sport = CoachHelpers.getCurrentSportMode(appContext)
        val stateAccountId = s.userId
        val stateToken = s.token
        val stateUserKey = AppSupport.currentUserKey(s)
        val account = Account.accountOf(s)
        val identityLabel = getString(
            if (s.isGuest) R.string.stats_identity_guest else R.string.stats_identity_user
        )
        // Guests pass an empty source string, so their label has no server sync part.
        val labelTextFull = getString(
            R.string.profile_stats_label,
            identityLabel,
            RunShareHelper.sportTypeLabel(requireContext(), sport),
            if (s.isGuest) "" else getString(R.string.profile_stats_source_server_sync)
        )
        view.findViewById<TextView>(R.id.stat_activities_label).text = getString(R.string.stats_count_label, RunShareHelper.sportTypeLabel(requireContext(), sport))
        view.findViewById<TextView>(R.id.stat_km_label).text = getString(R.string.stats_distance_label, RunShareHelper.sportTypeLabel(requireContext(), sport))

        // 用户 key、运动类型和 token 都与已显示的数据一致时保留现有数值
        val snapshotAvailable = stateUserKey == cachedAvatarKey &&
            sport == cachedSport &&
            stateToken == cachedAccount
        if (!snapshotAvailable) {
            (view.findViewById<TextView>(R.id.stat_activities)).text = "—"
            (view.findViewById<TextView>(R.id.stat_km)).text = "—"
        }
        // The progress bar shows whenever a user key exists; bindSummary or the no-account branch
        // hides it again.
        view.findViewById<View>(R.id.progress_bar).visibility = if (stateUserKey == null) View.GONE else View.VISIBLE

        val labelView = view.findViewById<TextView>(R.id.stats_label)
        // This label with the pull-from-server text and click listener is the default. The
        // branches below may overwrite it.
        labelView.text = TextJoiner.join(labelTextFull).append(getString(R.string.profile_pull_server)).toString()
        labelView.setOnClickListener(ItemClickListener(this, 1, view))

        if (stateUserKey == null) {
            labelView.text = getString(R.string.profile_login_required)
            return
        }

        if (s.isGuest) {
            // 游客：在 IO 线程读取本地统计
            val callback = ButtonActionListener(
                this, view, seq, stateAccountId,
                stateToken, sport, labelView, labelTextFull
            )
            // The loader gets the application context, so the background work does not hold the
            // activity.
            val bgContext = appContext.applicationContext
            // A new scope is created on Dispatchers.IO for each call; results go back through the
            // ButtonActionListener made above.
            CoroutineScope(Dispatchers.IO).launch(
                block = LocalSummaryLoader(stateUserKey, sport, bgContext, callback)
            )
            return
        }

        // A non-null user key with no resolvable account hides the progress bar and appends the
        // login hint.
        if (account == null) {
            view.findViewById<View>(R.id.progress_bar).visibility = View.GONE
            labelView.text = labelTextFull + getString(R.string.profile_stats_login_required)
            return
        }

        // The loaded flag is new for each request. The callback also receives snapshotAvailable,
        // which tells it whether cached numbers are on screen.
        val loaded = AtomicBoolean()
        client.fetchCached(
            appContext, "/v2/activities/summary", stateAccountId, stateToken,
            StatsCallback(
                this, sport, view, seq, stateAccountId, stateToken,
                loaded, labelTextFull, labelView, snapshotAvailable
            )
        )
    }

    /** 把统计填到界面上 */
    fun bindSummary(view: View, u: app.data.StatsHelper.Summary, labelTextFull: String) {
        // Records the identity from the session at bind time, not from the request. This is
        // exactly what loadSummary's snapshotAvailable compares against.
        val ctx = view.context
        val ms = SessionManager(ctx)
        cachedAvatarKey = AppSupport.currentUserKey(ms)
        cachedSport = CoachHelpers.getCurrentSportMode(ctx)
        cachedAccount = ms.token
        view.findViewById<View>(R.id.progress_bar).visibility = View.GONE
        (view.findViewById<TextView>(R.id.stat_activities)).text = Integer.toString(u.count)
        val d = (view.findViewById<TextView>(R.id.stat_km))
        val distance = u.distanceM
        // Metres are shown as kilometres with one decimal in the default locale. For example,
        // 12345 m becomes "12.3", or "12,3" in comma-decimal locales; a null distance shows "—".
        d.text = if (distance == null) "—" else String.format(Locale.getDefault(), "%.1f", distance / 1000.0)
        (view.findViewById<TextView>(R.id.stats_label)).text = labelTextFull
    }

    /** 在主线程执行；Fragment 未附加时跳过 */
    @JvmName("runOnUi")
    fun safeUiRun(action: Runnable) {
        // The attachment check happens when posting. runOnUiThread runs the action at once when
        // already on the main thread and queues it otherwise.
        val act = activity
        if (!isAdded || act == null) return
        act.runOnUiThread(action)
    }

    /** 通过 ActionCallback 在主线程执行 action。 */
    fun postIfStillCurrent(view: View, requestSeq: Long, createdToken: String?, action: Runnable) {
        // The view, snapshot, token and action are wrapped in an ActionCallback, which is posted
        // through safeUiRun.
        safeUiRun(ActionCallback(this, view, requestSeq, createdToken, action, 23))
    }

    /**
     * 递归地把恰好含两个 TextView 的横向 LinearLayout 改为纵向排布（标题在上、数值在下）。
     */
    fun fixLayoutOrientation(v: View) {
        // Example: a horizontal row [TextView "Sport", TextView "Running"] becomes vertical. Both
        // children match the parent's width and align to the start, and the second gets a 3dp top
        // margin.
        if (v is LinearLayout && v.childCount == 2
            && v.orientation == LinearLayout.HORIZONTAL
            && v.getChildAt(0) is TextView
            && v.getChildAt(1) is TextView
        ) {
            v.orientation = LinearLayout.VERTICAL
            v.gravity = Gravity.START
            for (i in 0 until 2) {
                val tv = v.getChildAt(i) as TextView
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                if (i == 1) {
                    lp.topMargin = Math.round(3f * resources.displayMetrics.density)
                }
                tv.layoutParams = lp
                tv.gravity = Gravity.START
            }
        }
        // The recursion visits every descendant, including the children of a layout that was just
        // converted.
        if (v is ViewGroup) {
            val vg = v
            for (i in 0 until vg.childCount) {
                fixLayoutOrientation(vg.getChildAt(i))
            }
        }
    }

    /**
     * The cheap checks come first: view identity, summarySeq, attachment and at least STARTED.
     * Only then does it compare the session's id, token and current sport with the request. For
     * example, a request at seq 5 fails after onStop has raised summarySeq to 6.
     */
    fun isStillCurrent(view: View, requestSeq: Long, requestUserId: Long, requestToken: String?, requestSport: String?): Boolean {
        if (view !== this.view || requestSeq != summarySeq || !isAdded
            || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return false
        val s = SessionManager(view.context)
        return s.userId == requestUserId
            && s.token == requestToken
            && requestSport == CoachHelpers.getCurrentSportMode(view.context)
    }

    /**
     * Runs task on the UI thread while view is still this fragment's view and key and token still
     * name the signed-in account.
     */
    fun runWithSession(view: View, key: String?, token: String?, task: Runnable) {
        // The check runs inside the posted block, so it reads the session when the block executes.
        // Nothing is posted if the fragment has no activity at call time.
        val host = activity ?: return
        host.runOnUiThread {
            val current = Account.accountOf(SessionManager(host.applicationContext))
            if (view === this.view && isAdded && current != null && current.key == key && current.token == token) task.run()
        }
    }

    /** Like runWithSession, for an account id and its access token. */
    fun refreshSession(view: View, accountId: Long, accessToken: String?, task: Runnable) {
        val host = activity ?: return
        host.runOnUiThread {
            val s = SessionManager(host.applicationContext)
            // Compares the numeric user id and the token, not the account key.
            if (view === this.view && isAdded && s.userId == accountId && s.token == accessToken) task.run()
        }
    }

    /** Like runWithSession, for an owner id and client epoch. */
    fun postIfCurrent(view: View, owner: Long, epoch: String?, task: Runnable) {
        val host = activity ?: return
        host.runOnUiThread {
            val s = SessionManager(host.applicationContext)
            // Uses the session's clientEpoch in place of the token, so the task is dropped once
            // the epoch changes even if the user id stays the same.
            if (view === this.view && isAdded && s.userId == owner && s.clientEpoch == epoch) task.run()
        }
    }
}
