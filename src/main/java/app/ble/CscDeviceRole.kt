package app.ble

/** What a CSC source feeds into a recording. */
enum class CscDeviceRole { HEART_RATE, SPEED_CADENCE, CADENCE }
