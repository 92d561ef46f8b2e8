/*
 * Suspension frame for RunDao.queryRun that keeps the dao, a string, three longs and two ints
 * across a suspension. invokeSuspend stores the result, marks label and re-enters queryRun with
 * this frame and zero or null arguments.
 */
package app.run.dao;

import com.example.relay_apk.db.RunDao;

public final class RunQueryContinuation extends I3.c_2 {

	public RunDao savedDao;

	public String savedText;

	public long savedFirstLong;

	public long savedSecondLong;

	public long savedThirdLong;

	public int savedFirstInt;

	public int savedSecondInt;

	public int label;

	public final RunDao dao;

	public Object result;

	public RunQueryContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.queryRun(dao, 0L, null, 0L, 0L, 0, 0, this);
	}
}
