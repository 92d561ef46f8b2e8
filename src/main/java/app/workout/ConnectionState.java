package app.workout;

/** Steps of a sensor connection, and the pause and resume decisions of the auto-pause rule. */
public enum ConnectionState {
    NONE, IDLE, SCANNING, SELECT_DEVICE, CONNECTING, GATT_CONNECTED, FEATURE_READ, LOCATION_READ,
    SUBSCRIBED, FIRST_PACKET, LIVE, SILENT, STALE, ERROR, PAUSE, RESUME
}
