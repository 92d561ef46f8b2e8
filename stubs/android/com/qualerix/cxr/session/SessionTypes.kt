// Stand-in for the glasses SDK's session enums and device info (com.qualerix.cxr.session): the values the session code uses.
package com.qualerix.cxr.session

enum class SessionState { Idle, Starting, Started, Paused, Terminating }

enum class SessionErrorCode(val message: String) {
    OK("ok"),
    INVALID_ARGUMENT("invalid argument"),
    INTERNAL_ERROR("internal error"),
    CONNECT_FAILED("connect failed"),
    BT_NOT_CONNECTED("glasses Bluetooth not connected"),
    LINK_TIMEOUT("link timed out"),
    OPERATION_IN_PROGRESS("operation in progress"),
    SCENE_OPEN_FAILED("glasses scene could not be opened"),
    SESSION_NOT_STARTED("session not started"),
    SESSION_PAUSED("session paused"),
    SESSION_TERMINATING("session terminating"),
    DATA_NOT_READY("data not ready"),
    GLASSES_APP_NOT_FOUND("glasses app not found"),
    GLASSES_APP_INSTALL_FAILED("glasses app install failed"),
    GLASSES_CAMERA_ERROR("glasses camera error"),
}

enum class CloseReason { USER_CLOSED, GLASSES_EXIT, CHAIN_TORN, CONNECT_FAILED }

enum class PausedReason { AI_ASSIST, BT_DISCONNECTED }

enum class TerminatingReason { GLASSES_APP_EXIT, LINK_CHAIN_TORN }

enum class SessionType { CUSTOM_VIEW, CUSTOM_APP }

enum class AiInterceptMode { BLOCK_AI, ALLOW_WITH_PAUSE }

enum class QualerixAppStatus { COMPATIBLE, NOT_INSTALLED, VERSION_TOO_LOW }

/** Glasses state as a session reports it. */
data class GlassesInfo(
    val systemVersion: String,
    val batteryLevel: Int,
    val storageFree: Long,
    val isCharging: Boolean,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenOn: Boolean,
)
