/*
 * Sends a DELETE to requestUrl once authorization yields a session. The request gets the owner and
 * installation headers, then is queued with the owner so its JSON answer reaches callback.
 */
package session

import app.session.AuthCallback
import app.session.CoachApiClient
import app.session.JsonCallback2
import app.session.OwnerSession
import com.example.relay_apk.ui.NamePair
import okhttp3.HttpUrl
import okhttp3.Request

/** Withdraws an unbind request (DELETE on its URL) once the installation is authorized, as owner. */
class UnbindRequestTask(
    private val client: CoachApiClient,
    private val requestUrl: HttpUrl,
    private val owner: OwnerSession,
    private val callback: JsonCallback2,
) : AuthCallback {
    override fun onAuthorized(session: NamePair) {
        val builder = Request.Builder().url(requestUrl).delete()
        CoachApiClient.attachOwner(client, builder, owner)
        CoachApiClient.applyInstallationHeaders(client, builder, session)
        CoachApiClient.enqueueWithOwner(client, builder.build(), callback)
    }

    /**
     * An authorization failure skips the request and passes its reason straight to callback.
     */
    override fun onError(reason: String) = callback.onError(reason)
}
