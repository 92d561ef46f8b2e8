/*
 * Client-side binder proxy for ServiceApi that passes the remote binder, interface descriptor and
 * code straight to BinderProxy.
 */
package binder;

import android.os.IBinder;

import gpsRunnable.BinderProxy;

public final class ServiceProxy extends BinderProxy implements ServiceApi {

  public ServiceProxy(IBinder remote, String descriptor, int code) {
    super(remote, descriptor, code);
  }
}
