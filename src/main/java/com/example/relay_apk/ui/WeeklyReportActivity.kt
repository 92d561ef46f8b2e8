/*
 * Shows a weekly training summary for the signed-in account from runs stored on this device.
 * onCreate builds the screen and starts load(), which reads the runs on the IO dispatcher. A
 * delayed timeout callback is posted at the same time. When the read finishes, the timeout is
 * cancelled and either a failure notice or show() follows. show() keeps finished, non-deleted runs
 * from the last seven days and writes a total line, then one line per sport.
 */
package com.example.relay_apk.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.achievements.AppSupport
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.session.SessionManager
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The weekly report of the profile menu: the signed-in account's finished records of the last
 * seven days, added up per sport from the records on this device. A load that takes longer than
 * eight seconds shows a notice instead (UiActionRunnable with a ReportLoadCallback).
 */
class WeeklyReportActivity : AppCompatActivity() {
    companion object {
        @JvmField
        val defaultState = 0
    }

    lateinit var statusText: TextView
    lateinit var content: LinearLayout
    /**
     * Bound to the main looper, so the timeout callback runs on the UI thread and can touch the
     * views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can cancel a timeout that has not yet fired.
     */
    private var timeout: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pad = RunShareHelper.dpToPx(this, 20)
        content.setPadding(pad, pad, pad, pad)
        scroll.addView(content)
        // The back button takes a Runnable, so the dispatcher for kind 12 is wrapped and called
        // with a null view.
        content.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "返回"),
            ClickDispatcher(12, this).let { back -> Runnable { back.onClick(null) } }))
        content.addView(RunShareHelper.makeTextLine(this, 22, LanguageStrings.localize(LanguageText.app, "本周训练报告")))
        statusText = RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(LanguageText.app, "正在汇总最近 7 天的记录…"))
        content.addView(statusText)
        setContentView(scroll)
        load()
    }

    override fun onDestroy() {
        // Without this, the delayed callback could run after the screen is gone.
        timeout?.let { handler.removeCallbacks(it) }
        super.onDestroy()
    }

    private fun load() {
        val owner = AppSupport.currentUserKey(SessionManager(this))
        // A null key means no signed-in account, so nothing is read and no timeout is posted.
        if (owner == null) {
            showNotice(LanguageStrings.localize(LanguageText.app, "登录后可查看本人周报告"), true)
            return
        }
        val late = UiActionRunnable(25, ReportLoadCallback(this))
        timeout = late
        // If the read has not finished within 8000 ms, the callback shows its notice. A later
        // result still overwrites the status text.
        handler.postDelayed(late, 8000L)
        val database = AppDatabase.getInstance(this)
        lifecycleScope.launch {
            val runs = try {
                withContext(Dispatchers.IO) { database.runDao().getRunsByOwner(owner) }
            } catch (e: RuntimeException) {
                null
            }
            // Cancelled on both success and failure, so the timeout notice never follows a
            // finished load.
            handler.removeCallbacks(late)
            // The coroutine can resume after the activity has started finishing, so the views are
            // left alone then.
            if (isFinishing || isDestroyed) return@launch
            if (runs == null) showNotice(LanguageStrings.localize(LanguageText.app, "报告加载失败,返回重进试试"), true)
            else show(runs)
        }
    }

    private fun show(runs: List<RunEntity>) {
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms before now. Runs are judged by their start time
        // against this.
        val since = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
        val week = runs.filter {
            // A run counts only if it has an end time, started inside the window, and is not
            // marked for deletion or deleted on the server.
            it.endedAtEpochMs != null && it.startedAtEpochMs >= since &&
                it.syncState != "delete_pending" && it.syncState != "server_deleted"
        }
        if (week.isEmpty()) {
            showNotice(LanguageStrings.localize(LanguageText.app, "最近 7 天还没有完成的记录"), false)
            return
        }
        // Distances that are NaN, infinite, zero or negative count as 0. For example, 5000 m plus
        // NaN gives 5.00 km.
        val totalKm = week.sumOf { it.distanceMeters.takeIf { d -> d.isFinite() && d > 0 } ?: 0.0 } / 1000.0
        // The %d format needs an integer, so this is whole minutes, truncated: 3599 s gives 59.
        val totalMin = week.sumOf { it.durationSeconds } / 60
        showNotice(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "共 %d 次 · %.2f km · %d 分钟"),
            week.size, totalKm, totalMin), false)
        // groupBy keeps the order in which each sport first appears in the filtered list, and that
        // sets the order of the lines.
        for ((sport, list) in week.groupBy { it.sportType }) {
            val km = list.sumOf { it.distanceMeters.takeIf { d -> d.isFinite() && d > 0 } ?: 0.0 } / 1000.0
            val minutes = list.sumOf { it.durationSeconds } / 60
            content.addView(RunShareHelper.makeTextLine(this, 15, String.format(Locale.ROOT, "%s · %d · %.2f km · %d min",
                RunShareHelper.sportTypeLabel(this, sport), list.size, km, minutes)))
        }
    }

    /** Shows text under the title; an error is shown in red. */
    fun showNotice(text: String, error: Boolean) {
        statusText.text = text
        if (error) statusText.setTextColor(Color.rgb(0xE5, 0x48, 0x4D))
    }
}
