/*
 * Suspension frame for RunDao.insertLocationPoint that keeps the dao and the point between
 * resumptions. invokeSuspend stores the result and re-enters insertLocationPoint with this frame.
 * Setting the sign bit of label turns, for example, 1 into 0x80000001 and leaves the low bits
 * intact.
 */
package app.run.dao;

import com.example.relay_apk.db.LocationPointEntity;
import com.example.relay_apk.db.RunDao;

public final class LocationInsertContinuation extends I3.c_2 {

	public RunDao savedDao;

	public LocationPointEntity savedPoint;

	public int label;

	public final RunDao dao;

	public Object result;

	public LocationInsertContinuation(RunDao dao, I3.c_2 c) {
		super(c);
		this.dao = dao;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// flag the call as a resumption of the suspended function
		label |= 0x80000000;
		return RunDao.insertLocationPoint(dao, null, this);
	}
}
