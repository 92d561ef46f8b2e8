// Stand-in for the glasses SDK's CxrDefs: session kinds, states and reasons of the link, as the client uses them.
package com.qualerix.cxr.link.utils

object CxrDefs {
    enum class CXRSessionType { NONE, CUSTOMVIEW, CUSTOMAPP }

    enum class CXRSessionState { SessionUnavailable, SessionAvailable, SessionStart, SessionPause }

    enum class CXRSessionReason {
        SESSION_LINK_CONNECT, SESSION_LINK_DISCONNECT, SESSION_SCREEN_OFF, SESSION_AI_START,
        SESSION_GLASS_IDLE, SESSION_GLASS_READY, SESSION_SCENE_TAKEOVER,
    }

    /** The session a link is configured for: its kind and, for CUSTOMAPP, the glasses app package. */
    data class CXRSession(val sessionType: CXRSessionType, val customAppPackageName: String?)
}
