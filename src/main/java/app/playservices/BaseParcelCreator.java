/*
 * An abstract Parcelable.Creator base that declares no members of its own.
 */
package app.playservices;

import android.os.Parcelable;

public abstract class BaseParcelCreator
implements Parcelable.Creator {
}
