/*
 * Abstract TrainerApi stub whose subclasses supply the methods; it hands BinderStub a null first
 * argument and code 0.
 */
package binder;

import gpsRunnable.BinderStub;

public abstract class TrainerStub extends BinderStub implements TrainerApi {

  public static final int DEFAULT_CODE = 0;

  protected TrainerStub() {
    super(null, DEFAULT_CODE);
  }
}
