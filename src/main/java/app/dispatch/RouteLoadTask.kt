/*
 * Serves as several callbacks at once, with each interface method giving its own meaning to the
 * shared owner, target, arg and timeout fields. schedule puts a Runnable or Callable on a
 * scheduler's executor after a delay. The three status methods send BLE state changes to the main
 * thread, and onRunSaved posts a callback to the save screen's UI thread. execute counts a failed
 * delivery against stored events, purges any that reach 16 attempts and queues the next attempt.
 * run downloads a cloud route's details and GPX and stores the route locally only if the request
 * is still current before and after saving.
 */
package app.dispatch

import androidx.appcompat.app.u_2
import app.ble.ActionCallback
import app.ble.BleScanManager
import app.ble.ConnectionState
import app.ble.CscConnectionState
import app.ble.CscSensorManager
import app.ble.CyclingPowerConnector
import app.ble.HeartRateBleManager
import app.ble.PairingState
import app.ble.SensorStateUpdateTask
import app.ble.SportSensorStateUpdateTask
import app.ble.StateUpdateTask
import app.ble.StatusListener
import app.ble.StatusListener2
import app.ble.StatusListener3
import app.coach.TransportContext
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.CloudRouteLibraryActivity
import com.example.relay_apk.ui.IoCallable2
import com.example.relay_apk.ui.SaveRunActivity
import concurrent.CallableScheduleTask
import routeProgressM.DropReason
import future.FutureResolver
import app.sync.GuardedSection as EventCallback
import org.json.JSONObject
import route.OwnerKeys
import app.route.Route
import app.route.RouteStore
import app.route.RouteUtils
import scheduling.ScheduleCallback
import scheduling.ScheduleTask
import scheduling.Scheduler
import app.session.CloudRoute
import app.session.CloudRouteClient
import app.workout.WorkoutSession
import app.util.EventStoreAdapter
import app.util.EventStore as LocalRoute
import app.workout.CoachHelpers
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 按 [invokeType] 分派的多用途回调：延迟调度、BLE 状态转发、保存跑步、
 * 清理超出重试次数的事件以及下载云端路线。
 */
class RouteLoadTask : EventCallback, StatusListener, StatusListener2, StatusListener3, ScheduleCallback, IoCallable2 {
    val invokeType: Int
    val owner: Any?
    val target: Any?
    val arg: Any?
    val timeout: Long

    /**
     * Sets up execute: target holds the ids of the events that failed, arg is the context to
     * retry, and timeout is added to the current time for the next attempt.
     */
    constructor(owner: RelayTaskRunner?, target: Iterable<*>?, arg: TransportContext?, timeout: Long) {
        this.invokeType = 0
        this.owner = owner
        this.target = target
        this.arg = arg
        this.timeout = timeout
    }

    /**
     * Used for the BLE listeners: timeout carries the sensor id, target its name and arg the
     * sensor manager the update refers to.
     */
    constructor(owner: BleScanManager?, timeout: Long, target: String?, arg: Any?, invokeType: Int) {
        this.invokeType = invokeType
        this.owner = owner
        this.timeout = timeout
        this.target = target
        this.arg = arg
    }

    constructor(owner: Any?, target: Any?, timeout: Long, arg: Any?, invokeType: Int) {
        this.invokeType = invokeType
        this.owner = owner
        this.target = target
        this.timeout = timeout
        this.arg = arg
    }

    /**
     * Both branches wrap target together with the resolver and schedule it on the scheduler's
     * executor, using timeout and arg as delay and unit. Type 4 expects a Runnable and any other
     * type a Callable; the executor's future is returned.
     */
    override fun schedule(resolver: FutureResolver): ScheduledFuture<*> {
        return when (invokeType) {
            4 -> {
                val scheduler = owner as Scheduler
                val task = ScheduleTask(scheduler, target as Runnable, resolver, 1)
                val delay = timeout
                val unit = arg as TimeUnit
                scheduler.executor.schedule(task, delay, unit)
            }
            else -> {
                val scheduler = owner as Scheduler
                val task = CallableScheduleTask(scheduler, target as Callable<*>, resolver, 1)
                val delay = timeout
                val unit = arg as TimeUnit
                scheduler.executor.schedule(task, delay, unit)
            }
        }
    }

    /**
     * The update is posted through runOnMain, not handled on the calling thread, and a null sensor
     * name is passed as an empty string; the two overloads below follow the same pattern.
     */
    override fun onStatusChanged(state: PairingState, detail: String) {
        val manager = arg as HeartRateBleManager
        val scanManager = owner as BleScanManager
        val id = timeout
        val name = target as String?
        scanManager.runOnMain(StateUpdateTask(scanManager, id, name ?: "", state, manager, detail))
    }

    override fun onStatus(state: ConnectionState, detail: String) {
        val connector = arg as CyclingPowerConnector
        val scanManager = owner as BleScanManager
        val id = timeout
        val name = target as String?
        scanManager.runOnMain(SensorStateUpdateTask(scanManager, id, name ?: "", state, connector, detail))
    }

    override fun onStatusChanged(state: CscConnectionState, detail: String) {
        val sensorManager = arg as CscSensorManager
        val scanManager = owner as BleScanManager
        val id = timeout
        val name = target as String?
        scanManager.runOnMain(SportSensorStateUpdateTask(scanManager, id, name ?: "", state, sensorManager, detail))
    }

    /**
     * owner must be a u_2 whose c is a SaveRunActivity, because the action is run on that
     * activity's UI thread.
     */
    fun onRunSaved(entity: RunEntity?) {
        val callback = owner as u_2
        val session = target as WorkoutSession?
        val extras = arg as JSONObject?
        val time = timeout
        val action = ActionCallback(callback, entity, session, time, extras, 13)
        (callback.c as SaveRunActivity).runOnUiThread(action)
    }

    /**
     * Returns null after scheduling the next attempt at now plus timeout; with now 1000 and
     * timeout 30000 the retry is queued for 31000, in whatever units timeProvider uses.
     */
    override fun execute(): Any? {
        val runner = owner as RelayTaskRunner
        val store = runner.memoryRepository as LocalRoute
        val events = target as Iterable<*>
        // With no event ids the database is not touched, but the next attempt is still queued
        // below.
        if (events.iterator().hasNext()) {
            val sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + LocalRoute.joinIds(events)
            val database = store.getDatabase()
            database.beginTransaction()
            try {
                database.compileStatement(sql).execute()
                // Counts are taken per transport before the delete and inside the same
                // transaction, so the drop records match the rows that are removed.
                val cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                    null)
                try {
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transportName = cursor.getString(1)
                        store.recordDropped(count, DropReason.MAX_RETRIES_REACHED, transportName)
                    }
                } finally {
                    // The cursor is closed even if recordDropped throws, and the transaction is
                    // then rolled back.
                    cursor.close()
                }
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                // This is reached only if every statement above succeeded; otherwise
                // endTransaction rolls back the attempt increments, the drop counts and the delete
                // together.
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        val nextAttemptAt = runner.timeProvider.now() + timeout
        val ctx = arg as TransportContext
        store.enqueue(EventStoreAdapter(nextAttemptAt, ctx))
        return null
    }

    @Throws(IOException::class)
    override fun run(): Any? {
        val activity = owner as CloudRouteLibraryActivity
        val route = target as CloudRoute
        val generation = timeout
        val ownerKey = arg as String
        val client = activity.cloudRouteClient
        val routeId = route.id
        // These checks happen before any network request, so a missing route id fails without
        // fetching anything.
        client.ensureRecentRefresh()
        CloudRouteClient.requireRouteId(routeId)
        val detailRequest = client.buildRequest("library/routes/" + routeId)
        detailRequest.get()
        // The parsed details are only used to check that the server returned the requested route
        // id; a mismatch aborts with an IOException.
        if (client.parseRoute(client.fetchJson(detailRequest.build(), 16777216)).id != routeId) {
            throw IOException("\u4e91\u7aef\u8def\u7ebf\u8be6\u60c5\u4e0e\u8bf7\u6c42\u4e0d\u4e00\u81f4")
        }
        val gpxRequest = client.buildRequest("library/routes/" + routeId + ".gpx")
        gpxRequest.get()
        val bytes = client.fetchBytes(gpxRequest.build(), 10485760)
        // 先校验 GPX 能否解析，再确认登录状态
        RouteUtils.parseGpx(ByteArrayInputStream(bytes))
        client.ensureLoggedIn()
        var parsed = RouteUtils.parseGpx(ByteArrayInputStream(bytes))
        // Non-historical routes get a name prefix; the points are kept unchanged.
        if (!route.isHistorical) {
            parsed = Route("\u5386\u53f2\u62bd\u7a00 \u00b7 " + parsed.name, parsed.points)
        }
        activity.cloudRouteClient.ensureLoggedIn()
        // The download counts as cancelled, and nothing is written, if the activity started a
        // newer request (its generation changed) or the signed-in account no longer matches the
        // key captured at start.
        if (generation != activity.generation || ownerKey != OwnerKeys.of(CoachHelpers.currentAccount(activity))) {
            throw IOException("\u4e0b\u8f7d\u5df2\u53d6\u6d88")
        }
        // Routes are stored in the app's no-backup files directory under local_routes, scoped to
        // the client's current owner key.
        val store = RouteStore(File(activity.noBackupFilesDir, "local_routes"), activity.cloudRouteClient.ownerKey(), null, null)
        val savedId = store.saveNew(parsed)
        // 保存期间若已退出登录或请求被取代，则撤销本次保存
        if (!activity.cloudRouteClient.isSessionValid || generation != activity.generation || ownerKey != OwnerKeys.of(CoachHelpers.currentAccount(activity))) {
            store.delete(savedId)
            throw IOException("\u4e0b\u8f7d\u5df2\u53d6\u6d88")
        }
        // The new id is returned only when the checks pass both before and after the write.
        return savedId
    }
}
