package com.example.relay_apk.ui

import app.session.JsonCallback2
import app.upload.RunUploads
import org.json.JSONObject

/**
 * Kind 2: the server's activity capabilities for SaveRunActivity's upload. A sport the server
 * takes lets the held upload go on; otherwise the run stays local.
 */
class ActionCallback(@JvmField val kind: Int, @JvmField val target: Any?) : JsonCallback2 {
    override fun onSuccess(data: JSONObject) {
        val activity = target as SaveRunActivity
        activity.runOnUiThread {
            activity.capabilityRequested = false
            val current = activity.run ?: return@runOnUiThread
            if (RunUploads.supportsSegmentedTracks(current.sportType, data)) {
                activity.capabilitiesResolved = true
                activity.maybeUploadRun()
            }
        }
    }

    override fun onError(reason: String) {
        val activity = target as SaveRunActivity
        // Clearing the request flag lets the next resume ask again.
        activity.runOnUiThread { activity.capabilityRequested = false }
    }
}
