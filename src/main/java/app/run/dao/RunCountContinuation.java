package app.run.dao;

import com.example.relay_apk.db.RunDao;

/**
 * Resume state for a suspended countRuns call. invokeSuspend re-enters countRuns with it.
 */
public final class RunCountContinuation extends I3.c_2 {

	public RunDao savedDao;

	public int label;

	public final RunDao dao;

	public Object result;

	public RunCountContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.countRuns(dao, this);
	}
}
