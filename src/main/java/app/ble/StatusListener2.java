/*
 * Callback that receives a pairing state together with a status message.
 */
package app.ble;

public interface StatusListener2 {

    void onStatusChanged(PairingState pairingState, String message);
}
