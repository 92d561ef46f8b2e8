/*
 * Binder interface receiving location results and notice of a lost connection.
 */
package app.location;

import android.os.IInterface;

import com.google.android.gms.internal.location.zzl;

public interface LocationListener2 extends IInterface 
{
	void onLocationResult(zzl result);

	void onConnectionLost();
}
