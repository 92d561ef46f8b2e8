package app.run.dao;

import com.example.relay_apk.db.RunDao;

/**
 * Resume state for a suspended removeRuns call, holding the dao and one text value.
 */
public final class RunRemoveContinuation extends I3.c_2 {

	public RunDao savedDao;

	public String savedText;

	public int label;

	public final RunDao dao;

	public Object result;

	public RunRemoveContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.removeRuns(dao, null, this);
	}
}
