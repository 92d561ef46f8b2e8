/*
 * Runs a push-to-talk room screen. It creates, joins or restores a room through the API client,
 * opens a WebSocket session for that room, and claims communication audio for playback. Two
 * counters tag work in flight: joinSeq is bumped for each create, join or restore request and
 * compared when a failure comes back, while floorSeq is bumped on each reset and captured into
 * session and audio callbacks. onCreate wires the views and listeners, onStart restores a kept
 * room, and onStop and onDestroy tear the session down. updateControls recomputes the buttons and
 * labels after each state change.
 */
package com.example.relay_apk.intercom

import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.l_2
import com.example.relay_apk.R
import app.i18n.LanguageText as AppHolder
import app.i18n.LanguageStrings as Lang
import okhttp3.OkHttpClient
import okhttp3.Request
import app.session.Account
import app.session.CoachApiClient as ApiClient
import app.session.SessionManager
import app.achievements.AppSupport
import app.task.BackgroundTask
import app.task.DeferredTask
import app.intercom.CallbackDispatcher as RoomRestoreCallback
import app.intercom.AudioFocusListener
import app.intercom.AudioStateRegistry
import app.intercom.ConditionSupplier
import app.intercom.ElapsedRealtimeSupplier
import app.intercom.HandlerExecutor
import app.intercom.IntercomAudioEngine
import app.intercom.IntercomCallback
import app.intercom.IntercomClickListener
import app.intercom.IntercomRunnable
import app.intercom.IntercomSession
import app.intercom.IntercomTouchListener
import app.intercom.PrefChangeListener
import app.intercom.RouteDraft
import app.intercom.SessionSocketListener
import app.intercom.AudioListener
import app.intercom.RoomMember
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class IntercomActivity : l_2() {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a quiet WebSocket is not cut off. The
     * 10-second ping keeps the socket checked instead. Redirects are not followed, so each request
     * goes only to the URL it was built with.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    lateinit var sessionManager: SessionManager
    /**
     * Null for guests. Every request path first checks it with isOwnedBy against sessionManager
     * and then dereferences it with !!.
     */
    var account: Account? = null
    lateinit var apiClient: ApiClient
    lateinit var prefs: SharedPreferences
    /**
     * Set by onStart/onStop and onResume/onPause. isSessionActive reads started, and the
     * talk-button rule in updateControls reads resumed.
     */
    @Volatile var started = false
    @Volatile var resumed = false
    /**
     * True while a create, join or restore request is out. It blocks new requests and disables the
     * request buttons until a result or onStop clears it.
     */
    var requestPending = false
    /**
     * Restored from saved state. startAudio clears it when communication audio cannot be set up.
     */
    var listening = true
    var talking = false
    /**
     * Compared by onConnectFailed. For example, restoreRoom sends seq 5, then onStop bumps joinSeq
     * to 6, so a late failure carrying 5 is ignored.
     */
    var joinSeq = 0L
    /**
     * Bumped by resetSession and again by startSession. The resulting value is captured into the
     * session and audio callbacks.
     */
    var floorSeq = 0L
    /**
     * Kept across recreation through saved state. When non-null, updateControls shows the intercom
     * panel, and restoreRoom puts it into the request path.
     */
    var roomId: String? = null
    /**
     * Room data read back from the server. Its points list is the member list, and its revision is
     * compared with member ids to mark who is speaking.
     */
    var routeDraft: RouteDraft? = null
    @Volatile var session: IntercomSession? = null
    @Volatile var audioEngine: IntercomAudioEngine? = null
    lateinit var statusView: TextView
    lateinit var membersView: TextView
    lateinit var roomView: TextView
    lateinit var audioStatusView: TextView
    lateinit var pushToTalkButton: Button
    lateinit var toggleListenButton: Button
    lateinit var createRoomButton: Button
    lateinit var joinRoomButton: Button
    lateinit var leaveRoomButton: Button
    lateinit var leaveButton: Button
    lateinit var refreshButton: Button
    lateinit var codeInput: EditText
    lateinit var permissionLauncher: ActivityResultLauncher<String>
    var dialog: AlertDialog? = null
    val prefListener = PrefChangeListener(0, this)
    /**
     * Removed from mainHandler by resetSession.
     */
    val timeoutTask = DeferredTask(15, this)
    /**
     * Removed from mainHandler by resetSession and stopWithStatus.
     */
    val idleRunnable = IntercomRunnable(this, 1)

    // The same state under the names the shared dispatchers read it by.
    fun isActive() = isSessionActive()
    val requestToken: Long get() = joinSeq
    var loading: Boolean
        get() = requestPending
        set(value) { requestPending = value }
    var room: RouteDraft?
        get() = routeDraft
        set(value) { routeDraft = value }

    /**
     * False when there is no session.
     */
    val connected: Boolean get() = session?.isConnected() == true

    /** The reconnect button (shown while a room is kept but not connected). */
    fun onPrimaryAction() = restoreRoom()

    companion object {
        const val INITIAL_FLAG = 0

        @JvmStatic
        fun startSession(activity: IntercomActivity) {
            activity.resetSession()
            if (activity.isSessionActive()) {
                val draft = activity.routeDraft ?: return
                val seq = ++activity.floorSeq
                val current = activity.account!!
                val s = IntercomSession(activity.httpClient,
                    draft.id as String,
                    current.userId,
                    current.token,
                    ConditionSupplier(0, activity),
                    ElapsedRealtimeSupplier(), HandlerExecutor(activity.mainHandler), IntercomCallback(activity, seq, 1))
                activity.session = s; s.reset()
                // The socket is opened only when the network check passes. Otherwise the session
                // exists unconnected. The epoch is bumped so the new listener gets a fresh number.
                if (s.networkCheck.getAsBoolean()) {
                    val fs = ++s.epoch
                    val request = Request.Builder().url(s.audioUrl).build()
                    s.socket = s.client.newWebSocket(request, SessionSocketListener(s, fs, 0))
                }
                activity.updateControls()
            }
        }

        /** A room read back for the current request: kept and connected. */
        @JvmStatic
        fun showRoom(activity: IntercomActivity) {
            // Copies the room id from the draft so the panel stays visible and a later onStart can
            // restore it.
            activity.roomId = activity.routeDraft?.id as String?
            startSession(activity)
        }

        @JvmStatic
        fun showError(activity: IntercomActivity, seq: Long, errMessage: String) = onConnectFailed(activity, seq, errMessage)

        @JvmStatic
        fun onConnectFailed(activity: IntercomActivity, seq: Long, errMessage: String) {
            if (activity.isSessionActive() && seq == activity.joinSeq) {
                activity.requestPending = false
                if (errMessage.startsWith("HTTP 401")) { activity.resetSession()
                    activity.finish(); return }
                val msg = when {
                    errMessage.startsWith("HTTP 409") -> "房间已满，最多四人"
                    errMessage.startsWith("HTTP 404") -> "房间不存在或已结束，请重新创建或加入"
                    errMessage.startsWith("HTTP 429") -> "请求太频繁，请稍后重试"
                    else -> "连接未完成，请检查网络后重试"
                }
                activity.statusView.text = Lang.localize(AppHolder.app, msg)
                activity.updateControls()
            }
        }
    }

    /**
     * All three must hold: the screen is started, the account still belongs to the current
     * session, and the activity is not finishing.
     */
    fun isSessionActive() = started && account?.isOwnedBy(sessionManager) == true && !isFinishing
    /**
     * The isInitialized checks let this run before onCreate has bound the views.
     */
    fun resetSession() {
        floorSeq++; talking = false
        mainHandler.removeCallbacks(timeoutTask); mainHandler.removeCallbacks(idleRunnable)
        // The field is nulled before reset, so code reading session afterwards sees no session.
        val s = session; session = null; s?.reset()
        if (this::audioStatusView.isInitialized) stopAudio()
        if (this::pushToTalkButton.isInitialized) {
            pushToTalkButton.isEnabled = false; pushToTalkButton.text = Lang.localize(AppHolder.app, "按住发言 · 松开关麦")
        }
    }
    /**
     * Returns early if an engine already exists, the screen is inactive, or the session is not
     * active. The engine is stored before setup, so a repeat call is a no-op.
     */
    fun startAudio() {
        val s = session
        if (audioEngine != null || !isSessionActive() || s?.isActive() != true) return
        val seq = floorSeq
        audioStatusView.text = Lang.localize(AppHolder.app, "正在确认系统通信音频设备…")
        val engine = IntercomAudioEngine(this, IntercomCallback(this, seq, 2)); audioEngine = engine
        if (!engine.playing) {
        // Only one engine in the process may own communication audio at a time
        var claimed = false; var firstClaim = false
        // A claim succeeds when there is no owner or this engine already owns audio. The counter
        // rises only on a first claim. Listeners are told after the lock is released, and their
        // RuntimeExceptions are swallowed so one listener cannot abort the claim.
        synchronized(AudioStateRegistry::class.java) {
            val owner = AudioStateRegistry.owner; if (owner == null || owner === engine) { firstClaim = owner == null; AudioStateRegistry.owner = engine
                if (firstClaim) { AudioStateRegistry.counter++ }; claimed = true }
        }
        if (!claimed) { engine.postMessage("另一个通信正在使用音频") }
        else {
        if (firstClaim) AudioStateRegistry.listeners.forEach { try { (it as AudioListener).onBusyChanged(true) } catch (e: RuntimeException) { } }
        engine.active = true
            try {
                // The mode, speakerphone state and, on API 31+, the communication device are read
                // before the mode is changed below.
                engine.savedMode = engine.audioManager.mode
                engine.savedSpeakerphone = engine.audioManager.isSpeakerphoneOn
                if (android.os.Build.VERSION.SDK_INT >= 31)
                    engine.commDevice = engine.audioManager.communicationDevice
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attrs).setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(AudioFocusListener(engine), engine.mainHandler).build()
                engine.focusRequest = focus
                // Any failure from here on is thrown through error() into the catch. The catch
                // stops the engine and falls through to the shared fallback.
                if (engine.audioManager.requestAudioFocus(focus) != 1) error("audio focus unavailable")
                engine.audioManager.setMode( 3)
                engine.selectCommunicationRoute()
                // The buffer is twice the minimum but never under 5120 bytes. A minimum of 1280
                // gives 2560, so 5120 is used; a minimum of 3000 gives 6000.
                val minPlay = AudioTrack.getMinBufferSize(16000, 4, 2)
                if (minPlay <= 0) error("audio output unavailable")
                engine.track = AudioTrack.Builder().setAudioAttributes(attrs)
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(16000).setEncoding(2).setChannelMask(4).build())
                    .setTransferMode(1).setBufferSizeInBytes(maxOf(minPlay * 2, 5120)).build()
                if (engine.track.state != 1) error("output initialization failed")
                engine.audioManager.registerAudioDeviceCallback(engine.deviceCallback, engine.mainHandler)
                engine.playing = true; engine.track.play(); engine.startedAt = android.os.SystemClock.elapsedRealtime()
                engine.wasStarted = false; engine.mainHandler.post(engine.stopRunnable)
                // The playback thread is a daemon, so it does not keep the JVM alive on its own.
                Thread(BackgroundTask(engine, 15, engine.track),
                    "intercom-playback").apply { isDaemon = true
                    start() }
                // Success returns here and skips the fallback below.
                return
            } catch (e: Exception) { engine.stop(); engine.postMessage("无法启用通信音频，请检查系统音频设备") }
        }
        // Reached when the claim fails or setup throws. It drops the engine and turns listening
        // off, so the user must re-enable listening.
        stopAudio(); listening = false
        statusView.text = Lang.localize(AppHolder.app, "通信音频暂不可用，请重新启用收听")
        }
    }
    /**
     * Closes the recorder and releases the floor. The status text and controls change only while
     * the screen is active.
     */
    fun stopWithStatus(message: String) {
        talking = false; mainHandler.removeCallbacks(idleRunnable); audioEngine?.releaseRecorder(); session?.releaseFloor()
        if (isSessionActive()) { statusView.text = message; updateControls() }
    }
    /**
     * Push-to-talk needs an active session and a resumed screen with listening on and a route the
     * engine reports as active. The leave button appears only when a room is kept but not held.
     */
    fun updateControls() {
        val signedIn = account?.isOwnedBy(sessionManager) == true
        val hasRoom = roomId != null; val draft = routeDraft
        val s = session; val held = isSessionActive() && s?.isActive() == true
        findViewById<View>(R.id.roomSetup).visibility = if (hasRoom) View.GONE else View.VISIBLE
        findViewById<View>(R.id.intercomPanel).visibility = if (hasRoom) View.VISIBLE else View.GONE
        createRoomButton.isEnabled = signedIn && !requestPending
        joinRoomButton.isEnabled = signedIn && !requestPending; pushToTalkButton.isEnabled = held && resumed && listening && audioEngine?.isRouteActive() == true
        // While talking, the button keeps its talking label.
        if (! (talking)) pushToTalkButton.text = Lang.localize(AppHolder.app, "按住发言 · 松开关麦")
        toggleListenButton.isEnabled = held; toggleListenButton.text = Lang.localize(AppHolder.app, if (listening) "停止收听" else "启用收听")
        leaveButton.visibility = if (hasRoom && !held) View.VISIBLE else View.GONE; leaveButton.isEnabled = !requestPending
        leaveRoomButton.isEnabled = signedIn && !requestPending; refreshButton.isEnabled = signedIn && draft != null
        if (draft != null) { roomView.text = Lang.localize(AppHolder.app, "房间 ") + draft.code
            val members = draft.points as List<*>
            // The header counts members against a fixed capacity of four.
            val details = StringBuilder("同行 ${members.size}/4\n")
            members.forEach { it as RoomMember; details.append(it.name).append(if (it.id == account?.userId) "（我）" else "")
                .append(if (it.id == draft.revision) " · 正在发言" else if (it.online) " · 在线，关麦" else " · 暂离线").append('\n') }
            // trim removes the newline left after the last member.
            membersView.text = details.toString().trim() }
    }
    /**
     * Needs an active screen, no pending request, and a kept roomId. The new joinSeq tags the
     * restore callback.
     */
    fun restoreRoom() { if (!isSessionActive() || requestPending) return; val code = roomId ?: return
        joinSeq++; val seq = joinSeq; requestPending = true; updateControls()
        statusView.text = Lang.localize(AppHolder.app, "正在恢复同行连接…")
        apiClient.getWithOwner("/intercom/rooms/$code", account!!.userId, account!!.token, RoomRestoreCallback(this, seq, code, 0)) }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager(this); account = Account.from(sessionManager)
        apiClient = ApiClient.getInstance(sessionManager)
        // Asked when the talk button is first held; the user holds it again once granted.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted && isSessionActive()) statusView.text = Lang.localize(AppHolder.app, "未获得麦克风权限，仍可收听队友") }
        setContentView(R.layout.activity_intercom); statusView = findViewById(R.id.statusText); membersView = findViewById(R.id.membersText)
        roomView = findViewById(R.id.roomText); audioStatusView = findViewById(R.id.audioStatusText); codeInput = findViewById(R.id.codeInput)
        pushToTalkButton = findViewById(R.id.pushToTalkButton); toggleListenButton = findViewById(R.id.toggleListenButton)
        createRoomButton = findViewById(R.id.createRoomButton); joinRoomButton = findViewById(R.id.joinRoomButton)
        leaveRoomButton = findViewById(R.id.leaveRoomButton); leaveButton = findViewById(R.id.leaveButton)
        refreshButton = findViewById(R.id.refreshButton)
        findViewById<View>(R.id.backButton).setOnClickListener(IntercomClickListener(this, 4))
        createRoomButton.setOnClickListener(IntercomClickListener(this, 5))
        joinRoomButton.setOnClickListener(IntercomClickListener(this, 6))
        findViewById<View>(R.id.guestPrompt).setOnClickListener(IntercomClickListener(this, 7))
        leaveButton.setOnClickListener(IntercomClickListener(this, 8))
        refreshButton.setOnClickListener(IntercomClickListener(this, 0))
        toggleListenButton.setOnClickListener(IntercomClickListener(this, 1)); pushToTalkButton.setOnTouchListener(IntercomTouchListener(0, this))
        pushToTalkButton.setOnClickListener(IntercomClickListener(this, 2))
        leaveRoomButton.setOnClickListener(IntercomClickListener(this, 3))
        val restored = account
        // Saved room state is used only if it was saved under the current user's key, so a room
        // kept for another account is not reused.
        if (savedInstanceState != null && restored != null && AppSupport.userKey(restored.userId) == savedInstanceState.getString("intercom_owner")) {
            roomId = savedInstanceState.getString("intercom_room_id"); listening = savedInstanceState.getBoolean("intercom_listening", true) }
        prefs = getSharedPreferences("fpsr_session", android.content.Context.MODE_PRIVATE)
        // Unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
        // Guests see a sign-in prompt and get the create and join buttons disabled.
        if (account == null) { statusView.text = Lang.localize(AppHolder.app, "请登录正式账号后创建或加入。游客仍可使用本机运动功能。"); createRoomButton.isEnabled = false
            joinRoomButton.isEnabled = false; findViewById<View>(R.id.guestPrompt).visibility = View.VISIBLE }
        else { statusView.text = Lang.localize(AppHolder.app, "麦克风默认关闭。创建或加入后即可收听。") }
        updateControls()
    }

    /**
     * Cancels all queued and running calls and evicts pooled connections after the session is
     * reset.
     */
    override fun onDestroy() { resetSession(); prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        httpClient.dispatcher.cancelAll(); httpClient.connectionPool.evictAll()
        super.onDestroy()
    }

    /**
     * Leaving the foreground always closes the microphone.
     */
    override fun onPause() { resumed = false; stopWithStatus("页面已离开前台，麦克风已关闭"); super.onPause() }
    override fun onResume() { super.onResume(); resumed = true; updateControls() }
    override fun onSaveInstanceState(outState: android.os.Bundle) {
        // Room state is saved only while the account still belongs to the current session. The
        // owner key lets onCreate reject it for another user.
        val current = account; if (current != null && current.isOwnedBy(sessionManager)) { outState.putString("intercom_owner", AppSupport.userKey(current.userId)); outState.putString("intercom_room_id", roomId); outState.putBoolean("intercom_listening", listening) }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart(); started = true
        val current = account
        // If another account has signed in, the screen closes instead of restoring.
        if (current != null && !current.isOwnedBy(sessionManager)) { finish(); return }
        if (roomId != null) restoreRoom() }
    /**
     * Bumping joinSeq makes any response still in flight stale for onConnectFailed. requestPending
     * is cleared so the buttons work again after a restart.
     */
    override fun onStop() { started = false; joinSeq++; requestPending = false; resetSession(); dialog?.dismiss(); dialog = null; super.onStop() }

    /**
     * The field is cleared before the engine stops, so startAudio can build a new engine
     * afterwards.
     */
    fun stopAudio() { val engine = audioEngine; audioEngine = null; engine?.stop()
        audioStatusView.text = Lang.localize(AppHolder.app, "音频已关闭") }
    /**
     * A null code creates a room. Otherwise the code is sent in the JSON body to join one, and a
     * failure to add it is ignored.
     */
    fun createOrJoinRoom(code: String?) {
        if (!isSessionActive() || requestPending) return; val seq = ++joinSeq; requestPending = true
        updateControls(); statusView.text = Lang.localize(AppHolder.app, if (code == null) "正在创建房间…" else "正在加入房间…")
        val body = JSONObject(); if (code != null) try { body.put("code", code) } catch (e: Exception) { }
        apiClient.postToSession(if (code == null) "/intercom/rooms" else "/intercom/rooms/join", body, account!!.userId, account!!.token, IntercomCallback(this, seq, 0))
    }
}
