/*
 * Bridges the platform Geocoder callback into a RelayTask2. A result is forwarded as the address
 * list, and an error is forwarded as null, so the receiver gets null on failure.
 */
package app.route;

import android.location.Address;
import android.location.Geocoder;

import app.dispatch.RelayTask2;

import java.util.List;

public final class GeocodeListenerAdapter implements Geocoder.GeocodeListener {
    public final RelayTask2 callback;

    public GeocodeListenerAdapter(RelayTask2 callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String errorMessage) {
        callback.postResults(null);
    }

    @Override
    public void onGeocode(List<Address> addresses) {
        callback.postResults(addresses);
    }
}
