/*
 * Binder proxy that only passes its delegate binder, authority and pid to BaseBinderProxy.
 */
package app.location;

import android.os.IBinder;

import app.ipc.BaseBinderProxy;

public final class LocationServiceProxy extends BaseBinderProxy
{
	public LocationServiceProxy(final IBinder delegate, final String authority, final int pid)
	{
		super(delegate, authority, pid);
	}
}
