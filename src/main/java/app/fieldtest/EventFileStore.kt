/*
 * Stores each event as one JSON file in dir, named by its event_id. Writes go through a temporary
 * file and a rename, and count ignores those temporaries because they end in .tmp.
 */
package app.fieldtest

import app.session.JsonCallback2
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

class EventFileStore(@JvmField val dir: File) : JsonCallback2 {
    @Synchronized
    fun count(): Int = dir.listFiles(JsonFileFilter())?.size ?: 0

    @Synchronized
    @Throws(IOException::class)
    fun write(event: JSONObject) {
        dir.mkdirs()
        val eventId = requireEventId(event)
        val target = File(dir, "$eventId.json")
        // If this id is already stored, the new event is dropped, so writing the same id again
        // changes nothing.
        if (target.exists()) {
            return
        }
        // Write to a temporary file first, then rename into place.
        val temporary = File(dir, ".$eventId.${System.nanoTime()}.tmp")
        FileOutputStream(temporary).use { out ->
            out.write(event.toString().toByteArray(StandardCharsets.UTF_8))
            out.flush()
            // Forces the bytes to disk before the rename, so the renamed file holds the whole
            // event.
            out.fd.sync()
        }
        // Checked again so the rename never replaces an existing target.
        if (target.exists()) {
            temporary.delete()
            return
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw IllegalStateException("atomic event rename failed")
        }
    }

    override fun onError(reason: String) {
    }

    override fun onSuccess(response: JSONObject) {
        try {
            // File.delete removes a dir only when it is empty.
            dir.delete()
        } catch (_: Throwable) {}
    }

    companion object {
        /** A stored event must carry a valid event_id. */
        @JvmStatic
        fun validate(event: JSONObject) {
            requireEventId(event)
        }

        @JvmStatic
        fun requireEventId(event: JSONObject): String {
            // A missing event_id becomes an empty string and fails the 8–120 character pattern.
            // For example, "evt-0001" passes and "abc" throws IllegalArgumentException.
            val eventId = event.optString("event_id", "")!!
            require(Pattern.compile("[A-Za-z0-9._:-]{8,120}").matcher(eventId).matches()) { "invalid event_id" }
            return eventId
        }
    }

}
