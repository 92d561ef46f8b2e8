package app.ble

/** What the pairing state machine asks the heart-rate connection to do next. */
enum class DecisionAction { CONTINUE, IGNORE, WAIT, REQUEST_BOND, RECONNECT, FAIL }
