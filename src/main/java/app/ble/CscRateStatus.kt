package app.ble

/** How a wheel or crank rate was derived from the latest revolution counters. */
enum class CscRateStatus { ABSENT, BASELINE, VALID, MISSING_CIRCUMFERENCE, REANCHORED }
