package app.run.dao;

import com.example.relay_apk.db.RunDao;

/**
 * Resume state for a suspended deleteRun call. invokeSuspend re-enters deleteRun with it.
 */
public final class RunDeleteContinuation extends I3.c_2 {

	public int label;

	public final RunDao dao;

	public Object result;

	public RunDeleteContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.deleteRun(dao, 0L, null, 0L, 0L, null, 0, 0, this);
	}
}
