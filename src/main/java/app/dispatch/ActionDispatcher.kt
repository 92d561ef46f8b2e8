/*
 * Sends many unrelated callback interfaces through one object, where target is the object acted
 * on, payload is the argument and kind picks a branch in methods that serve more than one purpose.
 * Most callbacks cast target and payload to the types their branch expects, so a dispatcher built
 * with a kind that doesn't match its objects fails with a ClassCastException only when the
 * callback fires. Several methods ignore kind and depend only on which interface the caller
 * invokes. The work covers event-store queries and deletes, backup preview and restore, GPX route
 * upload, swipe-refresh and playback UI, Firebase component creation and chaining of Play services
 * tasks.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.net.Uri
import android.os.Trace
import android.util.Pair
import android.view.View
import android.widget.SeekBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.backup.BackupCall
import app.backup.LocalBackupManager
import app.di.StorageLocationUtils
import app.backup.RestoreCall
import app.backup.BackupPreview
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.JourneyStore
import app.journey.JourneyTask
import app.jalvenor.JalvenorOperation
import app.jalvenor.JalvenorStore
import app.route.FixResult
import app.route.ResultCallback2
import app.route.RouteStore
import app.workout.WorkoutRecoveryEntry
import app.session.Account
import app.video.StatusListener
import app.tasks.UiRunnable
import app.ui4.CoachPlanFragment
import app.ui4.HistoryCalendarFragment
import app.ui4.NutritionFragment
import app.ui4.RefreshStopTask
import app.ui4.WaterLogFragment
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.journey.JourneyFilmActivity
import com.example.relay_apk.ui.CloudRouteLibraryActivity
import com.example.relay_apk.ui.DeferredUiTask
import com.example.relay_apk.ui.GuideDialogs
import com.example.relay_apk.ui.IoCallable
import com.example.relay_apk.ui.IoCallable2
import com.example.relay_apk.ui.IoHandler
import com.example.relay_apk.ui.JsonResultCallback
import com.example.relay_apk.ui.OfflineMapsActivity
import com.example.relay_apk.ui.PendingUpload
import com.example.relay_apk.ui.ResultCallback3
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.RunDetailActivity
import com.example.relay_apk.ui.RunNoteListener
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.SettingsActivity
import com.example.relay_apk.ui.ShareCardInfo
import com.example.relay_apk.ui.ShareVideoActivity
import com.example.relay_apk.ui.SportPreflightActivity
import com.example.relay_apk.ui.SportsPlatformsActivity
import com.example.relay_apk.ui.SportsPlatformsClickListener2
import com.example.relay_apk.ui.UiActionTask
import com.example.relay_apk.ui.widget.RouteMapView
import com.google.android.material.button.MaterialButton
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import app.coach.TransportContext
import app.events.Priority
import app.session.CloudRouteClient
import app.sync.GuardedSection
import app.ui.dialog.DialogBuilder
import app.util.EventCallback
import app.util.EventStore
import app.util.PersistedEvent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import routeProgressM.DropReason
import java.io.IOException
import java.nio.file.Path
import java.util.Collections
import java.util.UUID
import org.json.JSONObject

/**
 * Holds a target and a payload; [kind] selects which operation runs when one of the
 * implemented callbacks is invoked.
 */
class ActionDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
) : GuardedSection, EventCallback, StatusListener, JourneyTask, IoCallable2, IoHandler, ResultCallback3, RunNoteListener,
    Continuation<Any?, Any?>, IoCallable, ResultCallback2, JsonResultCallback, JalvenorOperation, OnCompleteListener<Any?>,
    OnSuccessListener<Any?>, ComponentFactory<Any?>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Builds a kind-4 dispatcher: the journey root becomes target and name becomes payload, so
     * run() reads every journey entry under that path for that name.
     */
    constructor(store: JourneyStore, root: Path, name: String) : this(root, 4, name)

    /** Kind 7: how recovering an interrupted recording ended, told to the run screen as onComplete. */
    fun notifyRunChanged(localId: Long, reason: String?, success: Boolean) = onComplete(localId, reason ?: "", success)

    /**
     * This may be called off the main thread, so the result goes to the RunDetailActivity in
     * target through runOnUiThread, with the nullable String payload passed along beside the
     * message.
     */
    override fun onResult(message: String, success: Boolean) {
        val activity = target as RunDetailActivity
        activity.runOnUiThread(UiActionTask(activity, success, payload as String?, message, 3))
    }

    // Loads events for the context, tops up from other priorities, then attaches their metadata.
    override fun apply(input: Any?): Any? {
        val database = input as SQLiteDatabase
        val store = target as EventStore
        val config = store.config
        val maxEvents = config.loadBatchSize
        val context = payload as TransportContext
        // The first query takes up to loadBatchSize events for the context's own priority. Events
        // of other priorities are added only to fill the space that remains.
        val list: MutableList<PersistedEvent> = store.loadEvents(database, context, maxEvents)
        // Each other priority asks only for the remaining space. For example, with a batch size of
        // 100 and 70 events loaded, the next query asks for 30. Once the list reaches the batch
        // size, the loop stops before any further query.
        for (priority in Priority.values()) {
            if (priority != context.priority) {
                val size = list.size
                val remaining = config.loadBatchSize - size
                if (remaining <= 0) {
                    break
                }
                // The derived context copies the backend name and extras, so only the priority
                // differs from the caller's context.
                val contextBuilder = TransportContext.builder()
                contextBuilder.setBackendName(context.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                contextBuilder.priority = priority
                contextBuilder.extras = context.extras
                list.addAll(store.loadEvents(database, contextBuilder.build(), remaining))
            }
        }
        val metadata = HashMap<Long, MutableSet<Pair<String, String>>>()
        // Builds a comma-separated IN clause from the loaded ids. Ids 3, 7 and 9 give "event_id IN
        // (3,7,9)", with no comma after the last id.
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until list.size) {
            selection.append(list[i].id)
            if (i < list.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        // The column order fixes the indexes read below: 0 is the event id, 1 is the name and 2 is
        // the value.
        val cursor = database.query("event_metadata", arrayOf("event_id", "name", "value"), selection.toString(),
            null, null, null, null)
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Metadata is grouped per event id in a HashSet, so repeated identical name/value
                // pairs for one event collapse into a single entry.
                var set = metadata[eventId]
                if (set == null) {
                    set = HashSet()
                    metadata[eventId] = set
                }
                set.add(Pair(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // The cursor is closed in finally, so a failure while reading rows still releases it.
            cursor.close()
        }
        // A ListIterator lets each event be replaced in place, which keeps the priority-then-load
        // order of the returned list.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Events with no metadata rows are left as loaded.
            if (!metadata.containsKey(event.id)) {
                continue
            }
            var rebuilt = event.event
            val eventId = event.id
            for (entry in metadata[eventId]!!) {
                // withMetadata returns a new event each time, so the result is reassigned to carry
                // every pair into the final event.
                rebuilt = rebuilt.withMetadata(entry.first, entry.second)
            }
            // The replacement keeps the original id and transport context and swaps in only the
            // enriched event.
            iterator.set(PersistedEvent(eventId, event.transportContext, rebuilt))
        }
        return list
    }

    /**
     * Shows the outcome of a platform pull. The status line and an extra closing note depend on
     * whether payload equals "suunto". The constant is compared first, so a null payload takes the
     * general branch.
     */
    override fun onResult(result: JSONObject) {
        val activity = target as SportsPlatformsActivity
        val platform = payload as String?
        activity.setStatus(if ("suunto" == platform)
            "Suunto \u672c\u6b21\u63a5\u53e3\u5904\u7406\u5b8c\u6210 \u00b7 \u5c1a\u975e\u771f\u673a\u517c\u5bb9\u7ed3\u8bba"
        else "\u5e73\u53f0\u62c9\u53d6\u5df2\u5b8c\u6210", false)
        // The dialog's title and message are set on the builder's params before create() is
        // called, so both appear in the shown dialog.
        val dialog = DialogBuilder(activity)
        val title = LanguageText.translate(LanguageStrings.DEFAULT, "\u62c9\u53d6\u7ed3\u679c")
        (dialog.params as androidx.appcompat.app.e_2).d = title
        // The four counts are read with optInt, so a missing or non-numeric field shows as 0. They
        // appear in a fixed order: imported, duplicates, unsupported, incomplete.
        val message = StringBuilder().append(LanguageText.translate(LanguageStrings.DEFAULT, "\u65b0\u589e "))
            .append(result.optInt("imported"))
            .append(LanguageText.translate(LanguageStrings.DEFAULT, " \u6761\n\u91cd\u590d ")).append(result.optInt("duplicates"))
            .append(LanguageText.translate(LanguageStrings.DEFAULT, " \u6761\n\u4e0d\u652f\u6301\u7684\u8fd0\u52a8 "))
            .append(result.optInt("unsupported"))
            .append(LanguageText.translate(LanguageStrings.DEFAULT, " \u6761\n\u4fe1\u606f\u4e0d\u5b8c\u6574 "))
            .append(result.optInt("incomplete"))
            .append(LanguageText.translate(LanguageStrings.DEFAULT,
                " \u6761\n\n\u8fd9\u91cc\u53ea\u8868\u793a\u672c\u6b21\u63a5\u53e3\u7ed3\u679c\uff1b\u53ef\u7528\u8bb0\u5f55\u8303\u56f4\u53d7\u5382\u5546\u6743\u9650\u4e0e\u540c\u6b65\u89c4\u5219\u9650\u5236\u3002"))
            .append(if ("suunto" == platform)
                LanguageText.translate(LanguageStrings.DEFAULT,
                    "\n\u4ecd\u9700\u5408\u4f5c\u8054\u8c03\u7684\u771f\u5b9e\u8d26\u53f7\u4e0e\u8bb0\u5f55\u9a8c\u8bc1\uff0c\u4e0d\u4ee3\u8868\u8be5\u578b\u53f7\u6216\u4e2d\u56fd\u533a\u53ef\u7528\u3002")
            else "").toString()
        (dialog.params as androidx.appcompat.app.e_2).f = message
        // The positive button gets a SportsPlatformsClickListener2 bound to this activity.
        dialog.setPositiveButton(LanguageText.translate(LanguageStrings.DEFAULT, "\u5b8c\u6210"), SportsPlatformsClickListener2(activity, 3))
        activity.showDialog(dialog.create())
    }

    /**
     * Opens the chosen Uri and turns a null stream into an IOException. The use block closes the
     * stream after importMbtiles, even when the import throws.
     */
    @Throws(IOException::class)
    override fun handle(store: RouteStore) {
        val activity = target as OfflineMapsActivity
        val stream = activity.contentResolver.openInputStream(payload as Uri)
            ?: throw IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u5730\u56fe\u6587\u4ef6")
        stream.use { store.importMbtiles(it) }
    }

    /**
     * Kind 21 maps a finished task to a new task holding Pair(result, payload). A failed task
     * passes on its exception, or a CancellationException when it has none. Any other kind clears
     * the request-map entry for payload and returns the original task, so later steps in the chain
     * see the same outcome.
     */
    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            21 -> {
                val result: Task<*>
                if (!task.isSuccessful) {
                    result = Tasks.forException<Any?>(task.exception ?: java.util.concurrent.CancellationException())
                } else {
                    val value = task.result as String?
                    result = Tasks.forResult(Pair(value, payload as String?))
                }
                return result
            }
            else -> {
                // target is the map of requests in flight, by key.
                val requests = target as MutableMap<*, *>
                val key = payload as String?
                synchronized(requests) {
                    // The entry is removed while holding the map's own monitor, so other code that
                    // locks the same map never sees a half-made change.
                    requests.remove(key)
                    return task
                }
            }
        }
    }

    /**
     * Kind 25 reloads the calendar and clears the spinner at once. Kinds 26 and 27 give the
     * fragment a RefreshStopTask so it can stop the spinner itself. Any other kind starts both
     * coach loads and posts the stop 1200 ms later.
     */
    override fun onRefresh() {
        when (kind) {
            25 -> {
                (target as HistoryCalendarFragment).reload()
                (payload as SwipeRefreshLayout).isRefreshing = false
            }
            26 -> {
                val fragment = target as WaterLogFragment
                val swipe = payload as SwipeRefreshLayout
                fragment.refresh(RefreshStopTask(swipe, 0))
            }
            27 -> {
                val fragment = target as NutritionFragment
                val swipe = payload as SwipeRefreshLayout
                fragment.refresh(RefreshStopTask(swipe, 1))
            }
            else -> {
                val fragment = target as CoachPlanFragment
                fragment.loadPlan()
                fragment.loadHealthSummary()
                val swipe = payload as SwipeRefreshLayout
                swipe.postDelayed(RefreshStopTask(swipe, 2), 1200L)
            }
        }
    }

    /**
     * Kind 0 deletes the listed events in one statement. The statement is skipped when there are
     * no ids, so nothing is compiled for an empty list. Any other kind records drop counts.
     */
    override fun execute(): Any? {
        when (kind) {
            0 -> {
                val store = (target as RelayTaskRunner).memoryRepository
                val ids = payload as Iterable<*>
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.joinIds(ids)
                    store.openDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = target as RelayTaskRunner
                // Each map entry is a key and an Int count. The count is widened to Long and
                // recorded as dropped under that key.
                for ((key, value) in payload as HashMap<*, *>) {
                    val count = (value as Int).toLong()
                    uploader.eventStore.recordDropped(count, DropReason.INVALID_PAYLOD, key as String?)
                }
                return null
            }
        }
    }

    /**
     * Hands the saved run and the Account payload to the UI thread through a UiRunnable.
     */
    override fun onNoteSaved(entity: RunEntity, message: String?) {
        val activity = target as SaveRunActivity
        activity.runOnUiThread(UiRunnable(activity, entity, payload as Account?, 20))
    }

    /**
     * Kind 23 returns Pair(name in target, value), with the value chosen by payload: 5 gives the
     * target SDK, 6 the minimum SDK, 7 a device form factor, and anything else the installer
     * package. Any other kind delegates to the wrapped component's factory inside a trace section.
     */
    override fun create(container: ComponentContainer): Any? {
        when (kind) {
            23 -> {
                val context = container.get(Context::class.java) as Context
                val value: String = when (payload as Int) {
                    5 -> {
                        val applicationInfo = context.applicationInfo
                        // A null applicationInfo yields an empty string instead of a version
                        // number.
                        if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }
                    6 -> {
                        val applicationInfo = context.applicationInfo
                        if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                    }
                    // Features are checked in order and the first match wins. A device with none
                    // of the four features yields an empty string.
                    7 -> when {
                        context.packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                        context.packageManager.hasSystemFeature("android.hardware.type.watch") -> "watch"
                        context.packageManager.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                        context.packageManager.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                        else -> ""
                    }
                    else -> {
                        val installerPackageName = context.packageManager
                            .getInstallerPackageName(context.packageName)
                        // Spaces and slashes become underscores, so "a b/c" turns into "a_b_c". A
                        // null installer name yields an empty string.
                        if (installerPackageName != null) installerPackageName.replace(' ', '_').replace('/', '_') else ""
                    }
                }
                // The library's name and version, as a user-agent entry reads them.
                return Pair(target as String?, value)
            }
            else -> {
                val sectionName = target as String
                val component = payload as Component<*>
                try {
                    // The trace section is named by target. It is ended in finally, so a factory
                    // that throws still closes the section.
                    Trace.beginSection(sectionName)
                    return component.factory.create(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Both kinds copy the playback position to the SeekBar in payload and switch the button
     * between two translated labels, depending on whether playback is running. Kind 3 uses the
     * activity's playButton. Any other kind looks the button up by view id.
     */
    override fun onProgress(progress: Int, playing: Boolean) {
        when (kind) {
            3 -> {
                val activity = target as JourneyFilmActivity
                val seekBar = payload as SeekBar
                seekBar.progress = progress
                activity.playButton.setText(if (playing) LanguageText.translate(LanguageStrings.DEFAULT, "\u6682\u505c\u9884\u89c8")
                else LanguageText.translate(LanguageStrings.DEFAULT, "\u64ad\u653e\u9884\u89c8"))
            }
            else -> {
                val activity = target as ShareVideoActivity
                val seekBar = payload as SeekBar
                seekBar.progress = progress
                (activity.findViewById<View>(2131232304) as MaterialButton)
                    .setText(if (playing) LanguageText.translate(LanguageStrings.DEFAULT, "\u6682\u505c\u9884\u89c8")
                    else LanguageText.translate(LanguageStrings.DEFAULT, "\u64ad\u653e\u9884\u89c8"))
            }
        }
    }

    /**
     * Handles a route-fix result for a share item. If the item is no longer the current load, it
     * cancels either the pending load (when the item is the active load) or the item's own route
     * request. If the item is current but the result is unusable, it cancels and shows the
     * localized caller message, or statusMessage when the message is empty. Otherwise it cancels
     * the pending load and launches the run.
     */
    override fun onResult(result: FixResult, message: String) {
        val activity = target as SportPreflightActivity
        val item = payload as ShareCardInfo
        if (!activity.isLoadCurrent(item)) {
            if (activity.activeLoad == item) {
                activity.cancelPendingLoad()
            } else {
                val tracker = item.route
                tracker?.cancelRequest()
            }
        } else if (!result.usable) {
            activity.cancelPendingLoad()
            activity.routeStatusView.setText(StringBuilder()
                .append(GuideDialogs.localize(activity, if (message.isEmpty()) result.statusMessage else message))
                .append(activity.getString(2131820999))
                .toString())
        } else {
            activity.cancelPendingLoad()
            activity.launchRun(item.shareCode, item)
        }
    }

    /**
     * Posts a DeferredUiTask to the RunActivity UI thread, carrying the WorkoutRecoveryEntry
     * payload with the id, message and success flag.
     */
    fun onComplete(id: Long, message: String, success: Boolean) {
        val activity = target as RunActivity
        activity.runOnUiThread(DeferredUiTask(activity, success, id, message, payload as WorkoutRecoveryEntry?))
    }

    /** The work for an intent has completed: target is told the intent is done. */
    override fun onComplete(task: Task<Any?>) {
        (target as java.util.function.Consumer<Intent?>).accept(payload as Intent?)
    }

    /**
     * A non-null location centers the map in payload on it. A null result hides the map view.
     */
    override fun onSuccess(result: Any?) {
        val location = result as Location?
        val map = payload as RouteMapView
        if (location != null) {
            SaveRunActivity.centerOnLocation(map, location)
        } else {
            map.visibility = View.GONE
        }
    }

    /**
     * Kind 4 returns the journey entries as a read-only list. Kind 5 uploads a GPX route. Kinds 12
     * and 13 build a backup preview from a document or from selected keys. Kind 14 restores a
     * preview. Any other kind reads one Jalvenor item by name.
     */
    @Throws(IOException::class)
    override fun run(): Any? {
        val argument = payload
        val owner = target
        when (kind) {
            4 -> return Collections.unmodifiableList(JourneyStore.readAll(owner as Path, argument as String?))
            5 -> {
                val client = (owner as CloudRouteLibraryActivity).cloudRouteClient
                val upload = argument as PendingUpload
                val data = upload.data
                // The client refresh and GPX validation both run before the multipart body or
                // request is built.
                client.ensureRecentRefresh()
                CloudRouteClient.validateGpx(data)
                val clientRouteId = upload.clientRouteId
                // The id must be 8 to 80 characters from letters, digits, dot, underscore, colon
                // and hyphen. "route_abc1" passes, while "abc" is too short and any space is
                // rejected.
                if (clientRouteId == null || !clientRouteId.matches(Regex("[A-Za-z0-9._:-]{8,80}"))) {
                    throw IOException("\u4e0a\u4f20\u6807\u8bc6\u65e0\u6548")
                }
                // A random UUID string serves as the multipart boundary for this request.
                val boundaryText = UUID.randomUUID().toString()
                val body = MultipartBody.Builder(boundaryText)
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("client_route_id", clientRouteId)
                    .addFormDataPart("file", "route.gpx", data.toRequestBody("application/gpx+xml".toMediaType()))
                    .build()
                // The builder is set to POST with the multipart body, then built when passed to
                // fetchJson.
                val request = client.buildRequest("library/routes/import")
                request.method("POST", body)
                // Response body is read with a 16 MiB cap.
                val result = client.parseRoute(client.fetchJson(request.build(), 16777216))
                // A parsed result that is not precise is turned into an IOException even though
                // the server answered, so the caller never receives a partially confirmed route.
                if (!result.isPrecise) {
                    throw IOException("\u670d\u52a1\u5668\u672a\u786e\u8ba4\u5b8c\u6574\u5206\u6bb5\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u68c0\u67e5\uff1b\u672c\u5730\u6587\u4ef6\u4fdd\u7559")
                }
                return result
            }
            12 -> {
                val context = owner as SettingsActivity
                // A null stream from the resolver becomes an IOException before any backup manager
                // is built.
                val stream = context.contentResolver.openInputStream(argument as Uri)
                    ?: throw IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u6863")
                val manager = LocalBackupManager(context)
                // A fresh LocalBackupManager is built for each call. The preview is produced from
                // the chosen document.
                return StorageLocationUtils.runSynchronized(BackupCall(manager, 1, stream)) as BackupPreview?
            }
            13 -> {
                val activity = owner as SettingsActivity
                val manager = LocalBackupManager(activity)
                // The key set may be null and is passed to BackupCall as is, with selector 0
                // instead of the 1 used for document previews.
                val keys = argument as LinkedHashSet<*>?
                return StorageLocationUtils.runSynchronized(BackupCall(manager, 0, keys)) as BackupPreview?
            }
            14 -> {
                val activity = owner as SettingsActivity
                val manager = LocalBackupManager(activity)
                val preview = argument as BackupPreview
                // The restore goes through the same runSynchronized helper as the two preview
                // kinds and returns null instead of a preview.
                StorageLocationUtils.runSynchronized(RestoreCall(preview, manager, null))
                return null
            }
            else -> {
                val store = owner as JalvenorStore
                // A null payload throws NullPointerException at name!! before any path is
                // resolved.
                val name = argument as String?
                return JalvenorStore.readJalvenor(store.pathForId(name!!), name)
            }
        }
    }
}
