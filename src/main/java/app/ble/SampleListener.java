/*
 * Callback that receives each live CSC speed and cadence snapshot.
 */
package app.ble;

public interface SampleListener {
    void onSample(CscLiveSnapshot sample);
}
