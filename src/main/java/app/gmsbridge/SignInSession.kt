package app.gmsbridge

import com.google.android.gms.common.ConnectionResult

/** A Play services sign-in waiting for its connection result. */
class SignInSession(val listener: Listener) {
    fun interface Listener {
        fun onConnectionResult(result: ConnectionResult)
    }
}
