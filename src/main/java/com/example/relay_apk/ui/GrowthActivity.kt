/*
 * Shows the signed-in user's growth card (level, XP, seven-day check-in strip and check-in
 * button), an invite summary, a newbie task card and an achievements tab. applySnapshot is the
 * central reset: it reloads the account from the session, invalidates pending replies, rebuilds
 * the task card and either shows guest text or starts the invite and growth requests. Each request
 * carries a sequence number and the Account instance it was made for, and replies are honoured
 * only while both still match the activity's fields and the stored session. Check-in progress
 * reaches the page through the view model's snapshots, which onSnapshot turns into growth rebinds,
 * refetches or a full reset.
 */
package com.example.relay_apk.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.l_2
import androidx.lifecycle.ViewModelProvider
import app.ui4.AchievementsFragment
import app.backup.OwnerPreferences
import com.example.relay_apk.R
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.CallbackDispatcher
import app.journey.ActionClickListener
import app.journey.TextJoiner
import app.onboarding.OnboardingDrafts
import app.plan.DispatchingCallback
import app.session.Account
import app.session.CoachApiClient
import app.session.SessionManager
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Lifecycle order matters: onCreate builds the seven week nodes that bindGrowth and
 * showCardPlaceholder cast to TextView, onResume rebuilds all state, and onStop invalidates it.
 */
class GrowthActivity : l_2() {
    lateinit var session: SessionManager
    /**
     * Compared by identity (===) in the staleness checks, so each applySnapshot creates a new
     * instance that invalidates replies to earlier requests even when the account is otherwise the
     * same.
     */
    var account: Account? = null
    /**
     * The account the achievements fragment was added for; onResume compares it with the current
     * session to decide whether the fragment must be removed.
     */
    var achievementsAccount: Account? = null
    var inviteSummary: InviteSummary? = null
    /**
     * Generation counters for the invite and growth requests; any bump makes in-flight replies
     * carrying an older number fail isCurrentInvite or isCurrentGrowth.
     */
    var inviteSeq = 0L
    var growthSeq = 0L
    var growthState: GrowthState? = null
    /**
     * True between a check-in start snapshot and its result; while set, bindGrowth keeps the
     * check-in button disabled and shows the in-progress label.
     */
    var checkingIn = false
    lateinit var viewModel: SessionViewModel
    var achievementsTab = false

    /**
     * A growth reply is current only if the activity is alive, no newer request or reset happened,
     * the account object is unchanged and it still matches a freshly read session.
     */
    fun isCurrentGrowth(seq: Long, expected: Account) =
        !isFinishing && !isDestroyed && seq == growthSeq && account === expected &&
            expected.matchesSession(SessionManager(this))

    /**
     * Reads the session again on each call, so a sign-out elsewhere makes this false even though
     * account is still set.
     */
    fun hasAccount(): Boolean {
        val current = account
        return current?.matchesSession(SessionManager(this)) == true
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 16 × 2.75 = 44 px and dp(6)
     * is 16.5, which rounds to 17.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    fun openMainTab(tab: String) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing shell activity below this one instead of
        // stacking a new copy, and the extra names the tab it should open.
        startActivity(
            Intent(this, MainShellActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.example.relay_apk.extra.OPEN_TAB", tab)
        )
        finish()
    }

    fun refreshInvites() {
        // Without a valid account, the full reset handles the guest or changed-session case
        // instead of sending a request.
        if (!hasAccount()) return applySnapshot()
        val current = account ?: return
        // The pre-incremented number goes with the callback so that only the reply to this latest
        // request can update the page.
        val seq = ++inviteSeq
        inviteSummary = null
        showInviteLoading()
        CoachApiClient.getInstance(session).getWithOwner("/me/invite", current.ownerId, current.token,
            CallbackDispatcher(this, seq, current, 5))
    }

    fun isCurrentInvite(seq: Long, expected: Account) =
        !isFinishing && !isDestroyed && seq == inviteSeq && account === expected &&
            expected.matchesSession(SessionManager(this))

    /**
     * Hides all invite actions while loading so that stale share or retry buttons cannot be used
     * against data that has not arrived yet.
     */
    fun showInviteLoading() {
        setTextById(R.id.invite_title, "读取中")
        setTextById(R.id.invite_numbers, "邀请人数读取中")
        setTextById(R.id.invite_reward, "奖励状态读取中")
        setTextById(R.id.invite_rule, "正在读取当前账号的服务端数据")
        findViewById<View>(R.id.invite_login).visibility = View.GONE
        findViewById<View>(R.id.invite_retry).visibility = View.GONE
        findViewById<View>(R.id.growth_invite_sharekit).visibility = View.GONE
        findViewById<View>(R.id.growth_invite_share).visibility = View.GONE
    }

    fun refreshGrowth() {
        if (!hasAccount()) return applySnapshot()
        // A check-in already recorded in the view model is shown from its stored snapshot, with no
        // network request.
        if (viewModel.isCheckedIn()) {
            onSnapshot(viewModel.sessionState)
            return
        }
        // The view model's state counter is captured before the request and handed to the callback
        // along with the sequence number and account.
        val generation = viewModel.stateCounter
        val current = account ?: return
        val seq = ++growthSeq
        // Clearing growthState and checkingIn here keeps a half-finished earlier check-in from
        // being shown over the new data.
        growthState = null
        checkingIn = false
        showCardPlaceholder("正在读取当前账号的成长数据")
        CoachApiClient.getInstance(session).getWithOwner("/me/growth", current.ownerId, current.token,
            DispatchingCallback(this, seq, current, generation))
    }

    /**
     * Resets every card field to a neutral state and hides the check-in button; message goes into
     * the hint, the equipment line and the portrait's accessibility text.
     */
    fun showCardPlaceholder(message: String) {
        findViewById<LinearLayout>(R.id.growth_character).apply {
            setBackgroundResource(R.drawable.bg_growth_portrait)
            contentDescription = message
        }
        setTextById(R.id.growth_level, "—")
        setTextById(R.id.growth_role, "待接入")
        findViewById<TextView>(R.id.growth_level).setTextColor(getColor(R.color.run_secondary))
        findViewById<TextView>(R.id.growth_role).setTextColor(getColor(R.color.run_primary))
        setTextById(R.id.growth_xp, "—  XP")
        findViewById<ProgressBar>(R.id.growth_progress).progress = 0
        setTextById(R.id.growth_progress_hint, message)
        setTextById(R.id.growth_equipment, "—")
        setTextById(R.id.growth_equipment_state, message)
        setTextById(R.id.growth_rule, "成长结算以服务端记录为准；分享操作不会自动发放 XP。")
        findViewById<LinearLayout>(R.id.growth_week).apply {
            contentDescription = LanguageStrings.localize(LanguageText.app, "七日签到状态暂不可用")
            // Every week node is cast to TextView, which holds because onCreate fills the row only
            // with TextViews.
            repeat(childCount) { index ->
                (getChildAt(index) as TextView).apply {
                    text = "—"
                    setCompoundDrawables(null, null, null, null)
                    setBackgroundResource(R.drawable.bg_growth_node_dark)
                    setTextColor(getColor(R.color.run_faint))
                    contentDescription = LanguageStrings.localize(LanguageText.app, "签到状态暂不可用")
                }
            }
        }
        findViewById<TextView>(R.id.growth_check_in).visibility = View.GONE
    }

    /**
     * Fills the card from a GrowthState; actionOverride, when not null, replaces the default
     * status line, for example with check-in progress or reward text.
     */
    fun bindGrowth(state: GrowthState, actionOverride: String?) {
        findViewById<LinearLayout>(R.id.growth_character).apply {
            setBackgroundResource(R.drawable.bg_growth_portrait_locked)
            contentDescription = "Lv.${state.level} ${state.title}"
        }
        setTextById(R.id.growth_level, "Lv.${state.level}")
        setTextById(R.id.growth_role, state.title)
        findViewById<TextView>(R.id.growth_level).setTextColor(getColor(R.color.run_primary_dark))
        findViewById<TextView>(R.id.growth_role).setTextColor(getColor(R.color.run_primary_dark))
        setTextById(R.id.growth_xp, "${state.totalXp}  XP")
        findViewById<ProgressBar>(R.id.growth_progress).progress = state.progressPercent
        setTextById(
            R.id.growth_progress_hint,
            state.nextXp?.let { "距下一级还差 ${state.xpToNext} XP" } ?: "已达到最高等级"
        )
        setTextById(R.id.growth_equipment, "${state.streak} 天连签 · 累计 ${state.checkInTotal} 天")
        setTextById(
            R.id.growth_equipment_state,
            actionOverride ?: if (state.checkedInToday) "今天已签到，明天继续保持" else "每天首次签到 +20 XP；连续第 7 天额外 +30 XP"
        )
        setTextById(
            R.id.growth_rule,
            "以已同步的有效运动、签到与已确认邀请为准。分享不发放 XP。"
        )
        val week = findViewById<LinearLayout>(R.id.growth_week)
        week.contentDescription =
            LanguageStrings.localize(LanguageText.app, "最近七天签到状态，截至服务端 ") + state.today
        // Binds at most seven nodes and stops early when either the row or the history is shorter,
        // so a five-day history leaves the last two nodes in their earlier state.
        for (index in 0 until 7) {
            if (index >= week.childCount || index >= state.history.size) break
            val day = state.history[index]
            val node = week.getChildAt(index) as TextView
            // 日期解析失败时显示 "—"
            val dow = try {
                // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and % 7 maps Sunday to
                // index 0, matching the label array that starts with Sunday.
                WEEKDAY_LABELS[LocalDate.parse(day.label).dayOfWeek.value % 7]
            } catch (e: RuntimeException) {
                "—"
            }
            // A checked-in day shows only the check icon, so its text is cleared; other days show
            // the weekday label.
            node.text = if (day.enabled) "" else dow
            node.setCompoundDrawablesWithIntrinsicBounds(
                if (day.enabled) R.drawable.ic_growth_check_light else 0, 0, 0, 0
            )
            // A checked-in day always gets the filled style; only an unchecked node whose label
            // equals state.today gets the today highlight.
            node.setBackgroundResource(
                if (day.enabled) R.drawable.bg_growth_node_filled
                else if (day.label == state.today) R.drawable.bg_growth_node_today
                else R.drawable.bg_growth_node_dark
            )
            node.setTextColor(
                getColor(if (day.enabled) R.color.run_primary_dark else R.color.run_text)
            )
            node.contentDescription = day.label +
                LanguageStrings.localize(LanguageText.app, " 周") + dow +
                LanguageStrings.localize(LanguageText.app, if (day.enabled) " 已签到" else " 未签到")
        }
        findViewById<TextView>(R.id.growth_check_in).apply {
            visibility = View.VISIBLE
            // Disabled when today is already checked in or a check-in is running, which prevents a
            // second request from repeated taps.
            isEnabled = !state.checkedInToday && !checkingIn
            // Must run before the icon is set, because styleRetryButton clears the compound
            // drawables.
            styleRetryButton(this, done = state.checkedInToday)
            val iconRes = if (!state.checkedInToday) R.drawable.ic_growth_calendar_today
                else R.drawable.ic_growth_check_light
            // mutate() gives this view its own drawable state, so the tint below does not change
            // other users of the same resource; a null drawable leaves the button without an icon.
            val icon = ContextCompat.getDrawable(this@GrowthActivity, iconRes)?.mutate()
            if (icon != null) {
                DrawableCompat.setTint(
                    icon,
                    getColor(if (state.checkedInToday) R.color.run_secondary else R.color.run_text)
                )
                // setCompoundDrawables uses the drawable's own bounds, so they are set here to a
                // 16 dp square.
                icon.setBounds(0, 0, dp(16), dp(16))
            }
            setCompoundDrawables(icon, null, null, null)
            compoundDrawablePadding = dp(6)
            // checkingIn takes priority over checkedInToday, so the in-progress label wins while a
            // check-in is pending.
            text = LanguageStrings.localize(
                LanguageText.app,
                when {
                    checkingIn -> "签到中…"
                    state.checkedInToday -> "今天已签到，明天再来可延续连签"
                    else -> "今日签到 · +20 XP"
                }
            )
        }
    }

    /**
     * Both tab views and both panels are derived from achievementsTab alone, so callers only need
     * to change that flag and call this.
     */
    fun updateTabs() {
        val cardTab = findViewById<TextView>(R.id.growth_tab_card)
        val achievementsTabView = findViewById<TextView>(R.id.growth_tab_achievements)
        cardTab.isSelected = !achievementsTab
        achievementsTabView.isSelected = achievementsTab
        cardTab.setBackgroundResource(if (achievementsTab) 0 else R.drawable.bg_card)
        achievementsTabView.setBackgroundResource(if (achievementsTab) R.drawable.bg_card else 0)
        cardTab.setTextColor(
            getColor(
                if (achievementsTab) R.color.run_primary else R.color.run_secondary
            )
        )
        achievementsTabView.setTextColor(
            getColor(
                if (!achievementsTab) R.color.run_primary else R.color.run_secondary
            )
        )
        // The accessibility text states whether each tab is selected, matching the isSelected
        // flags set above.
        cardTab.contentDescription = LanguageStrings.localize(LanguageText.app, "等级与签到，") +
            if (achievementsTab) LanguageStrings.localize(LanguageText.app, "未选中")
            else LanguageStrings.localize(LanguageText.app, "已选中")
        achievementsTabView.contentDescription =
            LanguageStrings.localize(LanguageText.app, "成就，") +
                if (achievementsTab) LanguageStrings.localize(LanguageText.app, "已选中")
                else LanguageStrings.localize(LanguageText.app, "未选中")
        findViewById<View>(R.id.growth_card_panel).visibility =
            if (achievementsTab) View.GONE else View.VISIBLE
        findViewById<View>(R.id.growth_achievements).visibility =
            if (achievementsTab) View.VISIBLE else View.GONE
    }

    fun setTextById(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }

    /**
     * Reuses an existing achievements fragment when present, resyncing it if the signed-in account
     * changed, and otherwise adds a new one tied to the current account.
     */
    fun openAchievements() {
        val existing = supportFragmentManager.findFragmentByTag("growth_achievements")
        if (existing is AchievementsFragment) {
            // A fragment without a view is left alone, and the method still returns without adding
            // another.
            existing.view?.let { root ->
                val latest = SessionManager(root.context)
                val current = Account.fromSession(latest)
                val shown = existing.account
                // Resyncs when the account appeared or disappeared since the fragment last loaded,
                // or when its account no longer matches the stored session.
                if ((shown == null) != (current == null) ||
                    (shown != null && !shown.matchesSession(latest))
                ) {
                    // Bumping the fragment's request number and clearing its summary drops any
                    // earlier load before the status is replaced.
                    existing.requestSeq += 1L
                    existing.summary = null
                    existing.account = current
                    // A guest gets the local-only notice and no cloud load.
                    if (current == null) {
                        existing.showStatus(
                            root, "游客记录只保存在本机",
                            "云端成就不会统计游客记录；本机运动仍可在运动记录中查看。",
                            false
                        )
                        return
                    }
                    existing.showStatus(
                        root, "正在读取账号成就…",
                        "仅统计已同步且通过校验的运动记录。",
                        false
                    )
                }
                // Loads for any signed-in account, including when nothing changed, so reopening
                // the tab refreshes the data.
                if (current != null) existing.loadAchievements(root)
            }
            return
        }
        // Recorded before the add so onResume can later tell whether the fragment belongs to
        // another account.
        achievementsAccount = account
        // commitNow adds the fragment synchronously, so a later findFragmentByTag in the same pass
        // already sees it.
        supportFragmentManager.beginTransaction()
            .add(R.id.growth_achievements, AchievementsFragment(), "growth_achievements")
            .commitNow()
    }

    /**
     * done gives a flat, left-aligned text line with no background; otherwise a centered 44 dp
     * secondary button. Any compound drawables are removed in both cases.
     */
    fun styleRetryButton(button: TextView, done: Boolean) {
        val layoutParams = button.layoutParams
        layoutParams.height = if (done) LinearLayout.LayoutParams.WRAP_CONTENT else dp(44)
        button.layoutParams = layoutParams
        button.setBackgroundResource(if (done) 0 else R.drawable.bg_button_secondary)
        button.setTextColor(getColor(if (done) R.color.run_primary else R.color.run_text))
        button.textSize = if (done) 12.5f else 13f
        button.gravity = if (done) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
        button.setCompoundDrawables(null, null, null, null)
    }

    /**
     * Returns true only for a reply that is still the latest for the same account object while the
     * session has since changed; the page is then rebuilt from the session and the reply is
     * dropped.
     */
    fun handleStaleGrowth(seq: Long, expected: Account): Boolean {
        if (isFinishing || isDestroyed || seq != growthSeq || account !== expected) return false
        if (expected.matchesSession(SessionManager(this))) return false
        applySnapshot()
        return true
    }

    fun handleStaleInvites(seq: Long, expected: Account): Boolean {
        if (isFinishing || isDestroyed || seq != inviteSeq || account !== expected) return false
        if (expected.matchesSession(SessionManager(this))) return false
        applySnapshot()
        return true
    }

    /**
     * Bumping both counters first makes every reply to an earlier request stale before any new
     * request is made.
     */
    fun applySnapshot() {
        session = SessionManager(this)
        account = Account.fromSession(session)
        // 递增序号，使旧请求的回包失效
        inviteSeq += 1
        growthSeq += 1
        inviteSummary = null
        growthState = null
        checkingIn = false
        val guideCard = findViewById<LinearLayout>(R.id.growth_guide_card)
        guideCard.removeAllViews()

        // 新手任务（登录后显示，三项全部完成且关闭 7 天后隐藏）
        if (hasAccount()) {
            // countCompletedTasks must equal 3 and dismissed_at must be set; auto-hide then needs
            // more than 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms since that time, so a card
            // dismissed six days ago still shows.
            val autoDismiss = OnboardingDrafts.countCompletedTasks(this) == 3 &&
                OwnerPreferences.getScopedPreferences(this, "fpsr_newbie").getLong("dismissed_at", 0L)
                    .let { dismissedAt ->
                        dismissedAt > 0L && (System.currentTimeMillis() - dismissedAt) > 7L * 24 * 60 * 60 * 1000
                    }
            if (autoDismiss) {
                guideCard.visibility = View.GONE
            } else {
                guideCard.visibility = View.VISIBLE
                // The card is rebuilt from scratch on every call, since removeAllViews ran above.
                val progressText = TextView(this).apply {
                    text = String.format(
                        Locale.getDefault(),
                        LanguageStrings.localize(LanguageText.app, "新手任务  %d / 3 完成"),
                        OnboardingDrafts.countCompletedTasks(this@GrowthActivity)
                    )
                    setTextColor(getColor(R.color.run_text))
                    textSize = 14f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }
                guideCard.addView(progressText)
                OnboardingDrafts.buildNewbieTasks(this).forEach { task ->
                    val row = TextView(this).apply {
                        TextJoiner.setJoinedText(
                            StringBuilder().append(if (task.done) "✓ " else "○ ").append(task.title)
                                .append(" · ").append(task.subtitle),
                            if (task.done) "" else "  ›",
                            this
                        )
                        setTextColor(getColor(if (task.done) R.color.run_faint else R.color.run_text))
                        textSize = 12f
                        setPadding(0, dp(10), 0, dp(4))
                        // Only unfinished tasks are clickable, and each gets its own listener
                        // carrying that task.
                        if (!task.done) {
                            isClickable = true
                            setOnClickListener(ActionClickListener(this@GrowthActivity, 5, task))
                        }
                    }
                    guideCard.addView(row)
                }
            }
        } else {
            guideCard.visibility = View.GONE
        }

        // Guests get the login prompt and placeholders with no requests; signed-in users get
        // loading states and both fetches.
        if (account == null) {
            setTextById(R.id.invite_title, "请先登录")
            setTextById(R.id.invite_numbers, "登录后查看邀请人数")
            setTextById(R.id.invite_reward, "登录后查看实际奖励")
            setTextById(R.id.invite_rule, "游客不会生成邀请码或获得奖励")
            findViewById<View>(R.id.invite_login).visibility = View.VISIBLE
            findViewById<View>(R.id.invite_retry).visibility = View.GONE
            findViewById<View>(R.id.growth_invite_sharekit).visibility = View.GONE
            findViewById<View>(R.id.growth_invite_share).visibility = View.GONE
            showCardPlaceholder("登录后查看等级、XP 与每日签到")
        } else {
            showInviteLoading()
            showCardPlaceholder("正在读取当前账号的成长数据")
            refreshInvites()
            refreshGrowth()
        }
    }

    /**
     * Acts on view model snapshots: 5 forces a full reset, 2 marks a check-in in progress, 3 shows
     * its result, 4 refetches growth; other values, null snapshots or a finishing activity are
     * ignored.
     */
    fun onSnapshot(status: RouteDraftSnapshot?) {
        status?.takeIf { !isFinishing && !isDestroyed }?.let { snapshot ->
            val index2 = snapshot.index
            if (index2 == 5) return applySnapshot()
            // Snapshots the view model does not accept are dropped before the account check.
            if (!viewModel.isEligible(snapshot)) return
            if (!hasAccount()) return applySnapshot()
            val state = snapshot.state
            if (index2 == 2) {
                // Makes any growth reply still in flight stale, so it cannot overwrite the
                // in-progress check-in state.
                ++growthSeq
                checkingIn = true
                growthState = state
                bindGrowth(state, "签到中…")
            } else if (index2 == 3) {
                checkingIn = false
                growthState = state
                bindGrowth(
                    state,
                    snapshot.source.awardedXp.takeIf { it > 0 }?.let { "签到成功 · +$it XP" } ?: "今日已签到"
                )
                LevelUpDialogs.show2(this, viewModel)
            } else if (index2 == 4) {
                checkingIn = false
                refreshGrowth()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_growth)
        viewModel = ViewModelProvider(this)[SessionViewModel::class]
        viewModel.stateLiveData.observe(this, LiveDataObserver(this, 1))
        // The tab choice survives recreation through onSaveInstanceState; on a first start it
        // defaults to the card tab.
        achievementsTab = savedInstanceState?.getBoolean("growth_achievements_tab") == true
        findViewById<View>(R.id.btn_growth_back).setOnClickListener(GrowthActionListener(this, 8))
        findViewById<View>(R.id.growth_tab_card).setOnClickListener(GrowthActionListener(this, 9))
        findViewById<View>(R.id.growth_tab_achievements).setOnClickListener(GrowthActionListener(this, 10))
        findViewById<View>(R.id.invite_login).setOnClickListener(GrowthActionListener(this, 11))
        findViewById<View>(R.id.invite_retry).setOnClickListener(GrowthActionListener(this, 12))
        findViewById<View>(R.id.growth_invite_sharekit).setOnClickListener(GrowthActionListener(this, 0))
        findViewById<View>(R.id.growth_invite_share).setOnClickListener(GrowthActionListener(this, 1))
        findViewById<View>(R.id.growth_check_in).setOnClickListener(GrowthActionListener(this, 2))
        findViewById<View>(R.id.growth_share_progress).setOnClickListener(GrowthActionListener(this, 3))
        findViewById<View>(R.id.growth_share_sharekit).setOnClickListener(GrowthActionListener(this, 4))
        findViewById<View>(R.id.growth_share_checkin).setOnClickListener(GrowthActionListener(this, 5))
        findViewById<View>(R.id.growth_invite_copy).setOnClickListener(GrowthActionListener(this, 6))
        findViewById<View>(R.id.growth_invite_ai_plan).setOnClickListener(GrowthActionListener(this, 7))
        val week = findViewById<LinearLayout>(R.id.growth_week)
        // The seven nodes use width 0 with weight 1 and 3 dp side margins, so they share the row
        // equally.
        repeat(7) {
            week.addView(
                TextView(this).apply {
                    text = "—"
                    textSize = 11f
                    setTextColor(getColor(R.color.run_faint))
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.bg_growth_node_dark)
                    contentDescription = LanguageStrings.localize(LanguageText.app, "签到日期与状态读取中")
                },
                LinearLayout.LayoutParams(0, dp(42), 1f).apply {
                    setMargins(dp(3), 0, dp(3), 0)
                }
            )
        }
        updateTabs()
    }

    override fun onResume() {
        super.onResume()
        // Runs before applySnapshot so the rebuilt page and the replayed snapshot reflect the view
        // model after expiry.
        viewModel.expireSession()
        applySnapshot()
        onSnapshot(viewModel.sessionState)
        LevelUpDialogs.show2(this, viewModel)
        supportFragmentManager.findFragmentByTag("growth_achievements")?.let {
            val shown = achievementsAccount
            // The fragment is treated as stale when an account now exists but it was added for a
            // guest, or when it was added for an account that is gone or no longer matches the
            // session.
            val signedOut = if (shown == null) account != null
                else account == null || !shown.matchesSession(session)
            if (signedOut) {
                supportFragmentManager.beginTransaction().remove(it).commitNow()
                achievementsAccount = null
            }
        }
        // Runs after any stale fragment was removed, so this either resyncs the existing one or
        // adds a fresh one.
        if (achievementsTab) openAchievements()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("growth_achievements_tab", achievementsTab)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Invalidates in-flight requests so replies arriving while stopped cannot update the page;
        // onResume starts new ones.
        ++inviteSeq
        ++growthSeq
        inviteSummary = null
        growthState = null
        checkingIn = false
        setTextById(R.id.invite_title, "—")
        setTextById(R.id.invite_numbers, "—")
        setTextById(R.id.invite_reward, "—")
        showCardPlaceholder("返回页面后读取成长数据")
        super.onStop()
    }

    companion object {
        val WEEKDAY_LABELS = arrayOf("日", "一", "二", "三", "四", "五", "六")

        @JvmStatic
        fun showInviteFailure(activity: GrowthActivity, seq: Long, expected: Account) {
            if (activity.handleStaleInvites(seq, expected)) return
            if (!activity.isCurrentInvite(seq, expected)) return
            activity.inviteSummary = null
            activity.setTextById(R.id.invite_title, "—")
            activity.setTextById(R.id.invite_numbers, "邀请人数暂不可用")
            activity.setTextById(R.id.invite_reward, "奖励状态暂不可用")
            activity.setTextById(R.id.invite_rule, "未能读取服务端数据，请重试")
            activity.findViewById<View>(R.id.invite_retry).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.growth_invite_sharekit).visibility = View.GONE
            activity.findViewById<View>(R.id.growth_invite_share).visibility = View.GONE
        }

        @JvmStatic
        fun showGrowthFailure(activity: GrowthActivity, seq: Long, expected: Account) {
            // Reuses the check-in button as a retry control, restyled as a full button with its
            // own label and enabled.
            if (activity.handleStaleGrowth(seq, expected)) return
            if (!activity.isCurrentGrowth(seq, expected)) return
            activity.growthState = null
            activity.checkingIn = false
            activity.showCardPlaceholder("成长数据暂不可用，请重新读取")
            val retry = activity.findViewById<TextView>(R.id.growth_check_in)
            activity.styleRetryButton(retry, done = false)
            retry.text = LanguageStrings.localize(LanguageText.app, "重新读取成长数据")
            retry.isEnabled = true
            retry.visibility = View.VISIBLE
        }
    }
}
