/*
 * Reads work specs that can be scheduled from the WorkManager database, stamps them as scheduled,
 * then hands them to the given schedulers. All reads and timestamp writes happen in one
 * transaction, which is committed or rolled back before any scheduler is called. Schedulers with
 * limited slots get the capped eligible list plus the content-URI work. The other schedulers get
 * every eligible enqueued spec, up to the greedy limit.
 */
package app.task;

import androidx.work.Configuration;
import androidx.work.Clock;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.t_2;

import java.util.List;

public abstract class Schedulers {
    public static final int DEFAULT_LIMIT = 0;

    /**
     * The clock is read once, so every spec in one call gets the same timestamp. An empty list
     * leaves both the clock and the DAO untouched.
     */
    public static void touchWorkSpecs(WorkSpecDao workSpecsDao, Clock clock, List<WorkSpec> list) {
        if (list.size() > 0) {
            long currentTimeMillis = clock.currentTimeMillis();
            for (WorkSpec workSpec : list) {
                workSpecsDao.markWorkSpecScheduled(workSpec.id, currentTimeMillis);
            }
        }
    }

    public static void scheduleWork(Configuration configuration, WorkDatabase workDatabase, List<Scheduler> list) {
        // A null or empty scheduler list returns at once, without opening a transaction.
        if (list != null && list.size() != 0) {
            WorkSpecDao workSpecsDao = workDatabase.workSpecDao();
            workDatabase.beginTransaction();
            List<WorkSpec> eligibleWorkSpecs;
            List<WorkSpec> allEnqueuedWorkSpecs;
            try {
                List<WorkSpec> runningWorkSpecs = workSpecsDao.getEligibleWorkForSchedulingWithContentUris();
                touchWorkSpecs(workSpecsDao, configuration.getClock(), runningWorkSpecs);
                eligibleWorkSpecs = workSpecsDao.getEligibleWorkForScheduling(configuration.getMaxSchedulerLimit());
                touchWorkSpecs(workSpecsDao, configuration.getClock(), eligibleWorkSpecs);
                // Content-URI work is added after the capped list rather than counted in it, so
                // the limited-slot schedulers may get more specs than getMaxSchedulerLimit.
                eligibleWorkSpecs.addAll(runningWorkSpecs);
                allEnqueuedWorkSpecs = workSpecsDao.getAllEligibleWorkSpecsForScheduling(Scheduler.MAX_GREEDY_SCHEDULER_LIMIT);
                // This is reached only if every query and mark succeeded; otherwise endTransaction
                // in the finally block ends the transaction without committing.
                workDatabase.setTransactionSuccessful();
            } finally {
                workDatabase.endTransaction();
            }
            if (eligibleWorkSpecs.size() > 0) {
                WorkSpec[] eligibleArray = (WorkSpec[]) eligibleWorkSpecs.toArray(new WorkSpec[eligibleWorkSpecs.size()]);
                for (Scheduler scheduler : list) {
                    if (scheduler.hasLimitedSchedulingSlots()) {
                        scheduler.schedule(eligibleArray);
                    }
                }
            }
            if (allEnqueuedWorkSpecs.size() > 0) {
                WorkSpec[] enqueuedArray = (WorkSpec[]) allEnqueuedWorkSpecs.toArray(new WorkSpec[allEnqueuedWorkSpecs.size()]);
                for (Scheduler scheduler : list) {
                    if (!scheduler.hasLimitedSchedulingSlots()) {
                        scheduler.schedule(enqueuedArray);
                    }
                }
            }
        }
    }

    static {
        t_2.b("Schedulers");
    }
}
