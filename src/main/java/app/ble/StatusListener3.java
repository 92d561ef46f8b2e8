/*
 * Callback that receives each CSC connection state change with a detail message.
 */
package app.ble;

public interface StatusListener3 {
    void onStatusChanged(CscConnectionState state, String detail);
}
