/*
 * Receives each ConnectionState change together with a readable message.
 */
package app.ble;

public interface StatusListener {

   void onStatus(ConnectionState state, String message);
}
