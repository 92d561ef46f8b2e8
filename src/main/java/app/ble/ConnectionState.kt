package app.ble

/** Connection steps of a cycling power meter, reported with a detail text. */
enum class ConnectionState {
    IDLE, SELECT_DEVICE, SCANNING, CONNECTING, GATT_CONNECTED, FEATURE_READ, LOCATION_READ, SUBSCRIBED, LIVE, SILENT, STALE, ERROR,
}
