/*
 * Runs the settings screen and the local backup, restore and clear flow for the signed-in owner.
 * onCreate fills switches and labels from owner-scoped preferences, builds one HUD switch per
 * preference key, inserts extra buttons beside existing rows and wires a handler to each view.
 * Before a local data operation, ensureLoggedIn snapshots the owner key and token.
 * onActivityResult later checks the picked document against that snapshot, or against the pending
 * account, before runLocalTransfer shows a progress dialog and starts a worker thread. The active
 * flag and generation counter tie status refreshes to the resumed state, and onPause and onDestroy
 * cancel queued handler work.
 */
package com.example.relay_apk.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.e_2
import androidx.appcompat.app.u_2
import androidx.appcompat.widget.SwitchCompat
import app.backup.BackupCategory
import app.backup.BackupPreview
import app.backup.LocalBackupManager
import app.backup.OwnerPreferences
import app.intercom.CallbackDispatcher
import com.example.relay_apk.R
import com.google.android.material.button.MaterialButton
import app.device.GlassAuthHelper
import app.device.HudSessionManager
import app.ui.dialog.DialogBuilder
import app.relay.dispatch.TaggedTask
import files.FileUtils
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.dispatch.ActionDispatcher
import app.journey.ActionClickListener
import app.journey.DialogActionListener
import app.journey.ToggleListener
import app.session.Account
import app.session.BindingAuthCallback
import app.session.CoachApiClient
import app.session.SessionManager
import app.achievements.AppSupport
import app.task.DeferredTask

class SettingsActivity : androidx.appcompat.app.l_2() {
    /**
     * Read for every switch default; a missing key reads as true in each shown lookup.
     */
    lateinit var settingsPrefs: SharedPreferences
    /**
     * Kept in a field so onDestroy can unregister the same prefsListener that onCreate registered.
     */
    @JvmField var sessionPrefs: SharedPreferences? = null
    /**
     * Its label is rebuilt on every onResume from the current permission status.
     */
    lateinit var backgroundLocationButton: Button
    /**
     * True only between onResume and onPause; refreshEverMeStatus returns early and the HUD route
     * button stays disabled while it is false.
     */
    @JvmField var active = false
    /**
     * Raised by each refreshEverMeStatus request and by onPause and onDestroy; the value taken at
     * request time goes to the callback dispatcher, so it no longer equals this field after a
     * pause or a newer request.
     */
    @JvmField var generation = 0L
    /**
     * Set by runLocalTransfer; while true, new transfers and the scope dialog are refused. This
     * class never sets it back to false.
     */
    @JvmField var busy = false
    /**
     * Together with pendingSession, held across the document picker for request 4103; both are
     * read and cleared in onActivityResult and dropped in onDestroy.
     */
    @JvmField var pendingTarget: String? = null
    @JvmField var pendingSession: Account? = null
    /**
     * Needed when the 4101 result arrives; if it is null then, an error asks for the range to be
     * chosen again.
     */
    @JvmField var selectedRanges: LinkedHashSet<BackupCategory>? = null
    /**
     * Snapshot taken by ensureLoggedIn; ownerName holds the session token, and both are compared
     * with the live session before 4101 and 4102 transfers.
     */
    @JvmField var ownerKey: String? = null
    @JvmField var ownerName: String? = null
    /**
     * Its directory is deleted by clearPreview, which onDestroy calls.
     */
    @JvmField var preview: BackupPreview? = null
    lateinit var everMeStatus: TextView
    /**
     * Main-looper handler; refreshTask and updateTask are removed from it on pause and destroy.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val refreshTask = SettingsActionRunnable(this, 4)

    @JvmField val updateTask = DeferredTask(23, this)
    @JvmField val prefsListener = PrefsChangeListener(11, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Must be assigned before any switch below reads its default.
        settingsPrefs = OwnerPreferences.getScopedPreferences(this, "fpsr_settings")

        findViewById<View>(R.id.btn_nav_profile).setOnClickListener(
            SettingsClickHandler(this, 7)
        )

        findViewById<View>(R.id.btn_marathon_sub).setOnClickListener(SettingsClickHandler(this, 2))
        everMeStatus = findViewById(R.id.tv_everme_status)
        findViewById<View>(R.id.card_everme).setOnClickListener(SettingsClickHandler(this, 5))
        sessionPrefs = getSharedPreferences("fpsr_session", MODE_PRIVATE)
        // Paired with the unregister call in onDestroy.
        sessionPrefs?.registerOnSharedPreferenceChangeListener(prefsListener)

        val swAutoPause = findViewById<SwitchCompat>(R.id.sw_auto_pause)
        val swVoice = findViewById<SwitchCompat>(R.id.sw_voice)
        val swNotif = findViewById<SwitchCompat>(R.id.sw_notif)
        val tvUnits = findViewById<TextView>(R.id.tv_units)

        // Defaults of true make all three switches start on when nothing has been saved.
        swAutoPause.isChecked = settingsPrefs.getBoolean("auto_pause", true)
        swVoice.isChecked = settingsPrefs.getBoolean("voice", true)
        swNotif.isChecked = settingsPrefs.getBoolean("notif", true)
        // The kilometre label is used when units_km is true or absent, the mile label otherwise,
        // and the choice is then localized.
        tvUnits.setText(LanguageStrings.localize(LanguageText.app, if (settingsPrefs.getBoolean("units_km", true)) "公里" else "英里"))

        swAutoPause.setOnCheckedChangeListener(SettingsToggleListener(this, 0))
        swVoice.setOnCheckedChangeListener(SettingsToggleListener(this, 1))
        swNotif.setOnCheckedChangeListener(SettingsToggleListener(this, 2))

        val hudContainer = findViewById<LinearLayout>(R.id.hud_items_container)
        // Each pair is a preference key followed by a label; the key becomes the switch tag and
        // the saved value, and the label is localized.
        val hudItems = arrayOf(
            arrayOf("hud_distance", "距离"),
            arrayOf("hud_time", "时间"),
            arrayOf("hud_remaining", "剩余距离 / 距山顶"),
            arrayOf("hud_heart", "心率"),
            arrayOf("hud_speed", "实时速度 / 配速"),
            arrayOf("hud_coach", "教练消息")
        )
        for (item in hudItems) {
            val sw = SwitchCompat(this, null).apply {
                id = View.generateViewId()
                tag = item[0]
                text = LanguageStrings.localize(LanguageText.app, item[1])
                setTextColor(getColor(R.color.text_primary))
                textSize = 15f
                setPadding(0, 0, 0, 0)
                // Converts 48 dp to pixels; for example, a density of 2.75 gives 132, and toInt
                // truncates any fraction.
                minHeight = (48 * resources.displayMetrics.density).toInt()
                isChecked = settingsPrefs.getBoolean(item[0], true)
            }
            // The listener receives the whole key and label pair.
            sw.setOnCheckedChangeListener(ToggleListener(this, item, 2))
            hudContainer.addView(sw, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        findViewById<View>(R.id.btn_prefs_config).setOnClickListener(ActionClickListener(this, 17, tvUnits))

        val threshBtn = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "阈值与校准 · FTP / 配速 / 轮周长"),
            SettingsActionRunnable(this, 2))
        // The extra buttons go into the row that holds btn_prefs_config, one slot after it; if a
        // view is not a child, indexOfChild returns -1 and the insert lands at index 0.
        val parentRow = findViewById<View>(R.id.btn_prefs_config).parent as ViewGroup
        val insertIdx = parentRow.indexOfChild(findViewById<View>(R.id.btn_prefs_config)) + 1
        parentRow.addView(threshBtn, insertIdx)

        findViewById<View>(R.id.btn_navi_grant).setOnClickListener(SettingsClickHandler(this, 6))

        val locBtn = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "后台精确定位"),
            SettingsActionRunnable(this, 3))
        locBtn.tag = "background_location_settings"
        backgroundLocationButton = locBtn
        // Computed after threshBtn was inserted, so the index already reflects that shift; it
        // assumes btn_navi_grant sits in the same row.
        val insertIdx2 = parentRow.indexOfChild(findViewById<View>(R.id.btn_navi_grant)) + 1
        parentRow.addView(locBtn, insertIdx2)

        findViewById<View>(R.id.btn_route_sync).setOnClickListener(SettingsClickHandler(this, 8))

        findViewById<View>(R.id.btn_local_export).setOnClickListener(SettingsClickHandler(this, 9))
        findViewById<View>(R.id.btn_local_restore).setOnClickListener(SettingsClickHandler(this, 10))
        findViewById<View>(R.id.btn_local_clear).setOnClickListener(SettingsClickHandler(this, 11))
        findViewById<View>(R.id.btn_import_run).setOnClickListener(SettingsClickHandler(this, 12))
        findViewById<View>(R.id.btn_export_run).setOnClickListener(SettingsClickHandler(this, 0))

        findViewById<View>(R.id.btn_privacy).setOnClickListener(SettingsClickHandler(this, 1))
        val privacyParent = findViewById<View>(R.id.btn_privacy).parent as ViewGroup
        val tdtBtn = RunShareHelper.makeButton(this, getString(R.string.label_tianditu_privacy_settings),
            SettingsActionRunnable(this, 0))
        tdtBtn.tag = "tianditu_privacy_settings"
        // Inserting at the privacy button's current index puts the new button before it. With
        // privacy at 3: tdtBtn goes to 3, privacy to 4, then aiBtn goes to 4 and privacy to 5,
        // giving tdtBtn, aiBtn, privacy.
        privacyParent.addView(tdtBtn, privacyParent.indexOfChild(findViewById<View>(R.id.btn_privacy)))
        val aiBtn = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "第三方 AI 数据许可 · 独立选择"),
            SettingsActionRunnable(this, 1))
        privacyParent.addView(aiBtn, privacyParent.indexOfChild(findViewById<View>(R.id.btn_privacy)))

        findViewById<View>(R.id.btn_feedback).setOnClickListener(SettingsClickHandler(this, 3))

        findViewById<View>(R.id.btn_logout).setOnClickListener(SettingsClickHandler(this, 4))

        findViewById<TextView>(R.id.tv_version).setText("v0.5.154")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pending values are copied to locals and cleared first, so they are used once even
        // when the picker is cancelled or the checks fail.
        if (requestCode == 4103) {
            val target = pendingTarget
            val account = pendingSession
            pendingTarget = null
            pendingSession = null
            // A cancelled pick or a missing URI returns quietly, with nothing left pending.
            if (resultCode == RESULT_OK && data != null && data.data != null) {
                // The export only goes on while the same account and target are still current
                if (target != null && account != null && account.matches(SessionManager(this))) {
                    val uri = data.data
                    runLocalTransfer(RouteFileTask(this, account, uri, target), ActivityCode(this, 0))
                    return
                }
                showError(IllegalStateException("账号或页面已变化，请重新导出"))
            }
            return
        }
        // Every request code other than 4101, 4102 and 4103 is handed to GlassAuthHelper.
        if (requestCode != 4101 && requestCode != 4102) {
            GlassAuthHelper.onAuthResult(this, requestCode, resultCode, data)
            return
        }
        if (resultCode == RESULT_OK && data != null && data.data != null) {
            val uri = data.data
            val session = SessionManager(this)
            // Both the key and the token must equal the ensureLoggedIn snapshot; any difference
            // leads to the account-switched error and no transfer.
            if (ownerKey == AppSupport.currentUserKey(session) && ownerName == session.getToken()) {
                if (requestCode == 4101) {
                    val ranges = selectedRanges
                    if (ranges == null) {
                        showError(IllegalStateException("页面已重建，请重新选择备份范围"))
                    } else {
                        runLocalTransfer(TaggedTask(this, ranges, uri, 11), ActivityCode(this, 1))
                    }
                } else {
                    // The 4102 path passes only the picked URI, with no range set.
                    runLocalTransfer(ActionDispatcher(this, 12, uri), ActivityCode(this, 3))
                }
                return
            }
            showError(IllegalStateException("账号已切换，请重新选择文件"))
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        // Drops any queued updateTask before running it once at once, so an earlier post cannot
        // cause a second run later.
        handler.removeCallbacks(updateTask)
        updateTask.run()
        // Must follow active = true, because refreshEverMeStatus returns early while active is
        // false.
        refreshEverMeStatus()
        val tvBind = findViewById<TextView>(R.id.tv_glass_binding)
        val session = SessionManager(this)
        // Guests and signed-out users get only a hint text, with no network call.
        if (session.isGuest() || !session.isLoggedIn()) {
            tvBind.setText(LanguageStrings.localize(LanguageText.app, "登录账号后可绑定眼镜智能体"))
        } else {
            val coachClient = CoachApiClient.getInstance(session)
            val callback = u_2(this, 10, tvBind)
            val owner = coachClient.currentOwner()
            // When there is no owner, the callback gets an error directly and authenticate is
            // skipped.
            if (owner == null) {
                callback.onError("authenticated owner unavailable")
            } else {
                coachClient.authenticate(owner, BindingAuthCallback(coachClient, owner, callback, 2))
            }
        }
        // The permission status text is localized on its own and appended after the localized
        // prefix.
        backgroundLocationButton.setText(
            LanguageStrings.localize(LanguageText.app, "后台精确定位 · ")
                    + LanguageStrings.localize(LanguageText.app, BackgroundLocationActivity.getLocationPermissionStatus(this))
        )
    }

    override fun onPause() {
        active = false
        // Makes the generation captured by any outstanding refreshEverMeStatus request stale.
        generation++
        handler.removeCallbacks(refreshTask)
        handler.removeCallbacks(updateTask)
        // The HUD route button is disabled and its listener removed while paused.
        // refreshStatus enables it again only when active is true.
        findViewById<View>(R.id.btn_hud_route).isEnabled = false
        findViewById<View>(R.id.btn_hud_route).setOnClickListener(null)
        super.onPause()
    }

    override fun onDestroy() {
        active = false
        handler.removeCallbacks(updateTask)
        // Same cancellation as onPause, plus the preview directory is deleted and the pending
        // export state is dropped.
        generation++
        handler.removeCallbacks(refreshTask)
        sessionPrefs?.unregisterOnSharedPreferenceChangeListener(prefsListener)
        clearPreview()
        pendingTarget = null
        pendingSession = null
        super.onDestroy()
    }

    fun refreshStatus() {
        val button = findViewById<MaterialButton>(R.id.btn_hud_route)
        val hint = findViewById<TextView>(R.id.tv_hud_route_hint)
        val session = SessionManager(this)
        val key = AppSupport.currentUserKey(session)
        val token = session.getToken()
        val hudManager = HudSessionManager.getInstance(this)
        // The route snapshot is looked up by the current user key, so another account's route is
        // never shown.
        val route = hudManager.getRouteSnapshot(key)
        button.setText(LanguageStrings.localize(LanguageText.app, if (route != null && route.expanded) "恢复小图" else "放大眼镜路线"))
        // Enabled only while resumed and with an available route; the hint below explains the null
        // and unavailable cases.
        button.isEnabled = active && route != null && route.available
        hint.setText(
            if (route == null) LanguageStrings.localize(LanguageText.app, "本次运动尚未选用路线。")
            else if (!route.available) LanguageStrings.localize(LanguageText.app, "请连接眼镜并打开本次运动显示后重试。")
            else LanguageStrings.localize(LanguageText.app, "通过手机切换本次运动的眼镜路线大小。")
        )
        // Set even when route is null or unavailable; Android does not deliver clicks to a
        // disabled view.
        button.setOnClickListener(ActionClickListener2(this, route, key, token, hudManager, 2))
    }

    fun refreshEverMeStatus() {
        // Does nothing while inactive, finishing or destroyed, and in that case generation is not
        // raised.
        if (!active || isFinishing || isDestroyed) return
        // Pre-increment: with generation at 5, current and the field both become 6.
        val current = ++generation
        val session = SessionManager(this)
        val account = Account.fromManager(session)
        // A status label based only on whether an account exists is shown at once, before any
        // network reply.
        everMeStatus.setText(
            RunShareHelper.sportTypeLabelRes(
                RunShareHelper.trainerStatusCode(
                    account != null,
                    true,
                    null
                )
            )
        )
        if (account == null) return
        CoachApiClient.getInstance(session)
            .getWithOwner("/integrations/everme", account.ownerId, account.token,
                CallbackDispatcher(this, account, current, 11))
    }

    fun showScopeDialog(clear: Boolean) {
        if (busy || !ensureLoggedIn()) return
        // One entry per BackupCategory, with labels and options kept in the same order.
        val ranges = BackupCategory.values()
        val labels = arrayOfNulls<String>(ranges.size)
        val options = BooleanArray(ranges.size)
        for (index in ranges.indices) {
            labels[index] = ranges[index].label
            // For a backup every category starts checked; for a clear every category starts
            // unchecked.
            options[index] = !clear
        }
        val builder = DialogBuilder(this)
        val params = builder.params as e_2
        params.d = LanguageStrings.localize(LanguageText.app, if (clear) "选择本机清空范围" else "选择本机备份范围")
        // The same options array is passed to the multi-choice listener and to the positive-button
        // listener.
        val listener = MultiChoiceListener(options)
        params.q = labels
        params.y = listener
        params.u = options
        params.v = true
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null)
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "下一步"),
            DocumentPickerClickListener(this, ranges, options, clear, 0))
        builder.show()
    }

    fun runLocalTransfer(task: IoCallable, code: ActivityCode) {
        // Refuses a second transfer while one is marked busy. The progress dialog is shown on the
        // main thread before the worker thread starts, and DispatchTask receives both the dialog
        // and the result code.
        if (busy) return
        busy = true
        val builder = DialogBuilder(this)
        val params = builder.params as e_2
        params.d = LanguageStrings.localize(LanguageText.app, "本机数据")
        params.f = LanguageStrings.localize(LanguageText.app, "正在校验和处理，请稍候…")
        params.m = false
        val progress = builder.create()
        progress.show()
        Thread(DispatchTask(this, task, progress, code, 9), "local-data-transfer").start()
    }

    fun showPreviewDialog(value: BackupPreview) {
        // Stored so that clearPreview, including the call from onDestroy, can delete its
        // directory.
        preview = value
        val builder = DialogBuilder(this)
        val params = builder.params as e_2
        // The title and the positive label switch between clear and restore wording based on
        // clearLocal.
        params.d = LanguageStrings.localize(LanguageText.app, if (value.clearLocal) "确认清空本机所选数据" else "恢复预览与冲突处理")
        params.f = value.summary
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"),
            SettingsDialogClickListener(this, 1))
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, if (value.clearLocal) "清空所选范围" else "替换所列范围"),
            DialogActionListener(this, 12, value))
        val dialog = builder.create()
        dialog.setOnCancelListener(CancelDispatcher(this, 2))
        dialog.show()
    }

    fun clearPreview() {
        // Does nothing when there is no preview; otherwise the directory is deleted before the
        // field is nulled.
        val current = preview ?: return
        LocalBackupManager(this)
        FileUtils.deleteDirectory(current.directory)
        preview = null
    }

    fun ensureLoggedIn(): Boolean {
        val session = SessionManager(this)
        // Both values are recorded on every call, even when the check then fails.
        ownerKey = AppSupport.currentUserKey(session)
        ownerName = session.getToken()
        if (ownerKey == null) {
            showError(IllegalStateException("请先登录或选择游客模式"))
            return false
        }
        return true
    }

    fun showError(value: Exception) {
        val builder = DialogBuilder(this)
        val params = builder.params as e_2
        params.d = LanguageStrings.localize(LanguageText.app, "本机数据操作未完成")
        // A generic failure text is used when the exception carries no message.
        params.f = value.message ?: LanguageStrings.localize(LanguageText.app, "校验或存储失败，请重试。")
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null)
        builder.show()
    }

    companion object { const val NONE = 0 }

}
