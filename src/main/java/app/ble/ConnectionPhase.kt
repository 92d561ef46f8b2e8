package app.ble

/**
 * Setup and teardown steps of a ring session. RingSession branches on the ordinal of the step whose
 * request was accepted, so the order is fixed.
 */
enum class ConnectionPhase {
    PROBING, SYNCING_CLOCK, ENABLING_DATA_STREAM, PAIRING_APP, ANNOUNCING_APP, ENABLING_SENSOR,
    CLEARING_PREVIOUS_SPORT, ENABLING_HR, ENABLING_SPORT, UPDATING_SPORT, READY,
    STOPPING_HR, STOPPING_SENSOR, STOPPING_SPORT, ENDED, FAILED,
}
