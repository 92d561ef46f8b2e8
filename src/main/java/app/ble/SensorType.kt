package app.ble

/** The sensor profiles a multi-sensor search connects. */
enum class SensorType { HEART_RATE, CSC, CPS }
