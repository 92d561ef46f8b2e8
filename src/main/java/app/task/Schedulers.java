package app.task;

import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.t_2;

import java.util.List;

import speedView.WorkSpec;

public abstract class Schedulers {
    public static final int DEFAULT_LIMIT = 0;

    /**
     * Each spec in the list is stamped with the same wall-clock time. An empty list does no work.
     */
    public static void touchWorkSpecs(WorkSpecDao workSpecsDao, t_2 clock, List<WorkSpec> list) {
        if (list.size() > 0) {
            clock.getClass();

            long currentTimeMillis = System.currentTimeMillis();
            for (WorkSpec workSpec : list) {
                workSpecsDao.h(currentTimeMillis, workSpec.id);
            }
        }
    }

    public static void scheduleWork(Configuration configuration, WorkDatabase workDatabase, List<Scheduler> list) {
        // A null or empty scheduler list returns without touching the database.
        if (list != null && list.size() != 0) {
            WorkSpecDao workSpecsDao = workDatabase.workSpecDao();
            // All three queries run in one transaction, so the lists come from a single consistent
            // state. Schedulers are called only after the transaction has ended.
            workDatabase.beginTransaction();
            List<WorkSpec> eligibleWorkSpecs;
            List<WorkSpec> allEnqueuedWorkSpecs;
            try {
                List<WorkSpec> runningWorkSpecs = workSpecsDao.j();
                touchWorkSpecs(workSpecsDao, configuration.c, runningWorkSpecs);
                eligibleWorkSpecs = workSpecsDao.m(configuration.i);
                touchWorkSpecs(workSpecsDao, configuration.c, eligibleWorkSpecs);
                // Running specs are appended after the newly eligible ones, so enabled schedulers
                // receive both in one array.
                eligibleWorkSpecs.addAll(runningWorkSpecs);
                allEnqueuedWorkSpecs = workSpecsDao.c();
                workDatabase.setTransactionSuccessful();
            } finally {
                workDatabase.endTransaction();
            }
            // Enabled schedulers receive only the eligible and running specs.
            if (eligibleWorkSpecs.size() > 0) {
                WorkSpec[] eligibleArray = (WorkSpec[]) eligibleWorkSpecs.toArray(new WorkSpec[eligibleWorkSpecs.size()]);
                for (Scheduler scheduler : list) {
                    if (scheduler.isEnabled()) {
                        scheduler.schedule(eligibleArray);
                    }
                }
            }
            // Schedulers that report not enabled receive every enqueued spec instead.
            if (allEnqueuedWorkSpecs.size() > 0) {
                WorkSpec[] enqueuedArray = (WorkSpec[]) allEnqueuedWorkSpecs.toArray(new WorkSpec[allEnqueuedWorkSpecs.size()]);
                for (Scheduler scheduler : list) {
                    if (!scheduler.isEnabled()) {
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
