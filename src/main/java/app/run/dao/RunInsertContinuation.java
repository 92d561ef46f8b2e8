/*
 * Suspension frame for RunDao.insertRun, and the widest of these frames. Across suspensions it
 * keeps the dao, three longs, a double, five strings, seven Integers, three Doubles, a boxed Long,
 * a Boolean and a boolean. invokeSuspend stores the resumed result, marks label and re-enters
 * insertRun with this frame.
 */
package app.run.dao;

import com.example.relay_apk.db.RunDao;

public final class RunInsertContinuation extends I3.c_2 {

	public boolean savedFlag;

	public RunDao savedDao;

	public String savedFirstText;

	public Integer savedFirstInteger;

	public Integer savedSecondInteger;

	public Integer savedThirdInteger;

	public Double savedFirstDouble;

	public Long savedBoxedLong;

	public Double savedSecondDouble;

	public Double savedThirdDouble;

	public String savedSecondText;

	public Integer savedFourthInteger;

	public Integer savedFifthInteger;

	public String savedThirdText;

	public String savedFourthText;

	public String savedFifthText;

	public Integer savedSixthInteger;

	public Integer savedSeventhInteger;

	public Boolean savedBoxedFlag;

	public long savedFirstLong;

	public long savedSecondLong;

	public long savedThirdLong;

	public double savedDouble;

	public int label;

	public final RunDao dao;

	public Object result;

	public RunInsertContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		// Apart from dao and this frame, every argument is a zero, null or false literal. Whatever
		// insertRun returns is passed straight back to the caller.
		return RunDao.insertRun(dao, 0L, null, 0L, 0L, 0.0, null, null, null, false, null, null, null, null, null, null, null,
				null, null, null, null, null, null, this);
	}
}
