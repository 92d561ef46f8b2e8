/*
 * Suspension frame for RunDao.updateRun that keeps a receiver typed as Object, a string, three
 * longs and a double across a suspension. invokeSuspend stores the result, marks label and
 * re-enters updateRun with this frame.
 */
package app.run.dao;

import com.example.relay_apk.db.RunDao;

public final class RunUpdateContinuation extends I3.c_2 {

	public Object savedReceiver;

	public String savedText;

	public long savedFirstLong;

	public long savedSecondLong;

	public long savedThirdLong;

	public double savedDouble;

	public int label;

	public final RunDao dao;

	public Object result;

	public RunUpdateContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.updateRun(dao, 0L, null, 0L, 0L, 0.0, this);
	}
}
