package app.ble

/** What the instantaneous power of a CPS meter covers, from CPS Feature bits 20-21. */
enum class PowerScope { UNKNOWN_LEGACY, TOTAL, PARTIAL_DISTRIBUTED }
