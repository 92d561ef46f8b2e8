/*
 * Pairs an event's JSON body with the file it came from.
 */
package app.fieldtest

import org.json.JSONObject
import java.io.File

data class StoredEvent(val file: File, val body: JSONObject)
