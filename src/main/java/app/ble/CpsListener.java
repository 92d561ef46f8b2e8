/*
 * Receives each CpsLiveSnapshot; CpsTimeoutTask calls it about once per second.
 */
package app.ble;

public interface CpsListener {
    public void onMeasurement(CpsLiveSnapshot snapshot);
}
