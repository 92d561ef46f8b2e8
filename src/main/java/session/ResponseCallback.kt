package session

import app.session.JsonCallback2
import app.session.TokenCallback
import org.json.JSONException
import org.json.JSONObject

/** Reads a plain response body as a JSON object and hands it on; a body that is no JSON object is an error. */
class ResponseCallback(private val callback: JsonCallback2) : TokenCallback {
    override fun onToken(accessToken: String) {
        val data = try {
            JSONObject(accessToken)
        } catch (e: JSONException) {
            callback.onError("invalid response")
            return
        }
        callback.onSuccess(data)
    }

    override fun onError(reason: String) = callback.onError(reason)
}
