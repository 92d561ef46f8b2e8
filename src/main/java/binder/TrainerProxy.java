/*
 * Client-side binder proxy for TrainerApi that passes the remote binder, interface descriptor and
 * code straight to BinderProxy.
 */
package binder;

import android.os.IBinder;

import gpsRunnable.BinderProxy;

public final class TrainerProxy extends BinderProxy implements TrainerApi {

  public TrainerProxy(IBinder remote, String descriptor, int code) {
    super(remote, descriptor, code);
  }
}
