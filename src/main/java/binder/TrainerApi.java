package binder;

import android.os.IInterface;

/** Binder interface whose stub and proxy live beside it. */
public interface TrainerApi extends IInterface {
}
