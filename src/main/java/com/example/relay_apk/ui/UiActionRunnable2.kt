package com.example.relay_apk.ui

import android.net.Uri
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.route.RouteUtils
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import org.json.JSONArray
import org.json.JSONObject

/**
 * A result or step posted for a screen, chosen by kind: 2 an error of the plan builder; 8 a
 * failed read of the offline maps; 14 import a picked GPX file into the route library (worker)
 * and 15 a failed route library step; 18 the check after a stop was sent from the run screen;
 * 20 no earlier run to compare on a run detail; 21-27 the run group list, group, join and invite
 * answers; 28 scroll a save-run page to its continue button.
 */
class UiActionRunnable2(@JvmField val target: Any, @JvmField val kind: Int, @JvmField val payload: Any?) : Runnable {

    override fun run() {
        when (kind) {
            2 -> {
                val builder = (target as AsyncCallback).target as CoachPlanBuilderActivity
                builder.setBusy(false)
                builder.showError(builder.localize("请求失败：") + (payload as String))
            }
            8 -> {
                val screen = target as OfflineMapsActivity
                if (!screen.isAccountActive()) return
                screen.statusView.text = LanguageStrings.localize(LanguageText.APP, "离线地图读取失败：") +
                    ((payload as Exception).message ?: "")
            }
            14 -> importRoute()
            15 -> {
                val library = target as RouteLibraryActivity
                library.importing = false
                if (!library.isScopeValid()) return
                library.statusView.text = LanguageStrings.localize(LanguageText.app, "路线文件处理失败：") +
                    ((payload as Exception).message ?: "")
            }
            18 -> {
                // Five seconds after the stop: a recording that is still live did not stop, so the
                // runner is offered to continue it.
                val activity = target as RunActivity
                val owner = payload as String?
                if (activity.isFinishing || activity.isDestroyed) return
                if (owner != null && RunRecordingService.findRunId(owner) != null) {
                    activity.showMessage(activity.getString(R.string.run_running_continue))
                    activity.showResumeDialog()
                }
            }
            20 -> {
                val callback = target as RunAnalysisCallback
                if (!callback.activity.isSessionAlive()) return
                (payload as TextView).text = callback.activity.getString(R.string.detail_last_workout_comparison) +
                    LanguageStrings.localize(LanguageText.app, "：暂无同类运动可对比")
            }
            21, 23, 25, 26 -> {
                val activity = (target as RunGroupCallback).activity
                if (activity.isFinishing || activity.isDestroyed) return
                val message = if (payload is Exception) LanguageStrings.localize(LanguageText.app, "跑团数据格式错误")
                else payload as String
                when (kind) {
                    21, 23 -> activity.showMessage(LanguageStrings.localize(LanguageText.app, "加载失败：") + message)
                    26 -> Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "加入失败：") + message, Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
            22 -> showGroups()
            24 -> showGroup()
            27 -> {
                val activity = (target as RunGroupCallback).activity
                if (activity.isFinishing || activity.isDestroyed) return
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "已加入跑团"), Toast.LENGTH_SHORT).show()
                activity.loadGroups()
            }
            28 -> {
                val scroll = target as ScrollView
                val button = payload as View? ?: return
                scroll.smoothScrollTo(0, button.top)
            }
            else -> throw IllegalStateException("UiActionRunnable2 kind $kind")
        }
    }

    /** Reads the picked GPX file, stores it as a route of the library's owner and sport, and reloads. */
    private fun importRoute() {
        val library = target as RouteLibraryActivity
        val uri = payload as Uri
        try {
            val route = (library.contentResolver.openInputStream(uri) ?: throw java.io.IOException("文件无法读取"))
                .use { RouteUtils.parseGpx(it) }
            library.routeStore().saveNew(route)
            library.runOnUiThread {
                library.importing = false
                library.pendingImport = false
                if (!library.isScopeValid()) return@runOnUiThread
                library.statusView.text = LanguageStrings.localize(LanguageText.app, "已导入路线：") + route.name
                library.loadRoutes()
            }
        } catch (e: Exception) {
            library.postError(e)
        }
    }

    /** The signed-in runner's groups, one row each; a row opens the group. */
    private fun showGroups() {
        val activity = (target as RunGroupCallback).activity
        if (activity.isFinishing || activity.isDestroyed) return
        val groups = payload as JSONArray
        if (groups.length() == 0) {
            activity.showMessage(LanguageStrings.localize(LanguageText.app, "还没有加入跑团，创建一个或用邀请码加入"))
            return
        }
        activity.groupListContainer.removeAllViews()
        for (i in 0 until groups.length()) {
            val group = groups.optJSONObject(i) ?: continue
            val row = activity.createButton(group.optString("name", LanguageStrings.localize(LanguageText.app, "跑团")) +
                " · " + group.optInt("member_count", 0) + LanguageStrings.localize(LanguageText.app, " 人"), false)
            row.setOnClickListener(app.journey.ActionClickListener(activity, 11, group))
            activity.groupListContainer.addView(row)
        }
    }

    /** A group's name and members, with an invite for its owner. */
    private fun showGroup() {
        val activity = (target as RunGroupCallback).activity
        if (activity.isFinishing || activity.isDestroyed) return
        val group = payload as JSONObject
        val members = group.optJSONArray("members")
        val names = StringBuilder()
        if (members != null) for (i in 0 until members.length()) {
            val member = members.optJSONObject(i) ?: continue
            if (names.isNotEmpty()) names.append('\n')
            names.append(member.optString("nickname", member.optString("name", "#" + member.optLong("id"))))
        }
        val dialog = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(group.optString("name", LanguageStrings.localize(LanguageText.app, "跑团")))
            .setMessage(if (names.isEmpty()) LanguageStrings.localize(LanguageText.app, "暂无成员") else names.toString())
            .setNegativeButton(LanguageStrings.localize(LanguageText.app, "关闭"), null)
        val id = group.optLong("id", 0L)
        if (id > 0L) dialog.setPositiveButton(LanguageStrings.localize(LanguageText.app, "生成邀请码"), GroupInviteDialogListener(activity, id, 0))
        dialog.show()
    }
}
