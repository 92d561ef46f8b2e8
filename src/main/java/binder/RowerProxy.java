/*
 * Client-side binder proxy for RowerApi that passes the remote binder, interface descriptor and
 * code straight to BinderProxy.
 */
package binder;

import android.os.IBinder;

import gpsRunnable.BinderProxy;

public final class RowerProxy extends BinderProxy implements RowerApi {

  public RowerProxy(IBinder remote, String descriptor, int code) {
    super(remote, descriptor, code);
  }
}
