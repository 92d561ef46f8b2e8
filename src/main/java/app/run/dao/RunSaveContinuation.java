/*
 * Suspension frame for RunDao.saveRun that keeps the dao, a string and a long across a suspension.
 * invokeSuspend stores the result, marks label and re-enters saveRun with this frame.
 */
package app.run.dao;

import com.example.relay_apk.db.RunDao;

public final class RunSaveContinuation extends I3.c_2 {

	public RunDao savedDao;

	public String savedText;

	public long savedLong;

	public int label;

	public final RunDao dao;

	public Object result;

	public RunSaveContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.saveRun(dao, 0L, null, this);
	}
}
