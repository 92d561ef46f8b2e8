package app.ble

/** Connection steps of a cycling speed and cadence sensor, reported with a detail text. */
enum class CscConnectionState {
    IDLE, SELECT_DEVICE, SCANNING, CONNECTING, GATT_CONNECTED, FEATURE_READ, SUBSCRIBED, FIRST_PACKET, LIVE, SILENT, STALE, ERROR,
}
