/*
 * Binds to an external media-stream service over Android IPC and relays its events to listener
 * objects supplied by the app, while keeping a session state of its own. connect() starts the
 * bind, and onServiceConnected then registers the Stub objects below with the service. Each remote
 * event arrives on one of those Stubs, is forwarded to the matching listener field, and may change
 * sessionState and fire sessionCbk. Outgoing calls read the nullable service field, so an unbound
 * client gets a failure value instead of an exception. setCXRLinkCbk must run before events
 * arrive, and configCXRSession must succeed before the session-gated calls do anything.
 */
package com.qualerix.sprite.aiapp.externalapp.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log
import com.google.gson.Gson
import com.qualerix.cxr.Caps
import com.qualerix.cxr.link.callbacks.IAudioStreamCbk
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.callbacks.ICXRSessionCbk
import com.qualerix.cxr.link.callbacks.ICustomCmdCbk
import com.qualerix.cxr.link.callbacks.ICustomViewCbk
import com.qualerix.cxr.link.callbacks.IGlassAppCbk
import com.qualerix.cxr.link.callbacks.IImageStreamCbk
import com.qualerix.cxr.link.utils.CxrDefs
import com.qualerix.cxr.link.utils.GlassInfo
import com.qualerix.sprite.aiapp.externalapp.IAiEventCallback
import com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback
import com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback
import com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback
import com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback
import com.qualerix.sprite.aiapp.externalapp.IMediaStreamService
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import java.io.File

/**
 * 第三方应用客户端
 * 用于第三方应用连接AI APP并使用各种API
 * 
 * 使用方法：
 * 1. 创建实例：ExternalAppClient(context)
 * 2. 调用 connect() 连接服务
 * 3. 通过回调接收各种事件和数据
 * 4. 调用各种API方法进行操作
 * 5. 使用完毕后调用 disconnect() 断开连接
 */
open class ExternalAppClient(private val context: Context) {
    
    /**
     * Holds the reserved command names that sendCustomCmd rejects with -1, the scene markers, and
     * a one-time native library load shared by every instance.
     */
    companion object {
        // 保留的系统指令，不允许作为自定义消息发送
        private val cmdWhitelist = listOf(
            "Dev", "Med", "Ota", "Ai", "Ntf", "Nav", "Sys", "ARTC", "Trans", "Pay", "Settings", "Custom_View", "Schedule", "Memo"
        )
        /**
         * onCurrentScenesNotify matches these as substrings of the scene string, so a keyword that
         * appears anywhere inside it counts as a hit.
         */
        private val sceneKeywords = listOf(
            "audioRecordRunning", "brightnessRunning", "navigationRunning", 
            "notesRunning", "phoneCallRunning", "translateRunning", 
            "videoRecordRunning", "wordTipsRunning", "paymentRunning", 
            "cityGuideRunning", "otaRunning", "liveBroadcastRunning", 
            "accessibilityRunning", "cameraPageRunning"
        )
        
        /**
         * Runs once, when the companion is first initialized, before any instance exists.
         */
        init {
            try {
                // An UnsatisfiedLinkError is swallowed, so the class still loads and instances can
                // be created even if the library is missing.
                System.loadLibrary("cxr-sock-proto-jni")
            } catch (e: UnsatisfiedLinkError) {
                // 忽略库加载失败
            }
        }
    }
    
    /**
     * Non-null only between onServiceConnected and a disconnect. Every caller reads it through ?.
     * or after a null check, so an unbound client returns each method's failure value.
     */
    private var service: IMediaStreamService? = null
    /**
     * Guards disconnect so that unbindService, which throws IllegalArgumentException for a
     * connection that is not bound, is only called after onServiceConnected.
     */
    private var connected = false

    /**
     * Read in onServiceConnected and in most device and AI events, so setCXRLinkCbk must be called
     * before connect. Reading a lateinit before it is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cxrlCbk: ICXRLinkCbk
    /**
     * The nullable listener fields are forwarded to with ?., so any event that arrives while its
     * listener is unset is dropped.
     */
    private var sessionCbk: ICXRSessionCbk? = null
    private var audioCbk: IAudioStreamCbk? = null
    private var imageCbk: IImageStreamCbk? = null
    private var customCmdCbk: ICustomCmdCbk? = null
    private var customViewCbk: ICustomViewCbk? = null
    private var glassAppCbk: IGlassAppCbk? = null
    /**
     * Makes configCXRSession succeed once per connection. It is cleared only by disconnect and
     * onServiceDisconnected.
     */
    private var sessionConfigured = false
    
    /**
     * Gates the feature calls through checkSessionType. It stays NONE until configCXRSession
     * accepts a session.
     */
    private var sessionType = CxrDefs.CXRSessionType.NONE
    /**
     * Target package for the open, stop, uninstall and query calls, and the package compared in
     * onGlassAppResumeChange.
     */
    private var appPackage: String = ""
    /**
     * Local mirror of the session, changed only by the callbacks and lifecycle methods in this
     * class and returned by getCXRSessionState.
     */
    private var sessionState = CxrDefs.CXRSessionState.SessionUnavailable

    /**
     * The last device snapshot, kept only to detect a screen that was on and is now off.
     */
    private var glassInfo: GlassInfo? = GlassInfo()

    // 眼镜状态回调
    private val glassStatusCallback = object : IDeviceStatusCallback.Stub() {
        // Dropped entirely without DEVICE_MANAGE permission. The JSON is parsed with Gson, the
        // result is forwarded as-is, and it is then compared with the previous snapshot.
        override fun onDeviceInfoNotifiy(deviceInfo: String?) {
            if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) return
            deviceInfo?.let {
                val gInfo = Gson().fromJson(it, GlassInfo::class.java)
                cxrlCbk.onGlassDeviceInfo(gInfo!!)
                // Reads the old snapshot before the next line replaces it. Example: previous
                // screenOn true and new false gives one SessionPause with SESSION_SCREEN_OFF. A
                // second report with screenOn false finds the stored value already false and does
                // nothing.
                if(glassInfo != null && glassInfo!!.screenOn && !gInfo.screenOn){
                    sessionState = CxrDefs.CXRSessionState.SessionPause
                    sessionCbk?.onSessionPause(CxrDefs.CXRSessionReason.SESSION_SCREEN_OFF)
                }
                //更新最新眼镜设备信息
                glassInfo = gInfo
            }
        }
        
        // Wearing updates use the same DEVICE_MANAGE gate as device info.
        override fun onWearingStatusNotify(wearing: Boolean) {
            if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) return
            cxrlCbk.onGlassWearingStatus(wearing)
        }
        
        // Bluetooth link changes are forwarded with no permission check and leave sessionState
        // unchanged.
        override fun onDeviceConnectChanged(connected: Boolean) {
            cxrlCbk.onGlassBtConnected(connected)
        }
        
        // The listener is told the link is down first. disconnect then unbinds and resets the
        // session fields, without firing sessionCbk.
        override fun onDisconnectByServer() {
            cxrlCbk.onCXRLConnected(false)
            disconnect()
        }
        
        // Null or empty input is ignored. Example: "idle,navigationRunning" matches one keyword,
        // sets SessionUnavailable and fires SESSION_SCENE_TAKEOVER once, because of the break. A
        // string with no keyword leaves the state as it is.
        override fun onCurrentScenesNotify(currentScenes: String?) {
            if (currentScenes.isNullOrEmpty()) return
            for (keyword in sceneKeywords) {
                if (currentScenes.contains(keyword)) {
                    sessionState = CxrDefs.CXRSessionState.SessionUnavailable
                    sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_SCENE_TAKEOVER)
                    break
                }
            }
        }
    }
    
    // 音频流回调
    private val audioCallback = object : IAudioStreamCallback.Stub() {
        override fun onAudioStreamStateChanged(isStreaming: Boolean) {
            audioCbk?.onAudioStreamStateChanged(isStreaming)
        }
        
        // The offset and length are passed through unchanged, so they index into audioData as the
        // service sent it.
        override fun onAudioReceived(audioData: ByteArray?, offSet: Int, length: Int) {
            audioCbk?.onAudioReceived(audioData, offSet, length)
        }
        
        override fun onAudioError(errorCode: Int, errorMessage: String?) {
            audioCbk?.onAudioError(errorCode, errorMessage)
        }
    }
    
    // 图像流回调
    private val imageCallback = object : IImageStreamCallback.Stub() {
        // Image frames and errors are forwarded only while imageCbk is set.
        override fun onImageReceived(imageData: ByteArray?) {
            imageCbk?.onImageReceived(imageData)
        }
        
        override fun onImageError(errorCode: Int, errorMessage: String?) {
            imageCbk?.onImageError(errorCode, errorMessage)
        }
    }

    // 自定义视图回调
    private val cusViewCallback = object : ICustomViewCallback.Stub() {
        // Moves to SessionStart with SESSION_GLASS_READY even when customViewCbk is unset, because
        // only the first call uses ?.
        override fun onCustomViewOpened() {
            customViewCbk?.onCustomViewOpened()
            sessionState = CxrDefs.CXRSessionState.SessionStart
            sessionCbk?.onSessionStart(CxrDefs.CXRSessionReason.SESSION_GLASS_READY)
        }
        
        override fun onCustomViewUpdated() {
            customViewCbk?.onCustomViewUpdated()
        }
        
        override fun onCustomViewError(errorCode: Int, errorMessage: String?) {
            customViewCbk?.onCustomViewError(errorCode, errorMessage)
        }

        override fun onCustomViewIconsSent() {
            customViewCbk?.onCustomViewIconsSent()
        }

        // Unlike the open path, this returns before touching sessionState when no custom-view
        // listener is set. In that case sessionCbk hears nothing about the close.
        override fun onCustomViewClosed() {
            if(customViewCbk == null) return
            customViewCbk!!.onCustomViewClosed()
            sessionState = CxrDefs.CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_GLASS_IDLE)
        }
    }
    
    // 自定义消息回调
    private val cusCmdCallback = object : ICustomCmdCallback.Stub() {
        // Results are forwarded raw. The bytes are not decoded here.
        override fun onCustomCmdResult(cmd: String?, result: ByteArray?) {
            customCmdCbk?.onCustomCmdResult(cmd, result)
        }
    }

    // 应用回调
    private val glassAppCallback = object : IGlassAppCallback.Stub() {
        override fun onInstallAppResult(success: Boolean) {
            glassAppCbk?.onInstallAppResult(success)
        }
    
        override fun onUnInstallAppResult(success: Boolean) {
            glassAppCbk?.onUnInstallAppResult(success)
        }

        // Only a successful open starts the session. A failed open leaves sessionState as it was.
        override fun onOpenAppResult(success: Boolean) {
            glassAppCbk?.onOpenAppResult(success)
            if(success) {
                sessionState = CxrDefs.CXRSessionState.SessionStart
                sessionCbk?.onSessionStart(CxrDefs.CXRSessionReason.SESSION_GLASS_READY)
            }
        }

        // The package name from the service is dropped, so the listener receives only the
        // installed flag.
        override fun onQueryAppResult(packageName: String?, installed: Boolean) {
            glassAppCbk?.onQueryAppResult(installed)        
        }

        // A successful stop marks the session unavailable with SESSION_GLASS_IDLE. A failed stop
        // changes nothing.
        override fun onStopAppResult(success: Boolean) {
            glassAppCbk?.onStopAppResult(success)
            if(success){
                sessionState = CxrDefs.CXRSessionState.SessionUnavailable
                sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_GLASS_IDLE)
            }
        } 
    }

    // AI Event回调
    private val aiEventCallback = object : IAiEventCallback.Stub() {
        // Pressing the AI key both notifies the link listener and pauses the session with
        // SESSION_AI_START.
        override fun onAiKeyDown() {
            cxrlCbk.onGlassAiAssistStart()
            sessionState = CxrDefs.CXRSessionState.SessionPause
            sessionCbk?.onSessionPause(CxrDefs.CXRSessionReason.SESSION_AI_START)
        }
        
        override fun onAiKeyUp() {
        }
        
        // Notifies the link listener only. sessionState stays paused until another event sets it.
        override fun onAiExit() {
            cxrlCbk.onGlassAiAssistStop()
        }
        
        override fun onInterruptAiWake(interruptWake: Boolean) {
            cxrlCbk.onGlassAiInterrupt(interruptWake)
        }
        
        override fun onGlassAppResumeChange(packageName: String?, activityName: String?) {
            // This is an exact match. Only the package equal to appPackage counts as a resume.
            if(packageName!! == appPackage){
                glassAppCbk?.onGlassAppResume(true)
            }else{
                glassAppCbk?.onGlassAppResume(false)
                // Checked only on the non-matching branch, so the launcher gets its own callback
                // after onGlassAppResume(false).
                if(packageName == "com.qualerix.os.sprite.launcher"){
                    cxrlCbk.onGlassLauncherResume()
                }
            }
        }
    }

    // 服务连接回调
    private val serviceConnection = object : ServiceConnection {
        // The order here matters. service must be assigned before the register helpers run,
        // because each one reads it. All callbacks are registered before the listener and
        // sessionCbk are told the link is ready.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Wraps the binder in the AIDL proxy. Every later remote call goes through this
            // object.
            service = IMediaStreamService.Stub.asInterface(binder)
            connected = true

            // 发送SDK版本号
            sendSdkVersion(112)
            
            // 注册眼镜状态回调
            registerDeviceStatusCallback(glassStatusCallback)
            
            // 注册音频回调
            registerAudioCallback(audioCallback)
            
            // 注册图像回调
            registerImageCallback(imageCallback)

            // 注册自定义视图回调
            registerCustomViewCallback(cusViewCallback)

            // 注册自定义消息回调
            registerCustomCmdCallback(cusCmdCallback)

            // 注册AI事件回调
            registerAiEventCallback(aiEventCallback)
            
            // connected is already true at this point, so the listener always receives true here.
            // The session then moves to SessionAvailable with SESSION_LINK_CONNECT.
            cxrlCbk.onCXRLConnected(connected);
            sessionState = CxrDefs.CXRSessionState.SessionAvailable
            sessionCbk?.onSessionAvailable(CxrDefs.CXRSessionReason.SESSION_LINK_CONNECT)



        }
        
        // Android calls this when the bound service's process goes away. It clears the
        // configuration, so configCXRSession has to be called again after reconnecting.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            connected = false

            cxrlCbk.onCXRLConnected(connected);
            sessionConfigured = false
            sessionType = CxrDefs.CXRSessionType.NONE
            // 注销所有回调
            unregisterAudioCallback(audioCallback)
            unregisterImageCallback(imageCallback)
            unregisterCustomViewCallback(cusViewCallback)
            unregisterCustomCmdCallback(cusCmdCallback)
            unregisterDeviceStatusCallback(glassStatusCallback)
            unregisterAiEventCallback(aiEventCallback)
            // The session is marked unavailable with SESSION_LINK_DISCONNECT after the flags have
            // been cleared.
            sessionState = CxrDefs.CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_LINK_DISCONNECT)
        }
        
        // Left empty, so a dead binding changes none of this client's fields.
        override fun onBindingDied(name: ComponentName?) {
        }
    }
    
    /**
     * 1、配置会话：设置会话类型和自定义应用包名，并设置会话状态回调
     */
    fun configCXRSession(session: CxrDefs.CXRSession, cbk: ICXRSessionCbk): Boolean{
        session.toString()
        // The listener is stored before the configuration attempt, so it is kept even when the
        // call below returns false.
        sessionCbk = cbk
        return configCXRSession(session)
    }
    
    /**
     * Returns false if a session is already configured, or if the requested type is NONE. On
     * success it stores the type and the package and sets the one-shot flag.
     */
    fun configCXRSession(session: CxrDefs.CXRSession): Boolean{
        session.toString()
        if(sessionConfigured) return false
        val type = session.sessionType
        if(type != CxrDefs.CXRSessionType.NONE){
            sessionType = type
            sessionConfigured = true
            appPackage = session.customAppPackageName.toString()
            sessionType.toString()
            return true
        }else{
            return false
        }
    }
    
    /**
     * 2、连接到AI APP Service
     * @return 是否成功绑定服务
     */
    fun connect(token:String): Boolean {
        // An empty token returns false without attempting to bind.
        if(token.length == 0) return false
        // AuthorizationHelper decides which of the two service packages the intent is addressed
        // to.
        val packageName = if (AuthorizationHelper.isConnectHiQualerix()) {
            "com.qualerix.sprite.global.aiapp"
        } else {
            "com.qualerix.sprite.aiapp"
        }
        
        return try {
            val intent = Intent("com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE").apply {
                setPackage(packageName)
                putExtra("auth_token",token)
                putExtra("auth_package",context.packageName)
            }
            // The result is bindService's answer: true means the bind was accepted, not that the
            // link is up. connected becomes true only later, in onServiceConnected. Any exception
            // from building or binding the intent maps to false.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 断开服务连接
     */
    fun disconnect() {
        // Android does not call onServiceDisconnected after a client unbindService, so this block
        // is the only reset on this path. It resets the connection and session fields.
        try {
            // Does nothing unless a bind completed, so calling it twice is harmless.
            if (connected) {
                context.unbindService(serviceConnection)
                service = null
                connected = false
                sessionState = CxrDefs.CXRSessionState.SessionUnavailable
                sessionConfigured = false
                sessionType = CxrDefs.CXRSessionType.NONE
            }
        } catch (e: Exception) {
        }
    }

     /*
     * 获取当前会话状态
     * @return 当前会话状态
     */
    fun getCXRSessionState(): CxrDefs.CXRSessionState {
        sessionState.toString()
        return sessionState
    }

    /**
     * 获取服务版本
     * @return 服务版本
     */
    fun getServiceVersion() = try {
        // Returns null both when unbound and when the remote call fails, so callers cannot tell
        // these two cases apart.
        service?.serviceVersion
    } catch (e: RemoteException) {
        null
    }

    /**
     * 获取服务版本号
     * @return 服务版本号
     */
    fun getServiceVersionCode() = try {
        service?.serviceVersionCode
    } catch (e: RemoteException) {
        null
    }


    /**
     * 绑定第三方AI APP内置的应用安装方法
     */

    fun appUploadAndInstall(path: String, cbk: IGlassAppCbk) {
        // Needs a CUSTOMAPP session. Otherwise it returns without ever calling cbk.
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return
        setCXRGlassAppCbk(cbk)
        val callback = glassAppCallback
        if (service != null) {
            val file = File(path)
            val filename = file.name
            // The file is opened read-only, and its descriptor is sent to the service together
            // with the file's base name.
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val result = runCatching {
                // use closes the descriptor once the remote call returns or throws.
                pfd.use { service!!.uploadAndInstallApk(filename, it, callback) }
            }
            if (result.isSuccess) {
                return
            }
        }
        // Reached when unbound or when the remote call failed. The failure goes through
        // glassAppCallback, so cbk receives it the same way as a remote result.
        callback.onInstallAppResult(false)
    }

    /**
     * 绑定第三方AI APP，可是设定appPage
     */
    fun appStart(activityName: String,cbk: IGlassAppCbk){
        appStart(activityName,false,cbk)
    }

    /**
     * Success is reported later, by onOpenAppResult from the service. Only local failures are
     * reported here, synchronously.
     */
    fun appStart(activityName: String,interruptAiWake: Boolean, cbk: IGlassAppCbk) {
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return
        setCXRGlassAppCbk(cbk)
        val packageName = appPackage
        val callback = glassAppCallback
        if (service != null) {
            val result = runCatching {
                service?.openApp(packageName,activityName,callback)
                Log.i("CXRLink", "cxrl--openapp sent: $packageName/$activityName")
            }
            if (result.isFailure) {
                callback.onOpenAppResult(false)
            }
        } else {
            callback.onOpenAppResult(false)
        }
        // Runs on every path past the session check, including after a failed open, and uses the
        // same unbound-safe call.
        setInterruptAiWake(interruptAiWake)
    }

    /**
     * 查询眼镜端应用是否安装，结果通过回调返回
     */
    fun appIsInstalled(cbk: IGlassAppCbk) {
        // No session-type check here. With an unconfigured session, appPackage is still its
        // initial value and is sent as-is.
        setCXRGlassAppCbk(cbk)
        val packageName = appPackage
        val callback = glassAppCallback
        if (service != null) {
            val result = runCatching {
                service?.queryGlassAppInstalled(packageName,callback)
            }
            if (result.isSuccess) {
                return
            }
        }
        // Unbound or failed calls report installed as false, which the listener cannot tell apart
        // from a real "not installed".
        callback.onQueryAppResult(packageName,false)
    }

    /**
     * 停止眼镜端的自定义应用
     */
    @Throws(RemoteException::class)
    fun appStop(cbk: IGlassAppCbk) {
        // No session-type check. Like appStart, only local failures are reported synchronously.
        setCXRGlassAppCbk(cbk)
        val packageName = appPackage
        val callback = glassAppCallback
        if (service != null) {
            val result = runCatching {
                service?.stopApp(packageName,callback)
            }
            if (result.isFailure) {
                callback.onStopAppResult(false)
            }
        } else {
            callback.onStopAppResult(false)
        }
        // Interruption of AI wake is switched off after every stop attempt, whether or not the
        // stop succeeded.
        setInterruptAiWake(false)
    }

    /**
     * 卸载眼镜端的自定义应用
     */
    @Throws(RemoteException::class)
    fun appUninstall(cbk: IGlassAppCbk) {
        // Same CUSTOMAPP gate and failure routing as appUploadAndInstall.
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return
        setCXRGlassAppCbk(cbk)
        val packageName = appPackage
        val callback = glassAppCallback
        if (service != null) {
            val result = runCatching {
                service?.uninstallApp(packageName,callback)
            }
            if (result.isSuccess) {
                return
            }
        }
        callback.onUnInstallAppResult(false)
    }

    /**
     * 设置是否允许拦截AI唤醒当前APP
     * @param isInterrupt 是否允许 true允许 false不允许
     * @return 是否设置成功
     */
    fun setInterruptAiWake(isInterrupt: Boolean): Boolean{
        // The inner return leaves the whole function with the remote result, or false on any
        // throwable. The outer ?: false covers the unbound case.
        return service?.let { binder ->
            return runCatching { binder.interruptAiWake(isInterrupt) }.getOrDefault(false)
        } ?: false
    }
    
    /**
     * 3、请求退出AI助手
     * @param playSound 是否播放提示音
     * @return 是否发送成功
     */
    fun sendExitAI(playSound: Boolean): Boolean{
        // Same shape as setInterruptAiWake: false when unbound or when the remote call throws.
        return service?.let { binder ->
            return runCatching { binder.sendExit(playSound) }.getOrDefault(false)
        } ?: return false
    }
    
    /**
     * 发送SDK版本号
     * @param version 版本号
     */
    fun sendSdkVersion(version: Int) {
         // Any failure is swallowed, since nothing is returned.
         service?.let { binder -> runCatching { binder.sendSdkVersion(version) } }
    }
    
    /**
     * 检查接口权限
     */
    private fun checkSessionType(type: CxrDefs.CXRSessionType): Boolean {
        // NONE means any configured session: enum compareTo orders by declaration, so only types
        // declared after NONE pass. Any other type must match exactly. Example: a CUSTOMVIEW
        // session passes the NONE check but fails the CUSTOMAPP check.
        if (type == CxrDefs.CXRSessionType.NONE) {
            // 检查 sessionType 是否大于 type
            if (sessionType.compareTo(CxrDefs.CXRSessionType.NONE) <= 0) {
                sessionType.toString()
                return false
            }
        } else {
            // 检查 sessionType 是否等于 type
            if (sessionType != type) {
                sessionType.toString()
                return false
            }
        }
        
        return true
    }

    /**
     * 注册/注销服务端回调
     */
    private fun registerDeviceStatusCallback(callback: IDeviceStatusCallback): Boolean {
        // The register and unregister helpers return false when unbound or on RemoteException, and
        // otherwise pass through the service's own result.
        return try {
            service?.registerDeviceStatusCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun registerAudioCallback(callback: IAudioStreamCallback): Boolean {
        return try {
            service?.registerAudioCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun registerImageCallback(callback: IImageStreamCallback): Boolean {
        return try {
            service?.registerImageCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun registerCustomViewCallback(callback: ICustomViewCallback): Boolean {
        return try {
            service?.registerCustomViewCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun registerCustomCmdCallback(callback: ICustomCmdCallback): Boolean {
        return try {
            service?.registerCustomCmdCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    /**
     * runCatching catches every Throwable, not only RemoteException as the try-based helpers do.
     */
    private fun registerAiEventCallback(callback: IAiEventCallback): Boolean {
        return service?.let { binder -> runCatching { binder.registAiEventCallback(callback) }.getOrDefault(false) } ?: false
    }

    private fun unregisterDeviceStatusCallback(callback: IDeviceStatusCallback): Boolean {
        return try {
            service?.unregisterDeviceStatusCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun unregisterAudioCallback(callback: IAudioStreamCallback): Boolean {
        return try {
            service?.unregisterAudioCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun unregisterImageCallback(callback: IImageStreamCallback): Boolean {
        return try {
            service?.unregisterImageCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun unregisterCustomViewCallback(callback: ICustomViewCallback): Boolean {
        return try {
            service?.unregisterCustomViewCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun unregisterCustomCmdCallback(callback: ICustomCmdCallback): Boolean {
        return try {
            service?.unregisterCustomCmdCallback(callback) ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    private fun unregisterAiEventCallback(callback: IAiEventCallback): Boolean {
        return service?.let { binder -> runCatching { binder.unregistAiEventCallback(callback) }.getOrDefault(false) } ?: false
    }

    /**
     * 自定义视图操作
     */
    fun customViewIsOpen(): Boolean {
        // False when unbound or on remote failure, so false does not prove the view is closed.
        return try {
            service?.isCustomViewOpened ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    /**
     * 自定义视图关闭
     */
    fun customViewClose(): Boolean {
        // Has no session-type gate, unlike opening, updating and setting icons.
        return try {
            service?.closeCustomView() ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    /**
     * 自定义视图数据
     */
    fun customViewSetIcons(iconData: String): Boolean {
        // Requires a CUSTOMVIEW session. The icon string is sent unparsed.
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMVIEW)) return false
        return try {
            service?.setIcons(iconData) ?: false
        } catch (e: RemoteException) {
            false
        }
    }
    
    /**
     * Null when unbound or on RemoteException.
     */
    fun customViewGetCurrentIcons(): String? {
        return try {
            service?.currentIcons
        } catch (e: RemoteException) {
            null
        }
    }
    
    /**
     * The view string is sent unparsed. onCustomViewOpened, not this return value, is what moves
     * the session to SessionStart.
     */
    fun customViewOpen(viewData: String): Boolean {
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMVIEW)) return false
        return try {
            service?.openCustomView(viewData) ?: false
        } catch (e: RemoteException) {
            false
        }
    }
    
    /**
     * Same CUSTOMVIEW gate and failure value as customViewOpen.
     */
    fun customViewUpdate(viewData: String): Boolean {
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMVIEW)) return false
        return try {
            service?.updateCustomView(viewData) ?: false
        } catch (e: RemoteException) {
            false
        }
    }
    
    /**
     * Null when unbound or on RemoteException, the same as the icons getter.
     */
    fun customViewGetCurrentData(): String? {
        return try {
            service?.currentCustomViewData
        } catch (e: RemoteException) {
            null
        }
    }

    /**
     * 自定义消息发送,
     * @param cmd 自定义消息标识
     * @param payload 数据内容
     * @return 发送结果：未发送时返回-1，远程调用异常时返回null
     */
    fun sendCustomCmd(cmd: String, payload: Caps): Int? {
        // Return codes: -1 for a session that is not CUSTOMAPP, a reserved command name or an
        // unbound client, and null for RemoteException. Otherwise the service's value. Example:
        // cmd "Nav" returns -1 without any remote call.
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return -1
        return try {
            // The exact-match reserved-name check runs inside try but before serialize, so a
            // rejected command never serializes its payload.
            if(cmd in cmdWhitelist) return -1
            service?.sendCustomCmd(cmd, payload.serialize()) ?: -1
        } catch (e: RemoteException) {
            null
        }
    }
    
    /**
     * 带流的自定义消息发送
     * @param cmd 自定义消息标识
     * @param payload 数据内容
     * @param stream 流数据
     * @return 发送结果：未发送时返回-1，远程调用异常时返回null
     */
    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): Int? {
        // Same rules as the two-argument overload. The stream bytes are passed alongside the
        // serialized payload.
        if(!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return -1
        return try {
            if(cmd in cmdWhitelist) return -1
            service?.sendCustomCmdStream(cmd, payload.serialize(), stream) ?: -1
        } catch (e: RemoteException) {
            null
        }
    }
    
    /**
     * 拍照操作
     * @param width 照片宽度，默认1920
     * @param height 照片高度，默认1080
     * @param quality 照片质量，默认80
     * @return 是否成功发送请求
     */
    fun takePhoto(width: Int = 1920, height: Int = 1080, quality: Int = 80): Boolean {
        // Needs a configured session of any type and CAMERA permission. Example with defaults:
        // takePhoto() requests 1920×1080 at quality 80.
        if(!checkSessionType(CxrDefs.CXRSessionType.NONE)) return false;
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.CAMERA)) return false
        return try {
            service?.takePhoto(width, height, quality) ?: false
        } catch (e: RemoteException) {
            false
        }
    }
    
    /**
     * 音频流操作
     * @param codec 音频编码类型
     */
    fun startAudioStream(codec: Int): Boolean {
        // The codec value is passed through unchecked. This requires a configured session and
        // MICROPHONE permission.
        if(!checkSessionType(CxrDefs.CXRSessionType.NONE)) return false;
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.MICROPHONE)) return false
        return try {
            service?.startAudioStream(codec) ?: false
        } catch (e: RemoteException) {
            false
        }
    }
    
    /**
     * 停止音频流
     */
    fun stopAudioStream(): Boolean {
        // Stopping has neither a session gate nor a permission gate, so a stream can be stopped
        // after the session is reset.
        return try {
            service?.stopAudioStream() ?: false
        } catch (e: RemoteException) {
            false
        }
    }

    /**
     * 设置回调监听
     */
    fun setCXRLinkCbk(cli: ICXRLinkCbk) {
        // Has to be set before connect, because the connection callbacks read cxrlCbk
        // unconditionally.
        cxrlCbk = cli
    }

    fun setCXRAudioCbk(au: IAudioStreamCbk) {
        // Silently ignored before configCXRSession succeeds, so audio and image listeners must be
        // set after configuring.
        if(!checkSessionType(CxrDefs.CXRSessionType.NONE)) return
        audioCbk = au
    }
    
    fun setCXRImageCbk(au: IImageStreamCbk) {
        if(!checkSessionType(CxrDefs.CXRSessionType.NONE)) return
        imageCbk = au
    }
    
    /**
     * The custom-view and custom-command listeners have no session gate and can be set at any
     * time.
     */
    fun setCXRCustomViewCbk(au: ICustomViewCbk) {
        customViewCbk = au
    }
    
    fun setCXRCustomCmdCbk(au: ICustomCmdCbk) {
        customCmdCbk = au
    }
    
    /**
     * Every app* call overwrites this with its own cbk, so results go to whichever listener was
     * passed last.
     */
    fun setCXRGlassAppCbk(au: IGlassAppCbk) {
        glassAppCbk = au
    }

    // 眼镜基础信息操作
    
    /**
     * 获取蓝牙连接状态
     * @return 是否连接蓝牙
     */
    fun isGlassBtConnected(): Boolean {
        // False covers unbound, remote failure and a real disconnection alike.
        return try {
            service?.isDeviceConnected ?: false
        } catch (e: RemoteException) {
            false
        }
    }
    
    /**
     * 获取佩戴检测开关状态
     * @return 佩戴检测开关状态
     */
    fun isWearingCheckOn(): Boolean {
        // Any throwable from reading the switch gives false.
        return service?.let { binder -> runCatching { binder.wearingSwitch }.getOrDefault(false) } ?: false
    }

    /**
     * 请求眼镜设备信息，结果通过onGlassDeviceInfo回调返回
     */
    fun getGlassDeviceInfo() {
        // Returns nothing. The data arrives later through onDeviceInfoNotifiy, which checks
        // DEVICE_MANAGE again.
        if (service == null) return;
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) return

        runCatching {
            service?.getDeviceInfo()
        }.onFailure {
        }
    }

    /**
     * Needs a bound service and DEVICE_MANAGE permission. Out-of-range input is clamped rather
     * than rejected. Example: 20 becomes 15 and -3 becomes 0.
     */
    fun setGlassBrightness(brightness: Int): Boolean{
        if(service == null) return false
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) return false

        // 亮度范围：0-15
        val clampedBrightness = brightness.coerceIn(0, 15)
        
        return runCatching { service!!.setBrightness(clampedBrightness) }.getOrDefault(false)
    }

    /**
     * Same gates and 0–15 clamp as brightness. Example: 16 is sent as 15.
     */
    fun setGlassVolume(volume: Int): Boolean{
        if(service == null) return false
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) return false
        // 音量范围：0-15
        val clampedVolume = volume.coerceIn(0, 15)
        
        return runCatching { service!!.setVolume(clampedVolume) }.getOrDefault(false)
    }
}
