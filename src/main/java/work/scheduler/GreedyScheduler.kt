/*
 * Starts enqueued work as soon as its run time and constraints allow, with no cap on how much it
 * takes. schedule sorts each spec. Ids that are already started are skipped, and specs whose run
 * time, including a local backoff, lies ahead go to the delayed tracker. Unconstrained specs start
 * at once, and constrained specs get a constraint listener job. onConstraintsStateChanged then
 * starts or stops work as those listeners report, while onExecuted and cancel clear the per-id
 * bookkeeping. Each start registers a timeout in timeoutScheduler before the launcher is called,
 * and the stop paths cancel it. The jobs and backoffs maps are shared across these callbacks and
 * always accessed under lock.
 */
package work.scheduler

import android.content.Context
import android.text.TextUtils
import androidx.work.impl.ExecutionListener as ProcessorHolder
import androidx.work.impl.Processor as ApiClient
import androidx.work.impl.Scheduler
import androidx.work.impl.StartStopTokens
import androidx.work.impl.WorkLauncher as SessionCallback
import androidx.work.impl.background.greedy.DelayedWorkTracker as EntryStore
import androidx.work.impl.constraints.ConstraintsState as ConstraintState
import androidx.work.impl.constraints.ConstraintsState.ConstraintsMet as ConstraintMet
import androidx.work.impl.constraints.ConstraintsState.ConstraintsNotMet as ConstraintBroken
import androidx.work.impl.constraints.OnConstraintsStateChangedListener as ContextHolder
import androidx.work.impl.constraints.WorkConstraintsTracker as RegionCatalog
import androidx.work.impl.constraints.listen
import androidx.work.impl.constraints.trackers.Trackers as Dispatcher
import androidx.work.impl.model.WorkGenerationalId as StartToken
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.generationalId
import androidx.work.impl.utils.isDefaultProcess
import androidx.work.impl.utils.taskexecutor.TaskExecutor as ExecutorFactory
import app.task.ProcessorToken
import kotlinx.coroutines.Job as GattCallback
import java.util.Objects

/**
 * A [Scheduler] that immediately tries to run all enqueued work as soon as it can be run.
 */
class GreedyScheduler(
    context: Context,
    configuration: androidx.work.Configuration,
    dispatcher: Dispatcher,
    executor: ApiClient,
    scheduleTracker: SessionCallback,
    executorFactory: ExecutorFactory
) : Scheduler, ContextHolder, ProcessorHolder {

    val context: Context
    /**
     * Null until the first schedule or cancel call, which computes it once with isDefaultProcess
     * and reuses the result afterwards.
     */
    var isMainProcess: Boolean? = null
    val configuration: androidx.work.Configuration
    val executor: ApiClient
    val scheduleTracker: SessionCallback
    val delayScheduler: EntryStore
    val timeoutScheduler: TimedCallback
    val executorFactory: ExecutorFactory
    /**
     * Holds a start token for each generational id whose work this scheduler has started; schedule
     * and onConstraintsStateChanged check contains on it so the same id is not started twice.
     */
    val workTracker: StartStopTokens
    /**
     * Maps each constrained spec's generational id to the listener job returned by listen;
     * onExecuted removes and cancels that job.
     */
    val jobs: HashMap<StartToken, Any>
    /**
     * Backoff baseline per generational id, created the first time schedule sees the id and
     * dropped in onExecuted when no reschedule is needed.
     */
    val backoffs: HashMap<StartToken, BackoffInfo>
    val jobFactory: RegionCatalog
    /**
     * Set the first time schedule or cancel runs in the main process, right after this scheduler
     * registers itself as an execution listener on executor, so that registration happens once.
     */
    var started = false
    /**
     * Monitor object for every access to jobs and backoffs.
     */
    val lock: Any

    init {
        jobs = HashMap()
        lock = Any()
        workTracker = StartStopTokens.create()
        backoffs = HashMap()
        this.context = context
        // The delayed tracker receives this scheduler along with the configured runnable scheduler
        // and clock, so a spec whose start lies in the future is posted there and handed back to
        // schedule when its time comes.
        this.delayScheduler = EntryStore(this, configuration.runnableScheduler, configuration.clock)
        // Uses the kind-0 TimedCallback constructor, so each started token gets a 90-minute
        // timeout posted on the configured runnable scheduler.
        this.timeoutScheduler = TimedCallback(configuration.runnableScheduler, scheduleTracker)
        this.executorFactory = executorFactory
        // Built from the constraint trackers in dispatcher; schedule later calls listen on it for
        // each constrained spec.
        jobFactory = RegionCatalog(dispatcher)
        this.configuration = configuration
        this.executor = executor
        this.scheduleTracker = scheduleTracker
    }

    /**
     * Returning false reports that this scheduler has no limited pool of scheduling slots.
     */
    override fun hasLimitedSchedulingSlots(): Boolean {
        return false
    }

    /**
     * Runs when the executor reports that work for token has finished. Its timeout is cancelled,
     * and its constraint listener job is removed and cancelled. Unless needsReschedule is true,
     * its backoff baseline is dropped. When the baseline is kept for a reschedule, the next
     * schedule call measures the delay against the first-seen attempt count and time.
     */
    override fun onExecuted(token: StartToken, needsReschedule: Boolean) {
        val workSpec = workTracker.remove(token)
        if (workSpec != null) {
            timeoutScheduler.cancelTimeout(workSpec)
        }
        // Removal under lock means only one caller gets the job back, so it is cancelled at most
        // once.
        val job: GattCallback? = synchronized(lock) { jobs.remove(token) as GattCallback? }
        if (job != null) {
            androidx.work.t_2.a()
            Objects.toString(token)
            job.cancel(null)
        }
        if (!needsReschedule) {
            synchronized(lock) { backoffs.remove(token) }
        }
    }

    override fun schedule(vararg workSpecs: WorkSpec) {
        // The process check runs once, and its result is cached for both schedule and
        // cancel. Outside the application's main process, both methods return without doing
        // anything.
        if (isMainProcess == null) {
            isMainProcess = isDefaultProcess(context, configuration)
        }
        if (!isMainProcess!!) {
            androidx.work.t_2.a()
            return
        }
        if (!started) {
            executor.addExecutionListener(this)
            started = true
        }
        val constrainedWorkSpecs: MutableSet<WorkSpec> = HashSet()
        val constrainedWorkSpecIds: MutableSet<String> = HashSet()
        for (workSpec in workSpecs) {
            val startToken: StartToken = workSpec.generationalId()
            // An id that already has a start token is running or starting, so it is left alone.
            if (workTracker.contains(startToken)) {
                continue
            }
            // Attempts beyond the first five since this work was first seen are spaced 30 s apart.
            val nextRunTime: Long = synchronized(lock) {
                val id: StartToken = workSpec.generationalId()
                var backoffInfo: BackoffInfo? = backoffs[id]
                if (backoffInfo == null) {
                    val runAttemptCount: Int = workSpec.runAttemptCount
                    backoffInfo = BackoffInfo(runAttemptCount, System.currentTimeMillis())
                    backoffs[id] = backoffInfo
                }
                val timestamp: Long = backoffInfo.timestamp
                // For example, with a baseline of attemptCount 2 at time T and a spec now at
                // runAttemptCount 9, this gives max(9 - 2 - 5, 0) * 30000 + T = T + 60000. At
                // runAttemptCount 7 or less the result is T itself.
                Math.max(workSpec.runAttemptCount - backoffInfo.attemptCount - 5, 0) * 30000L + timestamp
            }
            // The later of the spec's own next run time and the backoff time wins, so backoff can
            // only push a start later.
            val actualNextRunTime: Long =
                Math.max(workSpec.calculateNextRunTime(), nextRunTime)
            val now: Long = System.currentTimeMillis()
            // Specs in any state other than ENQUEUED are passed over without being tracked.
            if (workSpec.state === androidx.work.WorkInfo.State.ENQUEUED) {
                if (now < actualNextRunTime) {
                    val tracker: EntryStore? = delayScheduler
                    if (tracker != null) {
                        // Any delayed run already posted for this id is replaced, so at most one
                        // runnable per id stays pending.
                        tracker.schedule(workSpec, actualNextRunTime)
                    }
                } else {
                    // Only specs with constraints are collected for listener jobs; the rest start
                    // immediately in the else branch.
                    if (workSpec.hasConstraints()) {
                        val constraints: androidx.work.Constraints = workSpec.constraints
                        // Specs that need the device idle, or that have content URI triggers, are
                        // skipped and never tracked by this scheduler.
                        if (constraints.requiresDeviceIdle()) {
                            androidx.work.t_2.a()
                            workSpec.toString()
                            continue
                        } else if (!constraints.contentUriTriggers.isEmpty()) {
                            androidx.work.t_2.a()
                            workSpec.toString()
                            continue
                        }
                        constrainedWorkSpecs.add(workSpec)
                        constrainedWorkSpecIds.add(workSpec.id)
                    } else {
                        if (workTracker.contains(workSpec.generationalId())) {
                            continue
                        }
                        androidx.work.t_2.a()
                        // tokenFor obtains the tracker's token for this id, so later contains
                        // checks on the id succeed until onExecuted or cancel removes it.
                        val token: ProcessorToken =
                            workTracker.tokenFor(workSpec.generationalId())
                        // The timeout is registered before the start is submitted, so it already
                        // exists when onExecuted or cancel tries to cancel it.
                        timeoutScheduler.scheduleTimeout(token)
                        val launcher: SessionCallback = scheduleTracker
                        launcher.startWork(token)
                    }
                }
            }
        }
        // Listener jobs are created after the loop, under lock. The containsKey check keeps jobs
        // at one job per generational id, and a spec that is already being listened to keeps its
        // existing job.
        synchronized(lock) {
            if (!constrainedWorkSpecs.isEmpty()) {
                TextUtils.join(",", constrainedWorkSpecIds)
                androidx.work.t_2.a()
                for (workSpec in constrainedWorkSpecs) {
                    val id: StartToken = workSpec.generationalId()
                    if (!jobs.containsKey(id)) {
                        // listen runs on the task executor's coroutine dispatcher and reports each
                        // change to this scheduler's onConstraintsStateChanged.
                        val job =
                            jobFactory.listen(
                                workSpec,
                                executorFactory.taskCoroutineDispatcher,
                                this@GreedyScheduler
                            )
                        jobs.put(id, job)
                    }
                }
            }
        }
    }

    /**
     * Stops every started generation of the work with the given string id. The delayed runnable is
     * unscheduled, and each token that remove returns has its timeout cancelled before stopWork is
     * called with reason -512. It performs the same cached process check and one-time listener
     * registration as schedule.
     */
    override fun cancel(id: String) {
        if (isMainProcess == null) {
            isMainProcess = isDefaultProcess(context, configuration)
        }
        if (!isMainProcess!!) {
            androidx.work.t_2.a()
            return
        }
        if (!started) {
            executor.addExecutionListener(this)
            started = true
        }
        androidx.work.t_2.a()
        val tracker: EntryStore? = delayScheduler
        if (tracker != null) {
            tracker.unschedule(id)
        }
        for (workToken: ProcessorToken in workTracker.remove(id)) {
            timeoutScheduler.cancelTimeout(workToken)
            val launcher: SessionCallback = scheduleTracker
            launcher.stopWork(workToken, -512)
        }
    }

    /**
     * Called by the listener jobs created in schedule. A met state starts the work unless the id
     * already has a token, registering the timeout before startWork as schedule does. Any other
     * state stops the work with the ConstraintBroken reason, but only if a token was present, so
     * work that never started is not stopped.
     */
    override fun onConstraintsStateChanged(workSpec: WorkSpec, state: ConstraintState) {
        val id: StartToken = workSpec.generationalId()
        if (state is ConstraintMet) {
            if (!workTracker.contains(id)) {
                androidx.work.t_2.a()
                id.toString()
                val token: ProcessorToken = workTracker.tokenFor(id)
                timeoutScheduler.scheduleTimeout(token)
                val controller: SessionCallback = scheduleTracker
                controller.startWork(token)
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

    /** The attempt count and time at which a token was first seen: the baseline of its backoff. */
    class BackoffInfo(val attemptCount: Int, val timestamp: Long)

    /**
     * Runs once, when the class is first initialised.
     */
    companion object {
        init {
            androidx.work.t_2.b("GreedyScheduler")
        }
    }
}
