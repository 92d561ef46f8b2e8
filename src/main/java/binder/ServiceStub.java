/*
 * Abstract ServiceApi stub whose subclasses supply the methods; it hands BinderStub a null first
 * argument and code 0.
 */
package binder;

import gpsRunnable.BinderStub;

public abstract class ServiceStub extends BinderStub implements ServiceApi {

  public static final int DEFAULT_CODE = 0;

  protected ServiceStub() {
    super(null, DEFAULT_CODE);
  }
}
