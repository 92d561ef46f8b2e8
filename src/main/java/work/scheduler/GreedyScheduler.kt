package work.scheduler

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import app.config.ProcessConstants
import app.config.ProcessNames
import app.exec.ExecutorFactory
import app.gatt.GattCallback
import app.gatt.GattDispatcher
import app.jobs.ClickHandler
import app.jobs.ConstraintBroken
import app.jobs.ConstraintMet
import app.jobs.ConstraintState
import app.jobs.ContextHolder
import app.jobs.RegionCatalog
import app.push.retry.Dispatcher
import app.stop.StopWork
import app.task.ApiClient
import app.task.ConfirmRetryListener
import app.task.ProcessorHolder
import app.task.ProcessorToken
import app.task.Scheduler
import app.task.SessionCallback
import app.util.ProcessorRef
import app.workspec.StartToken
import app.workspec.WorkSpec
import java.util.Objects

/**
 * A [Scheduler] that immediately tries to run all enqueued work as soon as it can be run.
 */
class GreedyScheduler(
    context: Context,
    configuration: androidx.work.b_2,
    dispatcher: Dispatcher,
    executor: ApiClient,
    scheduleTracker: SessionCallback,
    executorFactory: ExecutorFactory
) : Scheduler, ContextHolder, ProcessorHolder {

    val context: Context
    var isMainProcess: Boolean? = null
    val configuration: androidx.work.b_2
    val executor: ApiClient
    val scheduleTracker: SessionCallback
    val delayScheduler: EntryStore
    val timeoutScheduler: TimedCallback
    val executorFactory: ExecutorFactory
    val workTracker: SessionCallback
    /**
     * The maps jobs and backoffs are read and written only while holding lock.
     */
    val jobs: HashMap<StartToken, Any>
    val backoffs: HashMap<StartToken, BackoffInfo>
    val jobFactory: RegionCatalog
    var started = false
    val lock: Any

    init {
        jobs = HashMap()
        lock = Any()
        workTracker = SessionCallback(1)
        backoffs = HashMap()
        this.context = context
        this.delayScheduler = EntryStore(this, configuration.f, configuration.c)
        this.timeoutScheduler = TimedCallback(configuration.f, scheduleTracker)
        this.executorFactory = executorFactory
        jobFactory = RegionCatalog(dispatcher)
        this.configuration = configuration
        this.executor = executor
        this.scheduleTracker = scheduleTracker
    }

    override fun allowsExecution(): Boolean {
        return false
    }

    override fun onExecuted(token: StartToken, needsReschedule: Boolean) {
        val workSpec = workTracker.remove(token)
        if (workSpec != null) {
            timeoutScheduler.cancelTimeout(workSpec)
        }
        val job: GattCallback? = synchronized(lock) { jobs.remove(token) as GattCallback? }
        if (job != null) {
            androidx.work.t_2.a()
            Objects.toString(token)
            job.cancel(null)
        }
        // The backoff baseline is kept while work will be rescheduled, so repeated attempts keep
        // growing the delay. It is dropped only when no reschedule follows.
        if (!needsReschedule) {
            synchronized(lock) { backoffs.remove(token) }
        }
    }

    override fun scheduleWork(vararg workSpecs: WorkSpec) {
        // The process check runs once, and its result is cached for both scheduleWork and
        // cancelWork. Outside the application's main process, both methods return without doing
        // anything.
        if (isMainProcess == null) {
            val marker = ProcessConstants.marker
            isMainProcess =
                ProcessNames.instance.currentName() == context.applicationInfo.processName
        }
        if (!isMainProcess!!) {
            androidx.work.t_2.a()
            return
        }
        // The listener is registered on first use, not in the constructor.
        if (!started) {
            executor.addListener(this)
            started = true
        }
        val constrainedWorkSpecs: MutableSet<WorkSpec> = HashSet()
        val constrainedWorkSpecIds: MutableSet<String> = HashSet()
        for (workSpec in workSpecs) {
            val startToken: StartToken = ProcessorRef.idOf(workSpec)
            // Work that already holds a token is running or starting, so scheduling it again is
            // ignored.
            if (workTracker.contains(startToken)) {
                continue
            }
            // Attempts beyond the first five since this work was first seen are spaced 30 s apart.
            val nextRunTime: Long = synchronized(lock) {
                val id: StartToken = ProcessorRef.idOf(workSpec)
                var backoffInfo: BackoffInfo? = backoffs[id]
                // The first sighting of a token stores the current attempt count and time as the
                // baseline. Later calls reuse that baseline until onExecuted clears it.
                if (backoffInfo == null) {
                    val runAttemptCount: Int = workSpec.runAttemptCount
                    backoffInfo = BackoffInfo(runAttemptCount, System.currentTimeMillis())
                    backoffs[id] = backoffInfo
                }
                val timestamp: Long = backoffInfo.timestamp
                // Example: work first seen with runAttemptCount 2 at time T and now at
                // runAttemptCount 9 gives max(9 - 2 - 5, 0) = 2, so it may run at T + 60000 ms.
                // Counts up to 7 leave it at T.
                Math.max(workSpec.runAttemptCount - backoffInfo.attemptCount - 5, 0) * 30000L + timestamp
            }
            val actualNextRunTime: Long =
                Math.max(workSpec.calculateNextRunTime(), nextRunTime)
            val now: Long = System.currentTimeMillis()
            // Specs in any state other than ENQUEUED are dropped here without being delayed,
            // started or tracked.
            if (workSpec.state === androidx.work.D_2.ENQUEUED) {
                if (now < actualNextRunTime) {
                    val tracker: EntryStore? = delayScheduler
                    if (tracker != null) {
                        val pending = tracker.pending
                        // Any delayed run already posted for this id is removed first, so at most
                        // one runnable per id stays pending.
                        val runnable: Runnable? = pending.remove(workSpec.id) as Runnable?
                        val scheduler = tracker.scheduler
                        if (runnable != null) {
                            (scheduler.handler as Handler).removeCallbacks(runnable)
                        }
                        val runnable2 = ConfirmRetryListener(tracker, 1, workSpec)
                        pending.put(workSpec.id, runnable2)
                        // The delay is taken from the clock again at posting time. If that time
                        // has already passed, the Handler runs the runnable as soon as possible.
                        val delay: Long = actualNextRunTime - System.currentTimeMillis()
                        (scheduler.handler as Handler).postDelayed(runnable2, delay)
                    }
                } else {
                    if (workSpec.hasConstraints()) {
                        val constraints: androidx.work.e_2 = workSpec.constraints
                        // Specs with constraints.c set, or with a non-empty constraints.h, are
                        // skipped and never tracked by this scheduler.
                        if (constraints.c) {
                            androidx.work.t_2.a()
                            workSpec.toString()
                            continue
                        } else if (!constraints.h.isEmpty()) {
                            androidx.work.t_2.a()
                            workSpec.toString()
                            continue
                        }
                        // Constrained specs are only collected here. Their listeners are created
                        // after the loop under a single hold of the lock.
                        constrainedWorkSpecs.add(workSpec)
                        constrainedWorkSpecIds.add(workSpec.id)
                    } else {
                        if (workTracker.contains(ProcessorRef.idOf(workSpec))) {
                            continue
                        }
                        androidx.work.t_2.a()
                        val token: ProcessorToken =
                            workTracker.tokenFor(ProcessorRef.idOf(workSpec))
                        // The timeout is registered before the start is submitted, so it already
                        // exists when onExecuted or cancelWork tries to cancel it.
                        timeoutScheduler.scheduleTimeout(token)
                        val launcher: SessionCallback = scheduleTracker
                        val command =
                            StopWork(launcher.processor as ApiClient, token, null)
                        (launcher.executor as ExecutorFactory).submit(command)
                    }
                }
            }
        }
        synchronized(lock) {
            if (!constrainedWorkSpecs.isEmpty()) {
                TextUtils.join(",", constrainedWorkSpecIds)
                androidx.work.t_2.a()
                for (workSpec in constrainedWorkSpecs) {
                    val id: StartToken = ProcessorRef.idOf(workSpec)
                    // The containsKey check prevents a second constraint listener for work that is
                    // already being listened to.
                    if (!jobs.containsKey(id)) {
                        val job =
                            ClickHandler.listen(
                                jobFactory,
                                workSpec,
                                (executorFactory as Dispatcher).dispatcher as GattDispatcher,
                                this@GreedyScheduler
                            )
                        jobs.put(id, job)
                    }
                }
            }
        }
    }

    override fun cancelWork(id: String) {
        if (isMainProcess == null) {
            val marker = ProcessConstants.marker
            isMainProcess =
                ProcessNames.instance.currentName() == context.applicationInfo.processName
        }
        if (!isMainProcess!!) {
            androidx.work.t_2.a()
            return
        }
        if (!started) {
            executor.addListener(this)
            started = true
        }
        androidx.work.t_2.a()
        val tracker: EntryStore? = delayScheduler
        if (tracker != null) {
            // The pending delayed run is removed first, so it cannot start the work after
            // cancellation.
            val runnable: Runnable? = tracker.pending.remove(id) as Runnable?
            if (runnable != null) {
                (tracker.scheduler.handler as Handler).removeCallbacks(runnable)
            }
        }
        // One id may map to several tokens. Each one loses its timeout and is stopped with reason
        // -512.
        for (workToken: ProcessorToken in workTracker.removeAll(id) as List<ProcessorToken>) {
            timeoutScheduler.cancelTimeout(workToken)
            val launcher: SessionCallback = scheduleTracker
            launcher.stopWork(workToken, -512)
        }
    }

    /**
     * When constraints are met, work is started once per token. Any other state is cast to
     * ConstraintBroken, and its reason is used to stop the work.
     */
    override fun onConstraintsChanged(workSpec: WorkSpec, state: ConstraintState) {
        val id: StartToken = ProcessorRef.idOf(workSpec)
        if (state is ConstraintMet) {
            if (!workTracker.contains(id)) {
                androidx.work.t_2.a()
                id.toString()
                val token: ProcessorToken = workTracker.tokenFor(id)
                timeoutScheduler.scheduleTimeout(token)
                val controller: SessionCallback = scheduleTracker
                val command =
                    StopWork(controller.processor as ApiClient, token, null)
                (controller.executor as ExecutorFactory).submit(command)
            }
        } else {
            androidx.work.t_2.a()
            id.toString()
            val workToken: ProcessorToken? = workTracker.remove(id)
            if (workToken != null) {
                timeoutScheduler.cancelTimeout(workToken)
                val reason: Int = (state as ConstraintBroken).reason
                val launcher: SessionCallback = scheduleTracker
                launcher.stopWork(workToken, reason)
            }
        }
    }

    companion object {
        init {
            androidx.work.t_2.b("GreedyScheduler")
        }
    }
}
