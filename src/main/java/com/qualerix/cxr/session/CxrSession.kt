/*
 * Public contract for one glasses session: connect with a token, call device, view, media and
 * custom-command operations that report through SessionResult, register listeners in add/remove
 * pairs, and read the state directly or as a StateFlow. close ends the session and is declared to
 * throw RemoteException.
 */
package com.qualerix.cxr.session

import android.os.RemoteException
import kotlinx.coroutines.flow.StateFlow
import com.qualerix.cxr.Caps

interface CxrSession {

    // ── 1) 连接管理 ──────────────────────────────────────────────────────
    fun connect(token: String)

    @Throws(RemoteException::class)
    fun close()

    // ── 2) 通用设备方法 ──────────────────────────────────────────────────
    fun queryGlassesInfo(): SessionResult<GlassesInfo>
    /**
     * In CxrSessionImpl the level is a 0–100 value scaled to the glasses' 0–15 range.
     */
    fun setGlassBrightness(level: Int): SessionResult<Unit>
    fun setGlassVolume(level: Int): SessionResult<Unit>

    // ── 3) 视图与媒体 ────────────────────────────────────────────────────
    fun customViewUpdate(updateJson: String): SessionResult<Unit>
    fun startAudioStream(): SessionResult<Unit>
    fun stopAudioStream(): SessionResult<Unit>
    /**
     * In CxrSessionImpl the result says only whether the request was accepted; image bytes arrive
     * later through IImageCallback.
     */
    fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit>

    // ── 4) 自定义命令（CUSTOM_APP 专用） ──────────────────────────────────
    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): SessionResult<Unit>

    // ── 5) 事件通道 ──────────────────────────────────────────────────────
    fun addLifecycleCallback(callback: ISessionLifecycleCbk)
    fun removeLifecycleCallback(callback: ISessionLifecycleCbk)
    fun addGlassesEventListener(listener: IGlassesEventListener)
    fun removeGlassesEventListener(listener: IGlassesEventListener)
    fun addCustomCmdCallback(callback: ICustomCmdSessionCallback)
    fun removeCustomCmdCallback(callback: ICustomCmdSessionCallback)

    fun addImageCallback(callback: IImageCallback)

    fun removeImageCallback(callback: IImageCallback)

    fun addAudioCallback(callback: IAudioCallback)

    fun removeAudioCallback(callback: IAudioCallback)

    // ── 6) 状态与配置 ────────────────────────────────────────────────────
    val config: SessionConfig
    val state: SessionState
    val stateFlow: StateFlow<SessionState>
}
