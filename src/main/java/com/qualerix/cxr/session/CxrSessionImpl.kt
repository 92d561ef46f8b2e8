/*
 * Runs one glasses session over ExternalAppClient as a state machine of Starting, Started, Paused,
 * Terminating and Idle. connect configures the link, starts it, posts a handshake timeout and
 * stores a pendingAction that the link-up callback runs to open the custom view or start the
 * glasses app; the open result moves the session to Started. Link, Bluetooth, AI and app events
 * are moved to the main thread, where they pause, resume or terminate the session and fan out to
 * listener lists. Termination ends in Idle after a grace-period task, close tears down directly,
 * and both leave the instance closed.
 */
package com.qualerix.cxr.session

import com.qualerix.cxr.link.utils.GlassInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.qualerix.cxr.Caps
import com.qualerix.cxr.link.CXRLink
import com.qualerix.cxr.link.callbacks.IAudioStreamCbk
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.callbacks.ICustomCmdCbk
import com.qualerix.cxr.link.callbacks.ICustomViewCbk
import com.qualerix.cxr.link.callbacks.IGlassAppCbk
import com.qualerix.cxr.link.callbacks.IImageStreamCbk
import com.qualerix.cxr.link.utils.CxrDefs
import com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Converts link-layer device info into the session-level [GlassesInfo].
 */
private fun GlassInfo.toGlassesInfo(): GlassesInfo =
    GlassesInfo(systemVersion ?: "unknown", batteryLevel, 0L, ischarging, 640, 480, screenOn)

/**
 * CXR Session 核心实现类。
 *
 * 基于 ExternalAppClient 封装会话的连接、生命周期与能力调用。
 */
class CxrSessionImpl(
    appContext: Context,
    override val config: SessionConfig,
    private val linkClient: ExternalAppClient = CXRLink(appContext),
) : CxrSession {

    // 回调列表
    private val lifecycleCallbacks = CopyOnWriteArrayList<ISessionLifecycleCbk>()
    // Each listener kind has its own CopyOnWriteArrayList, so the loops below iterate a snapshot
    // on the main thread while add and remove may run on any thread; adding one listener twice
    // makes it notified twice.
    private val audioCallbacks = CopyOnWriteArrayList<IAudioCallback>()
    private val imageCallbacks = CopyOnWriteArrayList<IImageCallback>()
    private val customCmdCallbacks = CopyOnWriteArrayList<ICustomCmdSessionCallback>()
    private val glassesEventListeners = CopyOnWriteArrayList<IGlassesEventListener>()

    // 内部状态
    private val stateHolder: MutableStateFlow<SessionState> = MutableStateFlow(SessionState.Starting)
    // Read-only view handed out by stateFlow; every setState call updates it.
    private val stateFlowImpl: StateFlow<SessionState> = stateHolder.asStateFlow()
    // Latest device info from onGlassDeviceInfo, written on the callback's thread and read by
    // queryGlassesInfo; null until the first report.
    @Volatile
    private var glassInfo: GlassInfo? = null
    // Guards connect against re-entry; it is set at entry and cleared in the finally block.
    @Volatile
    private var connecting = false
    // Once true it stays true: most link and stream callbacks return early, connect throws, close
    // returns and the terminate timeout does nothing.
    @Volatile
    private var closed = false
    // The handshake timeout, the terminate timeout and the callbacks moved by runOnMainThread all
    // go through this main-looper handler, so removeCallbacksAndMessages(null) cancels all of them
    // at once.
    private val handler = Handler(Looper.getMainLooper())
    // Work that connect leaves for the first onCXRLConnected(true): opening the custom view or
    // starting the glasses app. It runs at most once because it is nulled right after; failure
    // paths and close also null it.
    private var pendingAction: (() -> Unit)? = null
    // Reason that the terminate timeout reports through onSessionClosed; terminateSession and
    // handleAidlDisconnected set it before they schedule that timeout.
    private var closeReason: CloseReason = CloseReason.GLASSES_EXIT
    // The posted terminate timeout, kept so that scheduleTerminateTimeout can replace it; close
    // nulls it after clearing the handler.
    private var pendingTerminateTask: Runnable? = null
    // Posted by connect with config.timeouts.connectTimeoutMs; cancelled when the link comes up or
    // when the app install flow starts.
    private var handshakeTimeoutTask: Runnable? = null

    // 眼镜端 AI 拦截模式，在 connect() 中按配置设置。
    // true = BLOCK_AI（拦截眼镜 AI），false = ALLOW_WITH_PAUSE（允许 AI 唤醒并暂停 Session）
    @Volatile
    private var blockAi = true

    // 标记 CUSTOM_APP 的安装检查 / 安装流程是否进行中；为 true 时安装链回调才会被处理。
    @Volatile
    private var installingGlassApp = false

    // 懒加载的 IGlassAppCbk，用于 appStart 以及安装链回调的转发。
    private val glassAppCbk by lazy { createGlassAppCallback() }

    // Registers the link callback at construction, before any connect, so link events reach the
    // session from the start; the view or command callback is registered only for the matching
    // session type.
    init {
        linkClient.setCXRLinkCbk(object : ICXRLinkCbk {
            @Suppress("DEPRECATION")
            override fun onCXRLConnected(isStarted: Boolean) {
                // Events that arrive after close are dropped before anything is posted.
                if (closed) return
                // 切换到主线程处理状态变更
                runOnMainThread {
                    // A false value means the AIDL service link went down; handleAidlDisconnected
                    // decides from the state whether that is a connect failure or a torn chain.
                    if (!isStarted) {
                        // AIDL 服务连接断开
                        handleAidlDisconnected()
                        return@runOnMainThread
                    }
                    // The stored open or start action runs only on link-up, on the main thread,
                    // and is then cleared so that a second link-up does not repeat it.
                    pendingAction?.invoke()
                    pendingAction = null
                    // This removes the handshake timeout posted by connect(), so a link that has
                    // come up is not failed later with LINK_TIMEOUT. Other posted tasks are kept.
                    handshakeTimeoutTask?.let { handler.removeCallbacks(it) }
                }
            }

            // Bluetooth true resumes a Paused session; false pauses a Started session or fails a
            // Starting one.
            override fun onGlassBtConnected(isStarted: Boolean) {
                if (closed) return
                runOnMainThread {
                    if (isStarted) {
                        handleBtRecovered()
                    } else {
                        handleBtDisconnected()
                    }
                }
            }

            override fun onGlassAiAssistStart() {
                if (closed) return
                runOnMainThread {
                    // With ALLOW_WITH_PAUSE a wake pauses a Starting or Started session with
                    // reason AI_ASSIST; a session that is already Paused, Terminating or Idle is
                    // left alone, so no duplicate pause is reported.
                    if (!blockAi) {
                        // ALLOW_WITH_PAUSE 模式：AI 唤醒时暂停 Session
                        val current = stateHolder.value
                        if (current != SessionState.Paused &&
                            current != SessionState.Terminating &&
                            current != SessionState.Idle) {
                            setState(SessionState.Paused)
                            for (cb in lifecycleCallbacks) {
                                cb.onSessionPaused(PausedReason.AI_ASSIST)
                            }
                        }
                    } else {
                        // BLOCK_AI 模式：通知眼镜事件监听器 AI 已唤醒
                        for (listener in glassesEventListeners) {
                            listener.onAiWake()
                        }
                    }
                }
            }

            // Resuming needs ALLOW_WITH_PAUSE, a Paused state and a live Bluetooth link; if
            // Bluetooth is down the session stays Paused until handleBtRecovered resumes it.
            override fun onGlassAiAssistStop() {
                if (closed) return
                runOnMainThread {
                    // ALLOW_WITH_PAUSE 模式下，AI 结束时恢复 Session
                    if (!blockAi && stateHolder.value == SessionState.Paused &&
                        linkClient.isGlassBtConnected()
                    ) {
                        setState(SessionState.Started)
                        for (cb in lifecycleCallbacks) {
                            cb.onSessionResumed()
                        }
                    }
                }
            }

            override fun onGlassAiInterrupt(interruptWake: Boolean) {
                if (closed) return
                runOnMainThread {
                    for (listener in glassesEventListeners) {
                        listener.onAiInterruptChanged(interruptWake)
                    }
                }
            }

            override fun onGlassLauncherResume() {
                if (closed) return
                runOnMainThread {
                    for (listener in glassesEventListeners) {
                        listener.onLauncherResumed()
                    }
                }
            }

            override fun onGlassDeviceInfo(deviceInfo: GlassInfo) {
                if (closed) return
                // The previous screen flag is read and glassInfo is replaced on the calling thread
                // before posting, so the comparison is made against the report that came before
                // this one.
                val previousScreenOn = glassInfo?.screenOn
                val newScreenOn = deviceInfo.screenOn
                glassInfo = deviceInfo
                runOnMainThread {
                    for (listener in glassesEventListeners) {
                        listener.onDeviceInfoChanged(deviceInfo.toGlassesInfo())
                    }
                    // 屏幕开关事件推导：基于上一次与当前值比较
                    if (previousScreenOn != null) {
                        // Only a change fires an event: true then false gives onScreenOff, false
                        // then true gives onScreenOn, and the first report, which has no previous
                        // value, gives neither.
                        if (previousScreenOn && !newScreenOn) {
                            for (listener in glassesEventListeners) {
                                listener.onScreenOff()
                            }
                        } else if (!previousScreenOn && newScreenOn) {
                            for (listener in glassesEventListeners) {
                                listener.onScreenOn()
                            }
                        }
                    }
                }
            }

            override fun onGlassWearingStatus(wearing: Boolean) {
                if (closed) return
                runOnMainThread {
                    for (listener in glassesEventListeners) {
                        listener.onWearingStatusChanged(wearing)
                    }
                }
            }
        })

        // 配置 ViewCbk（CustomView 模式）
        if (config.sessionType == SessionType.CUSTOM_VIEW) {
            // Each session type gets only the callback it uses: the view callback for CUSTOM_VIEW
            // and the command callback for CUSTOM_APP.
            linkClient.setCXRCustomViewCbk(createCustomViewCallback())
        }
        // 配置 CmdCbk（CustomApp 模式）
        if (config.sessionType == SessionType.CUSTOM_APP) {
            linkClient.setCXRCustomCmdCbk(createCustomCmdCallback())
        }
    }

    // 能力调用代理
    private val capabilityBroker = CapabilityBroker(
        config,
        linkClient,
        { stateHolder.value },
        "CxrSessionV1_1"
    )

    // ===== 内部回调工厂 =====

    private fun createCustomViewCallback(): ICustomViewCbk {
        // View callback for CUSTOM_VIEW sessions; open and close drive the lifecycle, while
        // update, error and icon replies are ignored.
        return object : ICustomViewCbk {
            /**
             * This is where a CUSTOM_VIEW session leaves Starting; the handshake timeout was
             * already cancelled on link-up, so nothing else fails it afterwards.
             */
            override fun onCustomViewOpened() {
                if (closed) return
                runOnMainThread {
                    // 打开成功：先回调连接成功，再进入 Started 并回调 onSessionStarted
                    for (cb in lifecycleCallbacks) {
                        cb.onConnectResult(true, null)
                    }
                    setState(SessionState.Started)
                    for (cb in lifecycleCallbacks) {
                        cb.onSessionStarted()
                    }
                }
            }

            override fun onCustomViewClosed() {
                if (closed) return
                runOnMainThread {
                    // Closing the view on the glasses terminates only a live session; in Starting,
                    // Terminating or Idle the event is ignored.
                    when (stateHolder.value) {
                        SessionState.Started,
                        SessionState.Paused -> {
                            terminateSession(TerminatingReason.GLASSES_APP_EXIT)
                        }
                        else -> {}
                    }
                }
            }

            override fun onCustomViewUpdated() {}
            override fun onCustomViewError(errorCode: Int, errorMessage: String?) {}
            override fun onCustomViewIconsSent() {}
        }
    }

    // Custom command replies go straight to the command listeners on the link's thread, without
    // being moved to the main thread; a null cmd is passed on as an empty string.
    private fun createCustomCmdCallback(): ICustomCmdCbk {
        return object : ICustomCmdCbk {
            override fun onCustomCmdResult(cmd: String?, payload: ByteArray?) {
                if (closed) return
                for (cb in customCmdCallbacks) {
                    cb.onCustomCmdResult(cmd ?: "", payload)
                }
            }
        }
    }

    // Built lazily into glassAppCbk and passed to every appStart, so open, stop and resume events
    // from the glasses app all arrive here.
    @Suppress("DEPRECATION")
    private fun createGlassAppCallback(): IGlassAppCbk {
        return object : IGlassAppCbk {
            override fun onInstallAppResult(success: Boolean) {}
            override fun onQueryAppResult(installed: Boolean) {}
            override fun onUnInstallAppResult(success: Boolean) {}

            /**
             * A successful open is where a CUSTOM_APP session leaves Starting; a failed open
             * reports SCENE_OPEN_FAILED and ends in Idle without disconnecting the link here.
             */
            override fun onOpenAppResult(success: Boolean) {
                if (closed) return
                // 打开结果：success=true → onConnectResult(true, null) + onSessionStarted；
                // success=false → onConnectResult(false, SCENE_OPEN_FAILED) + Idle + onSessionClosed
                runOnMainThread {
                    if (success) {
                        for (cb in lifecycleCallbacks) {
                            cb.onConnectResult(true, null)
                        }
                        setState(SessionState.Started)
                        for (cb in lifecycleCallbacks) {
                            cb.onSessionStarted()
                        }
                    } else {
                        for (cb in lifecycleCallbacks) {
                            cb.onConnectResult(false, SessionErrorCode.SCENE_OPEN_FAILED)
                        }
                        setState(SessionState.Idle)
                        for (cb in lifecycleCallbacks) {
                            cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                        }
                    }
                }
            }

            override fun onStopAppResult(success: Boolean) {}

            override fun onGlassAppResume(resume: Boolean) {
                // 眼镜侧 App 恢复/后台事件通知监听器；退到后台时终止运行中的 Session
                runOnMainThread {
                    if (resume) {
                        for (listener in glassesEventListeners) {
                            listener.onGlassesAppResumed()
                        }
                    } else {
                        for (listener in glassesEventListeners) {
                            listener.onGlassesAppPaused()
                        }
                    }
                }
                // The terminate decision reads the state on the calling thread, but
                // terminateSession checks it again on the main thread, so a background event that
                // arrives twice still yields one onSessionTerminating.
                if (!resume) {
                    when (stateHolder.value) {
                        SessionState.Started,
                        SessionState.Paused -> {
                            runOnMainThread {
                                terminateSession(TerminatingReason.GLASSES_APP_EXIT)
                            }
                        }
                        // 已在终止流程中，忽略进一步的回退事件
                        SessionState.Terminating -> {}
                        else -> {}
                    }
                }
            }
        }
    }

    // ===== 状态管理 =====

    private fun setState(newState: SessionState) {
        // Only writer of stateHolder; it sends no lifecycle callback itself, so each caller pairs
        // it with the matching notifications.
        stateHolder.value = newState
    }

    // Runs inline when already on the main thread and otherwise posts to handler, where close and
    // the AIDL-loss handler can still cancel a queued action.
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke()
        } else {
            handler.post { action.invoke() }
        }
    }

    /**
     * AIDL 连接丢失处理：
     * - Starting：按连接失败处理，发 onConnectResult(false) 并回到 Idle。
     * - Started / Paused：按链路断开处理，进入 Terminating 流程。
     * - Idle / Terminating：忽略。
     */
    private fun handleAidlDisconnected() {
        when (stateHolder.value) {
            SessionState.Idle -> {
                // Idle 状态不处理 AIDL 断开
            }
            SessionState.Terminating -> {
                // 已在终止流程中，不重复处理
            }
            SessionState.Starting -> {
                pendingAction = null
                // Clears every posted task, including the handshake timeout and any
                // runOnMainThread actions still queued, before CONNECT_FAILED is reported.
                handler.removeCallbacksAndMessages(null)
                // 安装流程中断开：清理标记，并把 IGlassAppCbk 替换为空实现，
                // 晚到回调不再路由到本 Session。
                if (installingGlassApp) {
                    installingGlassApp = false
                    pendingAction = null
                    linkClient.setCXRGlassAppCbk(createInstallTombstoneCallback())
                }
                for (cb in lifecycleCallbacks) {
                    cb.onConnectResult(false, SessionErrorCode.CONNECT_FAILED)
                }
                setState(SessionState.Idle)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                }
            }
            SessionState.Started,
            SessionState.Paused -> {
                pendingAction = null
                handler.removeCallbacksAndMessages(null)
                // Follows terminateSession with reason LINK_CHAIN_TORN but drops pending tasks
                // first, so after the grace period the session closes with CHAIN_TORN.
                closeReason = CloseReason.CHAIN_TORN
                setState(SessionState.Terminating)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionTerminating(TerminatingReason.LINK_CHAIN_TORN, config.terminatingGracePeriodMs)
                }
                scheduleTerminateTimeout()
            }
        }
    }

    // Called on the main thread from onGlassBtConnected(false); Paused, Terminating and Idle
    // ignore it.
    private fun handleBtDisconnected() {
        when (stateHolder.value) {
            SessionState.Paused -> { /* 已在暂停，忽略 */ }
            SessionState.Starting -> {
                pendingAction = null
                // 安装流程中 BT 断开：清标志 + 空实现回调，然后按连接失败回到 Idle 并断开链路。
                if (installingGlassApp) {
                    installingGlassApp = false
                    pendingAction = null
                    linkClient.setCXRGlassAppCbk(createInstallTombstoneCallback())
                }
                for (cb in lifecycleCallbacks) {
                    cb.onConnectResult(false, SessionErrorCode.BT_NOT_CONNECTED)
                }
                setState(SessionState.Idle)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                }
                // Unlike the AIDL-loss path this one disconnects the link; the handshake timeout
                // stays posted but then finds Idle and does nothing.
                linkClient.disconnect()
            }
            // Bluetooth loss pauses a live session rather than terminating it; handleBtRecovered
            // resumes it on reconnection.
            SessionState.Started -> {
                setState(SessionState.Paused)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionPaused(PausedReason.BT_DISCONNECTED)
                }
            }
            SessionState.Terminating -> {
                // 终止流程中忽略 BT 断开
            }
            SessionState.Idle -> {
                // Session 已进入终态，忽略后续 BT 事件
            }
        }
    }

    // Any Paused session resumes here, whether Bluetooth loss or AI assist paused it; other states
    // stay unchanged.
    private fun handleBtRecovered() {
        when (stateHolder.value) {
            SessionState.Paused -> {
                setState(SessionState.Started)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionResumed()
                }
            }
            SessionState.Terminating -> {
                // BT 重连不能让 Session 从 Terminating 恢复
            }
            else -> {}
        }
    }

    // Called on the main thread as the shared entry to Terminating for exits on the glasses side.
    private fun terminateSession(reason: TerminatingReason) {
        val current = stateHolder.value
        // A session that is already terminating or closed returns here, so repeated exit events
        // give one onSessionTerminating and one timeout.
        if (current == SessionState.Terminating || current == SessionState.Idle) return
        // For example GLASSES_APP_EXIT maps to CloseReason.GLASSES_EXIT; only LINK_CHAIN_TORN maps
        // to CHAIN_TORN.
        closeReason = when (reason) {
            TerminatingReason.LINK_CHAIN_TORN -> CloseReason.CHAIN_TORN
            else -> CloseReason.GLASSES_EXIT
        }
        setState(SessionState.Terminating)
        for (cb in lifecycleCallbacks) {
            cb.onSessionTerminating(reason, config.terminatingGracePeriodMs)
        }
        // Listeners get config.terminatingGracePeriodMs as their grace period, and the timeout
        // posted here ends the session after that same delay.
        scheduleTerminateTimeout()
    }

    // Posts the task that closes a session that is still Terminating after
    // config.terminatingGracePeriodMs.
    private fun scheduleTerminateTimeout() {
        // Session 已关闭后不再调度超时任务
        if (closed) return
        // 已处于 Terminating 且已有超时任务时不重复调度
        if (pendingTerminateTask != null && stateHolder.value == SessionState.Terminating) {
            // Callers set Terminating before calling, so this returns only when a task reference
            // is already held.
            return
        }
        pendingTerminateTask?.let { handler.removeCallbacks(it) }
        // 快照 closeReason，超时任务内不依赖之后的字段变化
        val capturedCloseReason = closeReason
        // If the state has left Terminating or closed has been set before the delay ends, the task
        // does nothing; otherwise it disconnects, goes Idle, reports the captured reason, marks
        // the session closed and tells the manager.
        pendingTerminateTask = Runnable {
            if (stateHolder.value == SessionState.Terminating && !closed) {
                linkClient.disconnect()
                setState(SessionState.Idle)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionClosed(capturedCloseReason)
                }
                closed = true
                managerRef?.onSessionClosed()
            }
        }
        handler.postDelayed(pendingTerminateTask!!, config.terminatingGracePeriodMs)
    }

    // ===== 生命周期管理 =====

    override fun connect(token: String) {
        // A closed instance throws here instead of reconnecting.
        if (closed) throw IllegalStateException("CxrSession 已关闭，不可再使用")
        // A call made while another connect is still inside this method returns silently.
        if (connecting) return
        connecting = true
        try {
        // The session starts in Starting, so only the first connect reaching this point proceeds.
        // Any later call reports OPERATION_IN_PROGRESS; only an Idle session is again reported
        // closed with onSessionClosed.
        if (stateHolder.value != SessionState.Starting) {
            // 非 Starting 状态：回调连接失败；仅 Idle 时回调 onSessionClosed
            runOnMainThread {
                for (cb in lifecycleCallbacks) {
                    cb.onConnectResult(false, SessionErrorCode.OPERATION_IN_PROGRESS)
                }
                if (stateHolder.value == SessionState.Idle) {
                    setState(SessionState.Idle)
                    for (cb in lifecycleCallbacks) {
                        cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                    }
                }
            }
            return
        }

        // 转换 SessionType
        val cxrSessionType = when (config.sessionType) {
            SessionType.CUSTOM_VIEW -> CxrDefs.CXRSessionType.CUSTOMVIEW
            SessionType.CUSTOM_APP -> CxrDefs.CXRSessionType.CUSTOMAPP
        }
        val cxrSession = CxrDefs.CXRSession(
            cxrSessionType,
            config.glassesPackageName
        )
        // Session type and glasses package, the audio and image callbacks and the AI intercept
        // mode are all set before linkClient.connect, so they are in place when the link comes up.
        linkClient.configCXRSession(cxrSession)

        // 配置音频回调：按 offset/size 截取数据后分发给音频回调
        linkClient.setCXRAudioCbk(object : IAudioStreamCbk {
            override fun onAudioReceived(audioData: ByteArray, offset: Int, size: Int) {
                if (closed) return
                // Copies only when the delivered window is part of the buffer: offset 4 and size
                // 320 in a 1024-byte buffer copy bytes 4 to 323, while offset 0 and size 1024 pass
                // the buffer on uncopied.
                val slice = if (offset != 0 || size != audioData.size) {
                    audioData.copyOfRange(offset, offset + size)
                } else audioData
                for (cb in audioCallbacks) {
                    cb.onAudioReceived(slice)
                }
            }
            override fun onAudioStreamStateChanged(isStreaming: Boolean) {
                for (cb in audioCallbacks) {
                    cb.onAudioStreamStateChanged(isStreaming)
                }
            }
            override fun onAudioError(errorCode: Int, errorMessage: String?) {
                if (closed) return
                for (cb in audioCallbacks) {
                    cb.onAudioError(errorCode, errorMessage)
                }
            }
        })

        // 配置图像回调：单次 onImageReceived 即为一次拍照结果
        linkClient.setCXRImageCbk(object : IImageStreamCbk {
            // Null images are dropped; audio and image data reach listeners on the link's thread,
            // not on the main thread.
            override fun onImageReceived(bytes: ByteArray?) {
                if (closed || bytes == null) return
                for (cb in imageCallbacks) {
                    cb.onImageReceived(bytes)
                }
            }
            // Camera errors are tagged GLASSES_CAMERA_ERROR, and the link's own code and message
            // are passed alongside.
            override fun onImageError(errorCode: Int, errorMessage: String?) {
                if (closed) return
                for (cb in imageCallbacks) {
                    cb.onImageError(SessionErrorCode.GLASSES_CAMERA_ERROR, errorCode, errorMessage)
                }
            }
        })

        // 配置 AI 拦截模式
        when (config.aiInterceptMode) {
            // blockAi is kept for the AI callbacks and for appStart, and the same choice is sent
            // to the link through setInterruptAiWake.
            AiInterceptMode.BLOCK_AI -> {
                blockAi = true
                linkClient.setInterruptAiWake(true)
            }
            AiInterceptMode.ALLOW_WITH_PAUSE -> {
                blockAi = false
                linkClient.setInterruptAiWake(false)
            }
        }

        // 执行连接
        val connected = linkClient.connect(token)
        // A refused connect fails at once with CONNECT_FAILED; no handshake timeout or
        // pendingAction is set up.
        if (!connected) {
            runOnMainThread {
                for (cb in lifecycleCallbacks) {
                    cb.onConnectResult(false, SessionErrorCode.CONNECT_FAILED)
                }
                setState(SessionState.Idle)
                for (cb in lifecycleCallbacks) {
                    cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                }
            }
            return
        }

        // 握手超时监控
        handshakeTimeoutTask = Runnable {
            // Still being Starting when the timer fires means no link-up arrived in time, so it
            // reports LINK_TIMEOUT, goes Idle and disconnects.
            if (stateHolder.value == SessionState.Starting && !closed) {
                pendingAction = null
                runOnMainThread {
                    for (cb in lifecycleCallbacks) {
                        cb.onConnectResult(false, SessionErrorCode.LINK_TIMEOUT)
                    }
                    setState(SessionState.Idle)
                    for (cb in lifecycleCallbacks) {
                        cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                    }
                }
                linkClient.disconnect()
            }
        }
        // Cancelled by the first onCXRLConnected(true), by the install flow, or by
        // removeCallbacksAndMessages in the AIDL-loss handler and close.
        handler.postDelayed(handshakeTimeoutTask!!, config.timeouts.connectTimeoutMs)

        // 设置连接后的待执行操作
        pendingAction = when (config.sessionType) {
            // pendingAction is assigned after the timeout is posted; it runs only when
            // onCXRLConnected(true) arrives later.
            SessionType.CUSTOM_VIEW -> {
                val viewData = config.viewData ?: ""
                val iconData = config.viewIconData
                // Icons, when given, are sent before the view opens; a null viewData opens the
                // view with an empty string.
                val openView: () -> Unit = {
                    if (!iconData.isNullOrBlank()) {
                        linkClient.customViewSetIcons(iconData)
                    }
                    linkClient.customViewOpen(viewData)
                }
                openView
            }
            SessionType.CUSTOM_APP -> {
                val scene = config.glassesActivityName ?: ""
                // A blank or missing activity name fails with INVALID_ARGUMENT after the link has
                // already been started, so it disconnects and leaves pendingAction unset.
                if (scene.isBlank()) {
                    runOnMainThread {
                        for (cb in lifecycleCallbacks) {
                            cb.onConnectResult(false, SessionErrorCode.INVALID_ARGUMENT)
                        }
                        setState(SessionState.Idle)
                        for (cb in lifecycleCallbacks) {
                            cb.onSessionClosed(CloseReason.CONNECT_FAILED)
                        }
                    }
                    linkClient.disconnect()
                    return
                }
                val apkPath = config.glassesApkPath
                // With an APK path the app is queried, installed if absent and then started;
                // without one it is started directly.
                val startApp: () -> Unit = {
                    if (!apkPath.isNullOrBlank()) {
                        // 配置了 APK 路径：先查询是否已安装，未安装时上传安装，再启动眼镜端应用。
                        // 通过 installingGlassApp 标记安装流程，供断开与关闭时识别。
                        installingGlassApp = true
                        // 取消握手超时任务
                        handshakeTimeoutTask?.let { handler.removeCallbacks(it) }
                        // One callback object serves the query and, passed as this, the install;
                        // their replies are handled only while the session is open and
                        // installingGlassApp is true, so close, the disconnect handlers and
                        // failConnect silence them by clearing the flag.
                        linkClient.appIsInstalled(object : IGlassAppCbk {
                            override fun onQueryAppResult(installed: Boolean) {
                                if (closed || !installingGlassApp) return
                                runOnMainThread {
                                    // When the app is installed, the flag is cleared and the scene
                                    // is started with the same glassAppCbk used elsewhere.
                                    if (installed) {
                                        installingGlassApp = false
                                        linkClient.appStart(scene, blockAi, glassAppCbk)
                                    } else if (apkPath.isBlank()) {
                                        failConnect(SessionErrorCode.GLASSES_APP_NOT_FOUND)
                                    } else {
                                        linkClient.appUploadAndInstall(apkPath, this)
                                    }
                                }
                            }

                            // A successful install starts the app; a failed one ends connect with
                            // GLASSES_APP_INSTALL_FAILED.
                            override fun onInstallAppResult(success: Boolean) {
                                if (closed || !installingGlassApp) return
                                runOnMainThread {
                                    installingGlassApp = false
                                    if (success) {
                                        linkClient.appStart(scene, blockAi, glassAppCbk)
                                    } else {
                                        failConnect(SessionErrorCode.GLASSES_APP_INSTALL_FAILED)
                                    }
                                }
                            }

                            // Open, stop and resume replies to this object are forwarded to
                            // glassAppCbk, so they take the same path as after a direct appStart.
                            override fun onOpenAppResult(success: Boolean) {
                                glassAppCbk.onOpenAppResult(success)
                            }

                            override fun onStopAppResult(success: Boolean) {
                                glassAppCbk.onStopAppResult(success)
                            }

                            override fun onGlassAppResume(resume: Boolean) {
                                glassAppCbk.onGlassAppResume(resume)
                            }

                            override fun onUnInstallAppResult(success: Boolean) {}
                        })
                    } else {
                        linkClient.appStart(scene, blockAi, glassAppCbk)
                    }
                }
                startApp
            }
        }
        } finally {
            // Cleared on every exit from connect, including the early returns and any exception.
            connecting = false
        }
    }

    /** 连接失败统一处理：清理安装标记与待执行操作，回调失败并回到 Idle，然后断开链路。 */
    private fun failConnect(code: SessionErrorCode) {
        if (closed) {
            return
        }
        // Used by the install flow: it clears the flag and pendingAction before reporting, and
        // disconnects the link after posting the callbacks.
        installingGlassApp = false
        pendingAction = null
        runOnMainThread {
            for (cb in lifecycleCallbacks) {
                cb.onConnectResult(false, code)
            }
            setState(SessionState.Idle)
            for (cb in lifecycleCallbacks) {
                cb.onSessionClosed(CloseReason.CONNECT_FAILED)
            }
        }
        linkClient.disconnect()
    }

    @Throws(RemoteException::class)
    override fun close() {
        // Closing a second time does nothing.
        if (closed) return

        // 安装流程进行中时把 IGlassAppCbk 替换为空实现，晚到回调不再路由到本 Session
        if (installingGlassApp) {
            // The flag is cleared first so that any query or install reply still in flight returns
            // early.
            installingGlassApp = false
            linkClient.setCXRGlassAppCbk(createInstallTombstoneCallback())
        }
        pendingAction = null
        // Cancels the handshake timeout, the terminate timeout and any queued main-thread actions
        // before the state is read.
        handler.removeCallbacksAndMessages(null)
        pendingTerminateTask = null
        // The state is captured after cancellation; it decides both whether the link is torn down
        // and which reason is reported.
        val preCloseState = stateHolder.value

        // Idle 状态下不再断开链路，也不再回调 onSessionClosed，只标记关闭并通知 Manager
        if (preCloseState == SessionState.Idle) {
            // Every path into Idle has already reported onSessionClosed, so here only the closed
            // flag and the manager are updated.
            closed = true
            managerRef?.onSessionClosed()
            return
        }

        // The view or app on the glasses side is closed to match the session type before the link
        // drops.
        when (config.sessionType) {
            SessionType.CUSTOM_VIEW -> linkClient.customViewClose()
            // appStop 的回包由空实现的回调吞掉
            SessionType.CUSTOM_APP -> linkClient.appStop(object : IGlassAppCbk {
                override fun onGlassAppResume(resume: Boolean) {}
                override fun onInstallAppResult(success: Boolean) {}
                override fun onOpenAppResult(success: Boolean) {}
                override fun onQueryAppResult(installed: Boolean) {}
                override fun onStopAppResult(success: Boolean) {}
                override fun onUnInstallAppResult(success: Boolean) {}
            })
        }
        linkClient.disconnect()
        // Closing during Terminating reports GLASSES_EXIT; Starting, Started or Paused report
        // USER_CLOSED.
        val finalReason = when (preCloseState) {
            SessionState.Terminating -> CloseReason.GLASSES_EXIT
            else -> CloseReason.USER_CLOSED
        }

        // The posted block does not check closed, so listeners still get onSessionClosed even
        // though closed is set below before the block may run.
        runOnMainThread {
            setState(SessionState.Idle)
            for (cb in lifecycleCallbacks) {
                cb.onSessionClosed(finalReason)
            }
        }
        closed = true
        // 通知 Manager 从活跃列表移除本 Session
        managerRef?.onSessionClosed()
    }

    // No-op IGlassAppCbk installed with setCXRGlassAppCbk when an install is cut short, so later
    // replies reach nothing.
    private fun createInstallTombstoneCallback(): IGlassAppCbk {
        return object : IGlassAppCbk {
            override fun onGlassAppResume(resume: Boolean) {}
            override fun onInstallAppResult(success: Boolean) {}
            override fun onOpenAppResult(success: Boolean) {}
            override fun onQueryAppResult(installed: Boolean) {}
            override fun onStopAppResult(success: Boolean) {}
            override fun onUnInstallAppResult(success: Boolean) {}
        }
    }

    // Current value, read without waiting; stateFlow gives the same value to observers as a flow.
    override val state: SessionState get() = stateHolder.value

    override val stateFlow: StateFlow<SessionState> get() = stateFlowImpl

    // ===== 眼镜设备状态查询 =====

    override fun queryGlassesInfo(): SessionResult<GlassesInfo> = capabilityBroker.queryGlassesInfo(glassInfo?.toGlassesInfo())

    // Levels are clamped to 0–100 and scaled to the glasses' 0–15 range by CapabilityBroker.
    override fun setGlassBrightness(level: Int): SessionResult<Unit> = capabilityBroker.setGlassBrightness(level)

    override fun setGlassVolume(level: Int): SessionResult<Unit> = capabilityBroker.setGlassVolume(level)

    // Most glasses events reach listeners registered here on the main thread, through
    // runOnMainThread.
    override fun addGlassesEventListener(listener: IGlassesEventListener) {
        glassesEventListeners.add(listener)
    }

    override fun removeGlassesEventListener(listener: IGlassesEventListener) {
        glassesEventListeners.remove(listener)
    }

    // ===== CustomView 操作 =====

    override fun customViewUpdate(updateJson: String): SessionResult<Unit> = capabilityBroker.customViewUpdate(updateJson)

    // ===== CustomApp 操作 =====

    override fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): SessionResult<Unit> = capabilityBroker.sendCustomCmd(cmd, payload, stream)

    // ===== 音频控制 =====

    override fun startAudioStream(): SessionResult<Unit> = capabilityBroker.startAudioStream()

    // Needs no Started state, since CapabilityBroker calls the link without a state check.
    override fun stopAudioStream(): SessionResult<Unit> = capabilityBroker.stopAudioStream()

    // ===== 图像控制 =====

    override fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit> = capabilityBroker.takePhoto(width, height, quality)

    // ===== 回调管理 =====

    override fun addAudioCallback(callback: IAudioCallback) { audioCallbacks.add(callback) }

    override fun removeAudioCallback(callback: IAudioCallback) { audioCallbacks.remove(callback) }

    override fun addImageCallback(callback: IImageCallback) { imageCallbacks.add(callback) }

    override fun removeImageCallback(callback: IImageCallback) { imageCallbacks.remove(callback) }

    // A callback added after an event was posted still receives it, because each loop reads the
    // list only when it runs.
    override fun addLifecycleCallback(callback: ISessionLifecycleCbk) { lifecycleCallbacks.add(callback) }

    override fun removeLifecycleCallback(callback: ISessionLifecycleCbk) { lifecycleCallbacks.remove(callback) }

    override fun addCustomCmdCallback(callback: ICustomCmdSessionCallback) { customCmdCallbacks.add(callback) }

    override fun removeCustomCmdCallback(callback: ICustomCmdSessionCallback) { customCmdCallbacks.remove(callback) }

    // ===== 内部引用（供 Manager 使用） =====

    /** Manager 设置的引用，用于 close 时通知 Manager 移除本 Session。 */
    internal var managerRef: CxrSessionManagerImpl? = null

    /** 查询眼镜蓝牙是否已连接。 */
    fun isGlassesBtConnected(): Boolean = linkClient.isGlassBtConnected()

    companion object
}
