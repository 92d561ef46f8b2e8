/*
 * Successful upload outcome; body is null when the server returned no content.
 */
package app.fieldtest

import org.json.JSONObject

data class Success(val body: JSONObject?) : CalibrationResult()
