/*
 * Receives the Play services ConnectionResult for a failed connection attempt.
 */
package app.playservices;

import com.google.android.gms.common.ConnectionResult;

public interface OnConnectionFailedListener {

    public void onConnectionFailed(ConnectionResult result);
}
