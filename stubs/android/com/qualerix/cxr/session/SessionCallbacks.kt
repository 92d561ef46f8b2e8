// Stand-in for the glasses SDK's session callback interfaces (com.qualerix.cxr.session), as the session code calls them.
package com.qualerix.cxr.session

interface ISessionLifecycleCbk {
    fun onConnectResult(success: Boolean, error: SessionErrorCode?)
    fun onSessionStarted()
    fun onSessionPaused(reason: PausedReason)
    fun onSessionResumed()
    fun onSessionTerminating(reason: TerminatingReason, gracePeriodMs: Long)
    fun onSessionClosed(reason: CloseReason)
}

interface IGlassesEventListener {
    fun onAiWake()
    fun onAiInterruptChanged(interruptWake: Boolean)
    fun onDeviceInfoChanged(info: GlassesInfo)
    fun onScreenOn()
    fun onScreenOff()
    fun onWearingStatusChanged(wearing: Boolean)
    fun onLauncherResumed()
    fun onGlassesAppPaused()
    fun onGlassesAppResumed()
}

interface ICustomCmdSessionCallback {
    fun onCustomCmdResult(cmd: String, payload: ByteArray?)
}

interface IImageCallback {
    fun onImageReceived(image: ByteArray)
    fun onImageError(code: SessionErrorCode, linkCode: Int, message: String?)
}

interface IAudioCallback {
    fun onAudioReceived(audio: ByteArray)
    fun onAudioStreamStateChanged(isStreaming: Boolean)
    fun onAudioError(errorCode: Int, message: String?)
}
