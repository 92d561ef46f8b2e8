package app.fieldtest

/** Outcome of one calibration upload: Success or Failure. */
abstract class CalibrationResult
