package app.ble

import android.view.View
import android.widget.TextView
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.route.FetchToken
import app.route.Route
import app.route.RouteStore
import app.route.RouteUtils
import app.ui4.ProfileFragment
import com.example.relay_apk.ui.RoutePlannerActivity
import com.example.relay_apk.ui.SportPreflightActivity
import sheet.SheetDialog
import java.io.File

/**
 * A step posted or clicked for a screen, chosen by kind: 8 save the planned route into the local
 * route library (worker); 15 load the route list of the preflight sheet again (click); 23 run a
 * profile action while its row is still current. The five-argument form picks the route chosen
 * in the preflight sheet once it proved readable.
 */
class ActionCallback private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : Runnable, View.OnClickListener {

    constructor(target: Any, first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) :
        this(kind, target, first, second, third, fourth)

    /** The readable route the preflight sheet chose: sheet, label, sheet token and route id. */
    constructor(activity: SportPreflightActivity, sheet: Any?, label: TextView?, sheetToken: Long, routeId: String?) :
        this(PICKED, activity, sheet, label, sheetToken, routeId)

    override fun onClick(view: View?) = run()

    override fun run() {
        when (kind) {
            8 -> saveRoute()
            15 -> {
                val activity = target as SportPreflightActivity
                val sheet = first as SheetDialog
                val token = fourth as Long
                if (!activity.isCurrentDialog(sheet, token)) return
                (second as android.view.ViewGroup).removeAllViews()
                activity.loadLocalRoutes(sheet, second as android.widget.LinearLayout, third as TextView, token)
            }
            23 -> {
                val fragment = target as ProfileFragment
                val row = first as View
                // The row must still show this request's data.
                if (!fragment.isAdded || row !== fragment.view && row.parent == null) return
                if (second as Long != fragment.summarySeq) return
                (fourth as Runnable).run()
            }
            PICKED -> {
                val activity = target as SportPreflightActivity
                val sheet = first as SheetDialog
                val token = third as Long
                val routeId = fourth as String?
                if (!activity.isCurrentDialog(sheet, token) || !activity.isSessionValid()) return
                if (!RouteUtils.setSelectedRoute(activity, activity.ownerId, activity.sportType, routeId)) {
                    (second as TextView?)?.text = LanguageStrings.localize(LanguageText.app, "路线选择未保存，请重试")
                    return
                }
                sheet.dismiss()
                activity.refreshState()
            }
            else -> throw IllegalStateException("ActionCallback kind $kind")
        }
    }

    /** Stores the planned route for its owner, then tells the planner while the save is still the latest. */
    private fun saveRoute() {
        val activity = target as RoutePlannerActivity
        val version = first as Long
        val owner = second as String?
        val routesDir = third as File
        val route = fourth as Route
        val failure = try {
            val store = RouteStore(routesDir, owner, null, null)
            val id = store.saveNew(route)
            store.assignSport(id, activity.sport)
            null
        } catch (e: Exception) {
            e
        }
        activity.runOnUiThread {
            val token: FetchToken = activity.fetchToken
            if (version != token.version || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.saving = false
            if (failure == null) {
                activity.routeSaved = true
                activity.statusText.text = LanguageStrings.localize(LanguageText.app, "路线已保存到本地路线库")
            } else {
                activity.statusText.text = LanguageStrings.localize(LanguageText.app, "路线保存失败：") + (failure.message ?: "")
            }
            activity.refreshControls()
        }
    }

    private companion object {
        const val PICKED = 1000
    }
}
