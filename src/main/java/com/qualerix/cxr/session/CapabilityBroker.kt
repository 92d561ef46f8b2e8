/*
 * Carries out CxrSessionImpl's device operations on the link client and turns each outcome into a
 * SessionResult. Most operations first call checkSessionState, which reads the live state through
 * stateProvider and lets them proceed only in Started; stopAudioStream skips that check. The
 * custom-command and custom-view calls check config.sessionType before the state. Exceptions and
 * false or negative link replies become INTERNAL_ERROR with a message, and the class holds no
 * mutable state.
 */
package com.qualerix.cxr.session

import com.qualerix.cxr.Caps
import com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient

internal class CapabilityBroker(
    private val config: SessionConfig,
    private val linkClient: ExternalAppClient,
    private val stateProvider: () -> SessionState,
    private val logTag: String
) {

    companion object {
        /**
         * Maps a 0-100 level to the hardware range 0-15, rounding to nearest.
         */
        fun mapLevelToHardware(level: Int): Int {
            // Out-of-range input is clamped first, so -10 becomes 0 and 140 becomes 100.
            val clamped = level.coerceIn(0, 100)
            // Adding 50 before dividing by 100 rounds to nearest: 50 gives (750+50)/100 = 8, 3
            // gives 95/100 = 0, 4 gives 110/100 = 1, and 100 gives 1550/100 = 15.
            return ((clamped * 15 + 50) / 100).coerceIn(0, 15)
        }
    }

    // ── takePhoto ────────────────────────────────────────────────────────

    fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit> {
        // A blocking state yields that state's error code and message with no data.
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            // Only acceptance of the request is reported; the picture itself arrives later through
            // the image callback that CxrSessionImpl.connect registers.
            val accepted = linkClient.takePhoto(width, height, quality)
            if (accepted) SessionResult(SessionErrorCode.OK)
            else SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "takePhoto 返回 false")
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    // ── startAudioStream ─────────────────────────────────────────────────

    fun startAudioStream(): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            // Audio data arrives through the audio callback registered in connect, not through
            // this result.
            val accepted = linkClient.startAudioStream(1)
            if (accepted) SessionResult(SessionErrorCode.OK)
            else SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "startAudioStream 返回 false")
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    // ── stopAudioStream ──────────────────────────────────────────────────

    fun stopAudioStream(): SessionResult<Unit> {
        // No state check, so stopping is allowed in any state, even after the session has left
        // Started.
        return try {
            linkClient.stopAudioStream()
            SessionResult(SessionErrorCode.OK)
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    // ── sendCustomCmd ────────────────────────────────────────────────────

    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): SessionResult<Unit> {
        // Session type is checked before state, so a CUSTOM_VIEW session gets INVALID_ARGUMENT
        // even while paused.
        if (config.sessionType != SessionType.CUSTOM_APP) {
            return SessionResult(SessionErrorCode.INVALID_ARGUMENT, null, "sendCustomCmd 仅 CUSTOM_APP 可用")
        }
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            payload.size()
            val result = linkClient.sendCustomCmd(cmd, payload, stream)
            // A null or negative reply fails; for example -1 produces the message "sendCustomCmd
            // 返回 -1", while 0 counts as success.
            if (result != null && result >= 0) SessionResult(SessionErrorCode.OK)
            else SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "sendCustomCmd 返回 $result")
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    // ── customViewUpdate ─────────────────────────────────────────────────

    fun customViewUpdate(updateJson: String): SessionResult<Unit> {
        // Only CUSTOM_VIEW sessions may update the view; others get INVALID_ARGUMENT before any
        // state check.
        if (config.sessionType != SessionType.CUSTOM_VIEW) {
            return SessionResult(SessionErrorCode.INVALID_ARGUMENT, null, "customViewUpdate 仅 CUSTOM_VIEW 可用")
        }
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            // The link reply is not inspected; success means only that the call returned without
            // throwing.
            linkClient.customViewUpdate(updateJson)
            SessionResult(SessionErrorCode.OK)
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    // ── setGlassVolume / setGlassBrightness ──────────────────────────────

    fun setGlassVolume(level: Int): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            // Mapped with mapLevelToHardware, so the link only ever sees values from 0 to 15.
            val hwLevel = mapLevelToHardware(level)
            val ok = linkClient.setGlassVolume(hwLevel)
            if (ok) SessionResult(SessionErrorCode.OK)
            else SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "setGlassVolume 返回 false")
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    fun setGlassBrightness(level: Int): SessionResult<Unit> {
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }
        return try {
            val hwLevel = mapLevelToHardware(level)
            val ok = linkClient.setGlassBrightness(hwLevel)
            if (ok) SessionResult(SessionErrorCode.OK)
            else SessionResult(SessionErrorCode.INTERNAL_ERROR, null, "setGlassBrightness 返回 false")
        } catch (e: Exception) {
            SessionResult(SessionErrorCode.INTERNAL_ERROR, null, e.message)
        }
    }

    // ── queryGlassesInfo ─────────────────────────────────────────────────

    fun queryGlassesInfo(cachedInfo: GlassesInfo?): SessionResult<GlassesInfo> {
        // The state error is rebuilt as a SessionResult<GlassesInfo> because checkSessionState
        // returns a Unit result.
        checkSessionState()?.let { return SessionResult(it.code, null, it.message) }

        val cached = cachedInfo
        // A cached report is returned without asking the glasses again.
        if (cached != null) {
            return SessionResult(SessionErrorCode.OK, cached)
        }

        // Without a cache, a fresh report is requested and DATA_NOT_READY is returned;
        // CxrSessionImpl stores the reply from onGlassDeviceInfo, so the next call finds it
        // cached.
        linkClient.getGlassDeviceInfo()
        return SessionResult(
            SessionErrorCode.DATA_NOT_READY,
            null,
            "Device info not yet available. Retry after onDeviceInfoChanged callback."
        )
    }

    // ── checkSessionState ────────────────────────────────────────────────

    fun checkSessionState(): SessionResult<Unit>? {
        // Returns null only in Started; Paused and Terminating get their own codes, and any other
        // state, such as Starting or Idle, gets SESSION_NOT_STARTED.
        return when (stateProvider()) {
            SessionState.Started -> null
            SessionState.Paused -> SessionResult(
                SessionErrorCode.SESSION_PAUSED, null, SessionErrorCode.SESSION_PAUSED.message
            )
            SessionState.Terminating -> SessionResult(
                SessionErrorCode.SESSION_TERMINATING, null, SessionErrorCode.SESSION_TERMINATING.message
            )
            else -> SessionResult(
                SessionErrorCode.SESSION_NOT_STARTED, null, SessionErrorCode.SESSION_NOT_STARTED.message
            )
        }
    }

}
