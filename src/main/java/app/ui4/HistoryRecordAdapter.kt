/*
 * Builds the rows of a route-history list and starts loading route geometry only for rows that are
 * on screen. setData stores the records plus the session id, owner, sync token and account that
 * each bind copies into its RouteViewHolder. Binding fills in the texts and posts a DispatchTask.
 * loadGeometryIfVisible then checks visibility and request currency before it submits a
 * GeometryJob to the loader's executor. The holder's loading, pendingCallback, generation and
 * collapsed fields carry state between these steps, and holders are reset whenever data changes or
 * a holder is released.
 */
package app.ui4

import app.achievements.AppSupport as AccountIds
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.i18n.LanguageText
import app.recap.RouteThumbnailView
import app.session.Account
import app.session.SessionManager
import app.workout.CoachHelpers
import app.dispatch.RouteLoadTask as GeometryCallback
import app.ui4.PendingRequest as GeometryJob
import com.example.relay_apk.R
import com.example.relay_apk.ui.ActionRunnable3
import com.example.relay_apk.ui.ActivityClickHandler
import com.example.relay_apk.ui.RunShareHelper
import com.example.relay_apk.ui.SimplifiedRoute
import compat.ColorResolver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.RejectedExecutionException

internal class HistoryRecordAdapter(val host: HistoryFragment) : androidx.recyclerview.widget.C_2() {
    @JvmField internal var records = listOf<RouteRecord>(); @JvmField var sessionId = 0L
    @JvmField var userId: String? = null; @JvmField var syncToken: String? = null; @JvmField var filter: Account? = null
    fun setData(r: List<RouteRecord>, sid: Long, uid: String?, sync: String?, f: Account?) {
        // refreshVisibleHolders runs before the new values are stored, so the attached holders are
        // reset while still tied to the old data.
        refreshVisibleHolders(); records = r; sessionId = sid; userId = uid; syncToken = sync; filter = f; a.b()
    }
    override fun a(): Int = records.size
    override fun d(parent: ViewGroup): androidx.recyclerview.widget.c0_2 {
        // Builds a horizontal row with a 64x48 dp thumbnail, a weighted text column (title,
        // subtitle, sync status) and a right-aligned column for distance and duration; blocking
        // descendant focus makes the clickable root the single focus target.
        val root = LinearLayout(host.O()).apply {
            tag = "history_record_row"; orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = host.makeBackground(Color.argb(16,255,255,255), Color.argb(28,255,255,255), 12)
            setPadding(host.dpToPx(12), host.dpToPx(12), host.dpToPx(12), host.dpToPx(12)); minimumHeight = host.dpToPx(80); isFocusable = true; isClickable = true
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            layoutParams = androidx.recyclerview.widget.M_2(-1,-2).apply { bottomMargin = host.dpToPx(8) }
        }
        val map = RouteThumbnailView(host.O()); root.addView(map, LinearLayout.LayoutParams(host.dpToPx(64), host.dpToPx(48)))
        val text = LinearLayout(host.O()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(text, LinearLayout.LayoutParams(0,-2,1f).apply { setMargins(host.dpToPx(10), 0, host.dpToPx(8), 0) })
        val title = createLabel("history_record_title",14,true).apply { maxLines=2; ellipsize=TextUtils.TruncateAt.END }
        text.addView(title, LinearLayout.LayoutParams(-1,-2))
        val time = createLabel("history_record_subtitle",11,false); text.addView(time, LinearLayout.LayoutParams(-1,-2).apply { topMargin=host.dpToPx(4) })
        val status = createLabel("history_record_sync",10,false); text.addView(status, LinearLayout.LayoutParams(-1,-2).apply { topMargin=host.dpToPx(3) })
        val stats = LinearLayout(host.O()).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }
        val distance = createLabel("history_record_distance",17,true).apply { gravity=Gravity.END }
        val duration = createLabel("history_record_duration",11,false).apply { gravity=Gravity.END }
        stats.addView(distance, LinearLayout.LayoutParams(-2,-2)); stats.addView(duration, LinearLayout.LayoutParams(-2,-2).apply { topMargin=host.dpToPx(4) })
        root.addView(stats, LinearLayout.LayoutParams(-2,-2))
        return RouteViewHolder(root, map, title, time, distance, duration, status)
    }
    override fun c(h0: androidx.recyclerview.widget.c0_2, position: Int) {
        // Adapter-level session values are copied into the holder so that isCurrentRequest can
        // later compare them as they were at bind time.
        val h = h0 as RouteViewHolder; h.reset(); val r = records[position]; h.expandPanel = r
        h.boundId = sessionId; h.title = userId; h.distance = syncToken; h.routeInfo = filter
        // The token is read at bind time and must still equal loader.storage.token when a geometry
        // load is attempted.
        h.duration = SessionManager(host.O()).token
        val date = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(r.steps))
        val rawSport = r.label; val note = r.unit
        // A non-blank unit overrides the sport label after trimming, e.g. "  Morning run " becomes
        // "Morning run"; null or blank falls back to the label from sportTypeLabel.
        val sport = if (note != null && note.trim().isNotEmpty()) note.trim() else RunShareHelper.sportTypeLabel(host.O(), rawSport)
        // A startTime of 0 or less always yields the error status, whatever operationKey holds;
        // otherwise any state other than "server_deleted" or "synced" counts as saved locally,
        // using Chinese literals when the language resolves to "zh" and string resources
        // otherwise.
        val status = if (r.startTime > 0L) {
            val zh = LanguageText.resolveLanguage(host.O()) == "zh"; val syncState = r.operationKey
            if (zh) when (syncState) { "server_deleted" -> "云端已删除 · 保留本机，不再同步"; "synced" -> "已同步"; else -> "本地已保存" }
            else host.q(when (syncState) { "server_deleted" -> R.string.history_status_server_deleted_keep_local_cancelled; "synced" -> R.string.history_status_synced; else -> R.string.history_status_saved_locally })
        } else host.q(R.string.history_status_saved_locally_error)
        // The value is divided by 1000 and shown with two decimals, e.g. 5234.0 gives "5.23 km";
        // when it is null, rowing shows a dash and other sports show the unavailable text.
        val distanceText = r.weightKg?.let { String.format(Locale.getDefault(), "%.2f km", it / 1000.0) } ?: if (rawSport == "rowing") "—" else host.q(R.string.history_distance_unavailable)
        val durationText = r.goalMl?.let(CoachHelpers::formatDuration) ?: host.q(R.string.history_duration_unavailable)
        val subtitle = "$date · ${RunShareHelper.sportTypeLabel(host.O(), rawSport)}"
        h.distanceView.text = sport; h.timeView.text = subtitle; h.dateView.text = distanceText; h.pointsView.text = durationText; h.statusView.text = status
        h.map.setSport(rawSport)
        // The labels are created with importantForAccessibility=2, so the row's description joins
        // all the texts for a screen reader.
        val description = "$sport · $subtitle · $distanceText · $durationText · $status"
        h.a.contentDescription = description
        h.a.setOnClickListener(ActivityClickHandler(this, h, r, 9))
        // The visibility check is posted to the list's queue, so it runs after this bind returns
        // rather than inside it.
        host.recyclerView?.post(DispatchTask(this, h, 1))
    }
    override fun e(holder: androidx.recyclerview.widget.c0_2) {
        // Setting collapsed to true is what allows isHolderVisible to pass for this holder.
        val h = holder as RouteViewHolder; h.collapsed = true
        host.recyclerView?.post(DispatchTask(this, h, 0))
    }
    override fun f(holder: androidx.recyclerview.widget.c0_2) {
        val h = holder as RouteViewHolder
        // Clearing collapsed makes isHolderVisible false, so any later load attempt for this
        // holder resets it instead of loading.
        h.collapsed = false
        h.reset()
    }
    override fun g(holder: androidx.recyclerview.widget.c0_2) {
        val h = holder as RouteViewHolder
        h.collapsed = false
        h.reset()
        // The record and the click listener are also dropped, so the row keeps no reference to its
        // old data.
        h.expandPanel = null
        h.a.setOnClickListener(null)
    }
    // True when the fragment is shown and the holder's row actually overlaps the visible list area.
    fun isHolderVisible(holder: RouteViewHolder): Boolean {
        var visible = false
        if (host.resumed && host.recyclerView != null && host.s() && !host.C_3) {
            val view = host.I
            if (view != null && view.windowToken != null && host.I.visibility == View.VISIBLE && holder.collapsed) {
                val row = holder.a
                if (row.isShown) {
                    val rowRect = Rect(); val listRect = Rect()
                    // intersect shrinks rowRect to the overlap, and the size check rejects rows
                    // that only touch the list's edge with zero area.
                    if (row.getGlobalVisibleRect(rowRect) && host.recyclerView!!.getGlobalVisibleRect(listRect) && rowRect.intersect(listRect)
                        && rowRect.width() > 0 && rowRect.height() > 0) {
                        visible = true
                    }
                }
            }
        }
        return visible
    }
    fun refreshVisibleHolders() {
        val list = host.recyclerView ?: return
        // Holders of other types among the children are skipped by the safe cast.
        for (i in 0 until list.childCount) (list.getChildViewHolder(list.getChildAt(i)) as? RouteViewHolder)?.reset()
    }
    fun loadGeometryIfVisible(holder: RouteViewHolder) {
        if (!isHolderVisible(holder)) {
            // Off-screen rows are reset only when a load is running or pending; idle rows are left
            // alone.
            if (holder.loading || holder.pendingCallback != null) holder.reset()
            return
        }
        // Nothing happens when a load is already running or no record is bound.
        if (!holder.loading && holder.expandPanel != null) {
            if (host.historyLoader != null && host.isCurrentRequest(holder.boundId, holder.title, holder.distance, holder.routeInfo)) {
                val record = holder.expandPanel!!
                holder.loading = true
                holder.map.setLoading(true)
                // The generation read now goes into the callback with the record, tying the result
                // to this binding of the holder.
                val generation = holder.generation
                val loader = host.historyLoader!!
                val ownerId = holder.title
                val token = holder.duration
                val callback = GeometryCallback(this, holder, generation, record, 8)
                var job: GeometryJob? = null
                // Only load geometry for the signed-in owner's records (or unclaimed legacy ones) with the current session token.
                if (loader.active && !loader.closed && AccountIds.isValidUserKey(ownerId) && ownerId != null && ownerId == AccountIds.currentUserKey(loader.storage)
                    && token == loader.storage.token && (record.name == ownerId || record.hasPositiveStart() && record.name == "legacy:unclaimed")) {
                    // The job captures the loader's generation counter at submit time and is added
                    // to loader.jobs before it is submitted.
                    val newJob = GeometryJob(loader, record, ownerId, token, loader.generation.get(), callback)
                    loader.jobs.add(newJob)
                    try {
                        newJob.timeoutTask = loader.executor.submit(ActionRunnable3(loader, 23, newJob))
                        // If the job was cancelled before submit returned, the new future is
                        // cancelled with interruption.
                        if (newJob.cancelled) {
                            newJob.timeoutTask?.cancel(true)
                        }
                        job = newJob
                    } catch (e: RejectedExecutionException) {
                        newJob.cancel()
                    }
                }
                holder.pendingCallback = job
                // Any failed check leaves the map showing SimplifiedRoute.EMPTY with no pending
                // callback, while loading stays true until the next reset.
                if (job == null) {
                    holder.map.setGeometry(SimplifiedRoute.EMPTY)
                }
            }
        }
    }
    fun loadVisibleGeometry() {
        // Each attached child is checked in turn; loadGeometryIfVisible decides per holder whether
        // to load or reset.
        val list = host.recyclerView ?: return
        for (i in 0 until list.childCount) (list.getChildViewHolder(list.getChildAt(i)) as? RouteViewHolder)?.let { loadGeometryIfVisible(it) }
    }
    /**
     * Bold labels use green_text and the others use green_secondary; font padding is removed and
     * each label is hidden from accessibility on its own.
     */
    fun createLabel(tag: String, size: Int, bold: Boolean) = TextView(host.O()).apply { this.tag=tag; textSize=size.toFloat(); setTextColor(ColorResolver.getColor(host.O(),if(bold)R.color.green_text else R.color.green_secondary)); if(bold)setTypeface(Typeface.DEFAULT,Typeface.BOLD); importantForAccessibility=2; includeFontPadding=false }
}
