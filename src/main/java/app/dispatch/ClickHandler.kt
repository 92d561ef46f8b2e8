/*
 * A single Runnable type stands in for many small tasks: the kind chosen at construction selects
 * one branch of run(), and param is cast to the object that branch works on. Several branches
 * build new ClickHandler instances and hand them on, so one kind can schedule another later: 12
 * posts 13, 2 registers 3, and the metronome branch reposts kind 29 to itself. Apart from kind and
 * param, nothing is stored; each branch reads and writes fields of its target. A param of the
 * wrong type for its kind fails with ClassCastException only when run() executes, not at
 * construction.
 */
package app.dispatch

import android.content.SharedPreferences
import android.media.SoundPool
import android.os.Handler
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.F_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.RoomTrackingLiveData
import androidx.room.`RoomTrackingLiveData$observer$1`
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.model.WorkSpecDao
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.binding.DeviceBinding
import app.change.ChangeNotifier
import app.listener.ChangeListener
import app.location.LocationTracker
import app.net.ApiClient
import app.queue.TaskQueue
import app.refresh.RefreshScheduler
import app.route.LocationCallback
import app.tasks.TaskRunnable
import app.text.TextResolver
import app.text.TextVariant
import app.workout.MetronomePlayer
import com.example.relay_apk.journey.JourneyFilmActivity
import com.example.relay_apk.push.PushOpenActivity
import com.example.relay_apk.sharevideo.ShareVideoPreviewView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.huawei.hihealth.HealthKitCommonApi
import com.huawei.hihealth.HiHealthKitApi
import com.huawei.hihealth.HiHealthKitExtendApi
import com.qualerix.cxr.CXRSocketProtocol
import com.qualerix.cxr.session.CxrSessionImpl
import java.util.ArrayDeque
import java.util.HashSet
import java.util.function.BooleanSupplier
import org.json.JSONObject

/** 把多个 Runnable 合并为按 kind 分派的单一 Runnable，param 为对应的目标对象。 */
class ClickHandler(
    @JvmField val kind: Int,
    @JvmField val param: Any?,
) : Runnable {

    /**
     * Runs for kind 10. It returns early when the loader's h is null. Otherwise it takes a result
     * code from c(), builds a typeface and a byte buffer from it, and combines them into an m3.s_2
     * that is handed to h.J. Any Throwable along the way goes to h.I instead, and b() is called on
     * both paths.
     */
    private fun loadEmojiMetadata() {
        val loader = param as c0.m_2
        // Every read of h is made while holding lock d, here and at both hand-off points below.
        synchronized(loader.d) {
            if (loader.h == null) {
                return
            }
        }
        try {
            val fontInfo = loader.c()
            val resultCode = fontInfo.e
            // Code 2 only takes and releases the lock before reaching the check below, which still
            // throws because 2 is not 0.
            if (resultCode == 2) {
                synchronized(loader.d) {}
            }
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadataRepo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = loader.a
                val typeface = E.j_2.a.p(context, arrayOf(fontInfo), 0)
                val buffer = s4.l_2.G(loader.a, fontInfo.a)
                // A missing typeface or buffer becomes an exception, so it reaches h.I through the
                // outer catch rather than passing null on.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                val repo = try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    m3.s_2(typeface, C4.a_2.L(buffer))
                } catch (e: Throwable) {
                    Trace.endSection()
                    throw e
                }
                Trace.endSection()
                repo
            } catch (e: Throwable) {
                Trace.endSection()
                throw e
            }
            Trace.endSection()
            synchronized(loader.d) {
                // h is read again under the lock rather than reused from the first check.
                loader.h?.J(metadataRepo)
            }
            loader.b()
        } catch (e: Throwable) {
            synchronized(loader.d) {
                loader.h?.I(e)
            }
            loader.b()
        }
    }

    /**
     * Kinds 0 to 28 have their own branches; any other value, including the 29 used for reposting,
     * runs the metronome branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val task = param as TaskHandle
                // Kind 0 wraps the task in a TaskRunnable of kind 4 and submits it to the task's
                // own queue.
                val runnable = TaskRunnable(4, task)
                (task.queue as TaskQueue).submit(runnable)
            }
            1 -> {
                val tracker = param as L2.e_2
                // Kind 1 clears b first. It calls tracker.c when the drag helper i exists and f()
                // returns true, and otherwise calls w only when the behavior's h equals 2.
                tracker.b = false
                val behavior = tracker.e as SideSheetBehavior<*>
                val dragHelper = behavior.i
                if (dragHelper != null && dragHelper.f()) {
                    tracker.c(tracker.c)
                } else if (behavior.h == 2) {
                    behavior.w(tracker.c)
                }
            }
            2 -> {
                val worker = param as ConstraintTrackingWorker
                // Kind 2 acts only when d's a is not an L0.a_2. The outcomes are: a missing or
                // empty class name gives Failure; a null delegate gives Failure; no work spec for
                // this id gives Failure; unmet constraints give Retry; and a throwing startWork
                // gives Retry or Failure depending on c.
                if (worker.d.a !is L0.a_2) {
                    val className = worker.inputData
                        .getString("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
                    Logger.get()
                    if (className != null && className.length != 0) {
                        val delegate = worker.workerFactory.a(worker.applicationContext, className, worker.a)
                        worker.e = delegate
                        if (delegate == null) {
                            worker.d.j(ListenableWorker.Result.Failure())
                        } else {
                            val workManager = B0.G_2.p0(worker.applicationContext)
                            val dao: WorkSpecDao = workManager.e.i()
                            val workSpec = dao.n(worker.id.toString())
                            if (workSpec == null) {
                                worker.d.j(ListenableWorker.Result.Failure())
                            } else {
                                val trackers = workManager.l
                                val constraintsTracker = F0.j_2(trackers)
                                val dispatcher = (workManager.f as m3.s_2).b as a4.s_2
                                val job = F0.m_2.a(constraintsTracker, workSpec, dispatcher, worker)
                                // The handler of kind 3 passed with the job calls the job's
                                // c(null) when run, through d.a with K0.o_2(0).
                                worker.d.a(ClickHandler(3, job), K0.o_2(0))
                                if (constraintsTracker.a(workSpec)) {
                                    try {
                                        val future = worker.e!!.startWork()
                                        // The delegate's result is forwarded by a B0.q_2 listener
                                        // built with tag 7, which runs on the worker's background
                                        // executor.
                                        future.addListener(B0.q_2(worker, 7, future), worker.backgroundExecutor)
                                    } catch (e: Throwable) {
                                        // c is read under lock b, the same lock as other uses of
                                        // b.
                                        synchronized(worker.b) {
                                            if (worker.c) {
                                                worker.d.j(ListenableWorker.Result.Retry())
                                            } else {
                                                worker.d.j(ListenableWorker.Result.Failure())
                                            }
                                        }
                                    }
                                } else {
                                    worker.d.j(ListenableWorker.Result.Retry())
                                }
                            }
                        }
                    } else {
                        worker.d.j(ListenableWorker.Result.Failure())
                    }
                }
            }
            3 -> {
                (param as a4.a0_2).c(null)
            }
            4 -> {
                val scheduler = param as RefreshScheduler
                // Kind 4 does nothing while the scheduler is inactive.
                if (scheduler.isActive) {
                    scheduler.execute()
                }
            }
            5 -> {
                val owner = param as ProcessLifecycleOwner
                // Kind 5 dispatches ON_PAUSE and sets c when b is 0. It then dispatches ON_STOP
                // and sets d when a is also 0 and c is set, whether set now or earlier. For
                // example, b=0 and a=0 send both events in one run, while b=1, a=0 with c unset
                // sends neither.
                val resumedCount = owner.b
                val registry = owner.f
                if (resumedCount == 0) {
                    owner.c = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }
            6 -> {
                `RoomTrackingLiveData$observer$1`.a(param as RoomTrackingLiveData<*>)
            }
            7 -> {
                CoroutineWorker.a(param as CoroutineWorker)
            }
            8 -> {
                val executor = param as c.j_2
                // Kind 8 clears b only after pending.run() returns, so if the runnable throws, b
                // stays set.
                val pending = executor.b
                if (pending != null) {
                    pending.run()
                    executor.b = null
                }
            }
            9 -> {
                F_2.b(param as F_2)
            }
            10 -> {
                loadEmojiMetadata()
            }
            11 -> {
                val activity = param as JourneyFilmActivity
                // Kind 11 does nothing when shouldStayOpen() is true. Otherwise it marks the
                // activity inactive, increments sessionToken, releases the preview player if
                // present, and disables saving before finish().
                if (!activity.shouldStayOpen()) {
                    activity.active = false
                    activity.sessionToken += 1L
                    val view: ShareVideoPreviewView? = activity.previewView
                    if (view != null) {
                        view.releasePlayer()
                    }
                    activity.saveButton.isEnabled = false
                    activity.finish()
                }
            }
            12 -> {
                val view: View = param as EditText
                view.requestFocus()
                // The keyboard request is posted to run on a later pass of the view's message
                // queue, after requestFocus() has already run.
                view.post(ClickHandler(13, view))
            }
            13 -> {
                val view = param as View
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                C.b_2.b(view.context, InputMethodManager::class.java).showSoftInput(view, 1)
            }
            14 -> {
                (param as com.google.android.material.textfield.c_2).t(true)
            }
            15 -> {
                val endIconDelegate = param as com.google.android.material.textfield.h
                // The popup state is read once, so t and m receive the same value.
                val popupShowing = endIconDelegate.h_2.isPopupShowing
                endIconDelegate.t(popupShowing)
                endIconDelegate.m = popupShowing
            }
            16 -> {
                (param as TextInputLayout).d.requestLayout()
            }
            17 -> {
                (param as com.google.android.material.timepicker.e_2).m()
            }
            18 -> {
                // Kinds 18 to 22 each pass param to a static helper on its own class.
                HealthKitCommonApi.g(param as HealthKitCommonApi)
            }
            19 -> {
                HiHealthKitApi.g(param as HiHealthKitApi)
            }
            20 -> {
                HiHealthKitExtendApi.w(param as HiHealthKitExtendApi)
            }
            21 -> {
                CXRSocketProtocol.a(param as CXRSocketProtocol)
            }
            22 -> {
                CxrSessionImpl.a(param as CxrSessionImpl)
            }
            23 -> {
                val notifier = param as ChangeNotifier
                // The skip check and the whole notification loop run while holding the listeners
                // set's lock.
                synchronized(notifier.listeners as HashSet<*>) {
                    var skip = false
                    if (!notifier.notifyAlways) {
                        try {
                            skip = (notifier.skipCondition as BooleanSupplier).asBoolean
                        } catch (e: RuntimeException) {
                            // 判定出错时照常通知
                        }
                    }
                    // When notifyAlways is false and skipCondition returns true, no listener is
                    // called. If the condition throws a RuntimeException, skip stays false and
                    // every listener is called.
                    if (!skip) {
                        for (listener in notifier.listeners as HashSet<*>) {
                            (listener as ChangeListener).onChange()
                        }
                    }
                }
            }
            24 -> {
                val tracker = param as LocationTracker
                // The callback is read before stop() and then receives a null result with a fixed
                // message.
                val callback = tracker.callback as LocationCallback?
                tracker.stop()
                if (callback != null) {
                    callback.onResult(
                        null,
                        "\u5c1a\u672a\u83b7\u5f97\u53ef\u9760\u624b\u673a\u5b9a\u4f4d \u00b7 \u8bf7\u5230\u5f00\u9614\u5904\u91cd\u8bd5"
                    )
                }
            }
            25 -> {
                val binding = param as DeviceBinding
                try {
                    // Kind 25 sends an "unbind" request carrying the three binding values. Any
                    // exception from it is caught, so run() returns normally.
                    ApiClient.request(
                        binding, "unbind",
                        JSONObject().put("installation_id", binding.installationId as String?)
                            .put("installation_secret", binding.installationSecret as String?)
                            .put("binding_id", binding.bindingId as String?)
                    )
                } catch (e: Exception) {
                }
            }
            26 -> {
                val activity = param as PushOpenActivity
                // The message is set only while the activity is not finishing.
                if (!activity.isFinishing) {
                    activity.messageView.setText(
                        TextResolver.resolve(
                            TextVariant.PRIMARY,
                            "\u8fd9\u6761\u5173\u6000\u5df2\u53d8\u5316\u3001\u5df2\u8fc7\u671f\u6216\u6682\u65f6\u65e0\u6cd5\u8054\u7f51\u6838\u5bf9\uff0c\u8bf7\u8fd4\u56de\u672c\u4eba\u6559\u7ec3\u9875\u3002"
                        )
                    )
                }
            }
            27 -> {
                val queue = param as E4.c_2
                // Kind 27 holds the deque's lock while it appends every item followed by separator
                // d, then stores the result under key c. For example, items "a" and "b" with
                // separator "," store "a,b,", and an empty deque stores an empty string. apply()
                // writes the change asynchronously.
                synchronized(queue.e as ArrayDeque<*>) {
                    val editor = (queue.b as SharedPreferences).edit()
                    val key = queue.c as String?
                    val builder = StringBuilder()
                    for (item in queue.e as ArrayDeque<*>) {
                        builder.append(item as String?)
                        builder.append(queue.d as String?)
                    }
                    editor.putString(key, builder.toString()).apply()
                }
            }
            28 -> {
                val request = param as app.push.retry.D_2
                request.a.action
                // Kind 28 calls b.c(null) on the request.
                request.b.c(null)
            }
            else -> {
                val player = param as MetronomePlayer
                // When isRunning is false, nothing is reposted, so the beat chain ends.
                if (player.isRunning) {
                    val nanoTime = System.nanoTime()
                    val beat = player.beatCount
                    val soundPool: SoundPool? = player.soundPool
                    // No sound plays unless the pool exists, is loaded, and has a nonzero sound
                    // id, but the beat is still counted below.
                    if (soundPool != null && player.isSoundLoaded && player.clickSoundId != 0) {
                        // 每四拍的第一拍更响
                        val volume = if (beat % 4 == 0L) 0.45f else 0.25f
                        try {
                            soundPool.play(player.clickSoundId, volume, volume, 1, 0, 1.0f)
                        } catch (e: Exception) {
                            // A failed play is absorbed, so one bad click does not stop the beat
                            // chain.
                            e.message
                        }
                    }
                    player.beatCount += 1L
                    // The delay is the beat interval in milliseconds minus the time this run took,
                    // with a floor of 1. For example, bpm 120 gives 60000/120 = 500 ms, and 3 ms
                    // spent here leaves 497. bpm must be nonzero, because the integer division
                    // would otherwise throw.
                    val delay = (60000L / player.bpm - (System.nanoTime() - nanoTime) / 1000000L).coerceAtLeast(1L)
                    val handler: Handler? = player.handler
                    if (handler != null) {
                        // Reposting kind 29 lands back in this else branch, which forms the loop;
                        // without a handler, the chain stops.
                        handler.postDelayed(ClickHandler(29, player), delay)
                    }
                }
            }
        }
    }
}
