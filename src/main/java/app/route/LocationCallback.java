/*
 * Callback that receives a platform Location together with its provider name.
 */
package app.route;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location, String provider);
}
