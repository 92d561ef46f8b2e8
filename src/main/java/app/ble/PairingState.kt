package app.ble

/** Connection steps of a heart-rate strap or smart ring, reported with a display message. */
enum class PairingState { IDLE, SELECT_DEVICE, SCANNING, CONNECTING, PAIRING, GATT_CONNECTED, SUBSCRIBED, LIVE, STALE, ERROR }
