/*
 * Failure outcome of an upload, holding a short reason text.
 */
package app.fieldtest

data class Failure(val reason: String) : CalibrationResult()
