/*
 * Sends the app's requests to the coach backend through OkHttp, checking each owner-scoped request
 * against the signed-in session before it is built and tagging it with that OwnerSession so the
 * response callbacks can compare the owner again. Public methods resolve an owner with ownerFor or
 * ownerMatching, report an error through the callback when none matches, add a client_request_id
 * to agent-operation bodies through ensureRequestId, and then pass the request to enqueueCall or
 * enqueueForResult. Two clients share one configuration: apiClient follows redirects and
 * sessionClient does not, and most owner-checked calls use sessionClient. Installation credential
 * requests are coalesced: callers queue under pendingLock, and flushPendingInstallation answers
 * all of them at once.
 */
package app.session

import android.content.Context
import androidx.appcompat.app.u_2
import app.coach.CoachErrorHandler
import app.coach2.CoachUtils
import app.network.ChainedResponseCallback
import app.plan.CoachContext
import app.plan.TrainingPlanUtils
import app.ranking.RankFetcher
import app.ui.RequestCache
import app.voice.audioKeystore.GameLoop
import app.workout.CoachHelpers
import com.example.relay_apk.ui.NamePair
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.connection.RealCall
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Singleton API client for coach backend communication.
 * Owner-scoped requests carry the [OwnerSession] they were built for as a request tag.
 */
class CoachApiClient private constructor(authStore: SessionManager) {

    /**
     * Wraps the SessionManager passed to the constructor; every owner check reads the token, uid
     * and agent epoch from its session.
     */
    @JvmField val authStore: PrefsWrapper
    private val credentialRepository: IdentityStore
    @JvmField val baseUrl: String
    @JvmField val apiClient: OkHttpClient
    @JvmField val sessionClient: OkHttpClient
    @JvmField val apiService: AgentSessionManager
    /**
     * Guards pendingInstallationCallbacks and installationRequestPending together, so a caller
     * never sees the flag and the queue out of step.
     */
    private val pendingLock = Any()
    /**
     * Callers waiting for the one installation credential request in flight;
     * flushPendingInstallation empties it.
     */
    private val pendingInstallationCallbacks = ArrayList<BindingAuthCallback>()
    /**
     * True from the moment one caller enqueues the credential request until
     * flushPendingInstallation runs; while true, later callers only join the queue.
     */
    private var installationRequestPending = false

    init {
        // The constructor parameter shadows the field here, so the field wraps the raw
        // SessionManager, and the next line takes its context from that same parameter.
        this.authStore = PrefsWrapper(authStore)
        this.credentialRepository = IdentityStore(authStore.context, 0)
        baseUrl = "https://coach-backend.example/api/coach-svc"

        // The event listener and interceptor added here are also carried into sessionClient,
        // because newBuilder starts from this client's settings.
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .eventListener(CallCancelListener(0, this))
            .addInterceptor(RequestInterceptor(0, this))
        // newBuilder shares this client's connection pool and dispatcher, so the two clients
        // differ only in how they handle redirects.
        apiClient = builder.build()
        // Same client, but redirects are never followed.
        sessionClient = apiClient.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        // The agent session manager has its own client with a 120-second read timeout, four times
        // the 30 seconds used elsewhere, and never follows redirects.
        apiService = AgentSessionManager(
            baseUrl,
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build(),
            IdentityStore(4, this.authStore),
            u_2(authStore.context, baseUrl))
    }

    /**
     * header() replaces any value already set under the same name, so calling this twice leaves
     * only the latest installation's values.
     */
    fun addInstallationHeaders(requestBuilder: Request.Builder, installation: NamePair) {
        requestBuilder.header("X-AISmartRun-Installation-ID", installation.primary)
        requestBuilder.header("X-AISmartRun-Installation-Credential", installation.secondary)
    }

    /**
     * Tags are keyed by class, so this replaces any OwnerSession attached earlier; enqueueCall and
     * enqueueWithOwner read the tag back to bind the response to it.
     */
    fun attachOwner(requestBuilder: Request.Builder, owner: OwnerSession) {
        requestBuilder.tag(OwnerSession::class.java, owner)
    }

    fun currentOwner(): OwnerSession? {
        // Any failure reading the session, including one inside userId(), is reported as no owner
        // rather than thrown.
        return try { ownerFor(authStore.session.userId()) } catch (_: Throwable) { null }
    }

    /**
     * Returns an owner only when a real token is stored and uid is the signed-in uid. For example,
     * with uid 42 signed in, ownerFor(42) builds an OwnerSession, while ownerFor(7), ownerFor(0),
     * a blank token or the "guest-local" token all give null.
     */
    fun ownerFor(uid: Long): OwnerSession? {
        return try {
            val session = authStore.session
            val token = session.authToken()
            val currentUid = session.userId()
            if (token == null || token.trim { it <= ' ' }.isEmpty() || "guest-local" == token ||
                uid <= 0 || currentUid != uid) null
            else OwnerSession(
                token, session.agentEpoch(), CoachHelpers.getCurrentSportMode(session.context),
                session.accountScope(), uid)
        } catch (_: Throwable) { null }
    }

    /**
     * Adds a token check on top of ownerFor: the session string must equal the stored token, so a
     * null session always yields null.
     */
    fun ownerMatching(uid: Long, session: String?): OwnerSession? {
        val owner = ownerFor(uid)
        return if (owner == null || owner.token != session) null else owner
    }

    /**
     * Valid means the token, uid and agent epoch all still equal the stored ones; signing out,
     * switching accounts or a new epoch each make an owner stale.
     */
    fun isOwnerValid(owner: OwnerSession): Boolean {
        return try {
            val store = authStore
            val token = store.session.authToken() ?: return false
            owner.token == token && owner.uid == store.session.userId() &&
                owner.epoch == store.session.agentEpoch()
        } catch (_: Throwable) { false }
    }

    /**
     * Decides whether a response may still be delivered for owner: requests without an owner
     * always pass, and stale owners pass only on a 401 after the token is gone.
     */
    fun canRetainOwner(owner: OwnerSession?, statusCode: Int): Boolean {
        if (owner == null) return true
        if (isOwnerValid(owner)) return true
        if (statusCode == 401) {
            try {
                // A 401 with no stored token left is still accepted for this owner.
                if (authStore.session.authToken() == null) return true
            } catch (_: Throwable) {}
        }
        return false
    }

    fun enqueueWithOwner(request: Request, callback: JsonCallback2) {
        // The tag may be null for a request built without attachOwner; HttpJsonCallback then
        // receives no owner to check.
        val owner = request.tag(OwnerSession::class.java)
        RealCall(apiClient, request, false).enqueue(
            HttpJsonCallback(this, callback, owner, 0))
    }

    /**
     * POST JSON to path for the owner with the given UID.
     */
    fun postWithOwner(path: String, body: JSONObject, owner: Long, callback: JsonCallback2) {
        // This runs before the owner check, so the caller's body gets a client_request_id even
        // when the request is then refused.
        ensureRequestId("POST", path, body)
        val expectedOwner = ownerFor(owner)
        if (expectedOwner == null) {
            callback.onError("authenticated owner changed before request")
            return
        }
        val request = Request.Builder()
            .url(baseUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(OwnerSession::class.java, expectedOwner).build()
        // Unlike the session-scoped methods, this sends through apiClient, which follows
        // redirects.
        enqueueCall(apiClient, request, callback)
    }

    /**
     * POST JSON to path for the owner with the given UID, handing the raw response to callback
     * (the field-test uploads read the status and body themselves).
     */
    fun postWithOwner(path: String, body: JSONObject, owner: Long, callback: okhttp3.Callback) {
        // Like the JsonCallback2 overload, but the owner tag is added only when an owner was
        // found.
        ensureRequestId("POST", path, body)
        val expectedOwner = ownerFor(owner)
        val builder = Request.Builder()
            .url(baseUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (expectedOwner != null) builder.tag(OwnerSession::class.java, expectedOwner)
        // The call is built before the owner check so that onFailure can receive a real Call; on
        // that path it is never enqueued.
        val call = RealCall(apiClient, builder.build(), false)
        if (expectedOwner == null) {
            callback.onFailure(call, java.io.IOException("authenticated owner changed before request"))
            return
        }
        call.enqueue(callback)
    }

    /** POST JSON to path for the owner now signed in on this client's session. */
    fun post(path: String, body: JSONObject, callback: JsonCallback2) {
        // Goes through postWithOwner, so the owner is resolved a second time from the uid; a
        // sign-out between the two lookups ends in "authenticated owner changed before request".
        val owner = currentOwner()
        if (owner == null) {
            callback.onError("not signed in")
            return
        }
        postWithOwner(path, body, owner.uid, callback)
    }

    /**
     * No owner tag, so the response callback has no owner to check.
     */
    fun postUnauthenticated(path: String, body: JSONObject, callback: JsonCallback2?) {
        ensureRequestId("POST", path, body)
        val request = Request.Builder()
            .url(baseUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        enqueueCall(apiClient, request, callback)
    }

    fun postChatMessage(
        context: CoachContext,
        body: JSONObject,
        locale: String?,
        owner: Account?,
        responseLocale: String?,
        callback: JsonCallback2
    ) {
        // startAgentSession throws IllegalArgumentException for a payload it cannot copy; its
        // message is not "agent_locale_unsupported", so that case is reported as
        // "coach_sport_mismatch", the same as a failure from buildCoachRequest.
        try {
            startAgentSession(
                "chat.text", context.sport, context.scope,
                TrainingPlanUtils.buildCoachRequest(context.sport, body),
                context.toContextJson(), locale, owner, callback, false, responseLocale)
        } catch (error: IllegalArgumentException) {
            callback.onError(
                if (error.message == "agent_locale_unsupported")
                    "agent_locale_unsupported" else "coach_sport_mismatch")
        }
    }

    /**
     * Asks the coach a question about the workout ahead (scope "before"); the answer comes back
     * like a chat reply. requestId identifies the request to the service.
     */
    fun requestGuidance(
        question: String, sport: String, scope: String, extra: JSONObject, context: CoachContext,
        requestId: String, owner: Account?, callback: JsonCallback2, resumed: Boolean, responseLocale: String?
    ) {
        // The extra object is re-parsed from its text before "message" is put in, so the caller's
        // JSONObject is left unchanged.
        val payload = try {
            TrainingPlanUtils.buildCoachRequest(sport, JSONObject(extra.toString()).put("message", question))
        } catch (error: Exception) {
            // Every failure while building the payload, not only a sport mismatch, is reported as
            // "coach_sport_mismatch".
            callback.onError("coach_sport_mismatch")
            return
        }
        // Unlike postChatMessage, this call is not wrapped, so an IllegalArgumentException from
        // copying the payload reaches the caller of requestGuidance.
        startAgentSession("chat.text", sport, scope, payload, context.toContextJson(), requestId, owner, callback, resumed, responseLocale)
    }

    fun startAgentSession(
        operation: String,
        sport: String,
        scope: String,
        payload: JSONObject,
        context: JSONObject,
        locale: String?,
        owner: Account?,
        callback: JsonCallback2,
        resumed: Boolean,
        responseLocale: String?
    ) {
        // ownerMatching compares the account's token with the stored one; a null owner skips the
        // lookup and fails the check below.
        val expectedOwner = owner?.let { ownerMatching(it.ownerId, it.token) }
        // This rejects a missing owner account, a token or uid that no longer matches the stored
        // session, or an agent epoch that changed after the account was captured.
        if (owner == null || expectedOwner == null || owner.epoch != expectedOwner.epoch) {
            callback.onError("agent_epoch_changed: authenticated owner changed before request")
            return
        }
        val sessionPayload: JSONObject
        val sessionContext: JSONObject
        // With a response locale, both objects are re-parsed from their text, so later changes to
        // the caller's JSONObjects do not reach the queued action.
        if (responseLocale != null) {
            try {
                sessionPayload = JSONObject(payload.toString())
                sessionContext = JSONObject(context.toString())
            } catch (error: JSONException) {
                // Turned into IllegalArgumentException, which postChatMessage catches; callers
                // that do not catch it see it thrown.
                throw IllegalArgumentException("invalid agent payload", error)
            }
        } else {
            sessionPayload = payload
            sessionContext = context
        }
        // The request id travels in the locale slot (postChatMessage and requestGuidance pass it
        // there); resumed marks an event rather than a turn. The request interceptor runs the
        // tagged action through the agent session manager.
        val agentRequest = AgentAction(
            operation, sport, scope, sessionPayload, sessionContext, null, locale, resumed, responseLocale)
        // The POST body is an empty JSON object. The AgentAction travels as a request tag
        // next to the owner.
        val request = Request.Builder()
            .url("$baseUrl/coach/agent/sessions")
            .tag(OwnerSession::class.java, expectedOwner)
            .tag(AgentAction::class.java, agentRequest)
            .post("{}".toRequestBody(JSON_MEDIA_TYPE)).build()
        // The note of the AgentAction decides the route; a null note or "zh-CN" sends the session
        // request directly.
        val requestedLocale = agentRequest.note
        if (requestedLocale != null && "zh-CN" != requestedLocale) {
            // Locales other than zh-CN query the agent status before the session request is sent.
            val statusRequest = Request.Builder()
                .url("$baseUrl/coach/agent/status")
                .tag(OwnerSession::class.java, expectedOwner)
                .get().build()
            // In this branch only the status request is enqueued here; the prepared session
            // request, the action and the original callback are handed to ChainedResponseCallback.
            enqueueCall(sessionClient, statusRequest,
                ChainedResponseCallback(this, expectedOwner, callback, agentRequest, request, 7, false))
            return
        }
        enqueueCall(sessionClient, request, callback)
    }

    fun postToSession(
        path: String, body: JSONObject, owner: Long, session: String?, callback: JsonCallback2
    ) {
        // PUT, POST and PATCH all stamp the request id before checking the owner, so a refused
        // request still leaves the id in the body.
        ensureRequestId("POST", path, body)
        // The session argument must equal the stored token; a null or stale session ends the call
        // through onError.
        val expectedOwner = ownerMatching(owner, session)
        if (expectedOwner == null) {
            callback.onError("authenticated owner changed before request")
            return
        }
        val request = Request.Builder()
            .url(baseUrl + path)
            .tag(OwnerSession::class.java, expectedOwner)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        enqueueCall(sessionClient, request, callback)
    }

    fun putToSession(
        path: String, body: JSONObject, owner: Long, session: String?, callback: JsonCallback2
    ) {
        ensureRequestId("PUT", path, body)
        val expectedOwner = ownerMatching(owner, session)
        if (expectedOwner == null) {
            callback.onError("authenticated owner changed before request")
            return
        }
        val request = Request.Builder()
            .url(baseUrl + path)
            .tag(OwnerSession::class.java, expectedOwner)
            .put(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        enqueueCall(sessionClient, request, callback)
    }

    /**
     * Uploads a FIT/TCX/GPX activity file, either as a preview or as an import.
     */
    fun uploadSportsFile(
        preview: Boolean,
        bytes: ByteArray,
        fileName: String,
        provider: String?,
        sport: String?,
        durationMode: String?,
        owner: Long,
        session: String?,
        callback: JsonCallback2
    ) {
        // The owner is checked before the file so that a stale owner is reported even when the
        // file is also invalid.
        val expectedOwner = ownerMatching(owner, session)
        if (expectedOwner == null) {
            callback.onError("authenticated owner changed before request")
            return
        }
        // Accepts 1 to 5,242,880 bytes (5 MiB), a name of up to 255 characters without control
        // characters or slashes that ends in .fit, .tcx or .gpx in any case, and a provider of 1
        // to 32 characters starting with a lowercase letter. A preview must have no duration mode,
        // and an import needs "reported" or "elapsed". For example, "Ride.GPX" passes and
        // "a/b.fit" fails.
        if (bytes.isNotEmpty() && bytes.size <= 5242880 && fileName.length <= 255 &&
            fileName.matches(Regex("(?i)[^\\p{Cntrl}/\\\\]+\\.(fit|tcx|gpx)")) && provider != null &&
            provider.matches(Regex("[a-z][a-z0-9_]{0,31}")) &&
            (sport == null || sport == "running" || sport == "cycling") &&
            (!preview || durationMode == null) &&
            (preview || "reported" == durationMode || "elapsed" == durationMode)
        ) {
            // bytes.clone() gives the body its own copy, so later changes by the caller do not
            // alter the uploaded file.
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("provider", provider)
                .addFormDataPart(
                    "file", fileName,
                    bytes.clone().toRequestBody("application/octet-stream".toMediaType()))
            if (sport != null) {
                multipart.addFormDataPart("sport", sport)
            }
            if (!preview) {
                // The validation above makes durationMode non-null whenever preview is false.
                multipart.addFormDataPart("duration_mode", durationMode!!)
            }
            val request = Request.Builder()
                .url(baseUrl + "/integrations/sports/files/" + (if (preview) "preview" else "import"))
                .tag(OwnerSession::class.java, expectedOwner)
                .post(multipart.build()).build()
            enqueueCall(sessionClient, request, callback)
            return
        }
        // One message covers every failed check, so the caller cannot tell which field was
        // rejected.
        callback.onError("invalid sports file upload")
    }

    /**
     * Resolves the installation credential for owner, from storage when cached or else through one
     * shared network request.
     */
    fun ensureInstallationCredential(owner: OwnerSession, callback: AuthCallback) {
        if (!isOwnerValid(owner)) { callback.onError(
            "authenticated owner changed before installation request") ; return }
        // Every path from here on answers through this wrapper, whether from the cache, an error
        // or the network result.
        val wrapped = BindingAuthCallback(this, owner, callback, 0)
        // Status 2: credential cached, 3: cached credential corrupt, 4: storage unavailable.
        val installation = credentialRepository.readInstallationIdentity()
        // A status of 2 with a null target falls through to the checks below and ends with a
        // network request.
        if (installation.index == 2) {
            val credentials = installation.target as NamePair?
            if (credentials != null) {
                wrapped.onAuthorized(credentials)
                return
            }
        }
        if (installation.index == 3) {
            wrapped.onError("installation identity: cached credential is corrupt")
            return
        }
        if (installation.index == 4) {
            wrapped.onError("installation identity: local storage unavailable")
            return
        }
        // The storage is read again under the lock because another caller may have stored a
        // credential, or finished a request, since the unlocked read above.
        synchronized(pendingLock) {
            val current = credentialRepository.readInstallationIdentity()
            if (current.index == 2) {
                val credentials = current.target as NamePair?
                if (credentials != null) {
                    // This callback runs while pendingLock is held, so it must not block on
                    // another caller waiting for the same lock.
                    wrapped.onAuthorized(credentials)
                    return
                }
            }
            if (current.index == 3) {
                wrapped.onError("installation identity: cached credential is corrupt")
                return
            }
            if (current.index == 4) {
                wrapped.onError("installation identity: local storage unavailable")
                return
            }
            pendingInstallationCallbacks.add(wrapped)
            // Only the caller that flips the flag sends the request; any caller arriving later
            // waits in the queue for flushPendingInstallation.
            if (installationRequestPending) return
            installationRequestPending = true
        }
        val request = Request.Builder()
            .url("$baseUrl/coach/apk-installation-credential")
            .tag(OwnerSession::class.java, owner)
            .post("{}".toRequestBody(JSON_MEDIA_TYPE)).build()
        // The request carries the owner that started it, although callers that joined the queue
        // may hold other owner objects.
        enqueueCall(apiClient, request, IdentityStore(3, this))
    }

    /**
     * Reports the glasses' status for the account's glasses-agent binding. The binding read now is
     * posted only while it is still the account's current one once the installation credential is
     * ready (GlassesStatusCallback).
     */
    fun reportGlassesStatus(data: GlassesData, callback: IdentityStore) {
        // Errors are returned through the callback as the method's result, so the method returns
        // early without a credential request.
        val owner = currentOwner() ?: return callback.onError("authenticated owner unavailable")
        // The binding is read before the credential step and passed along, so
        // GlassesStatusCallback can compare it with the account's binding at that time.
        val binding = identityStore.readBinding()
        if (binding.index != 2) return callback.onError("glasses status: no AIUI binding")
        // Goes through the same coalesced path as every other credential request, so this report
        // may wait on a request another caller started.
        ensureInstallationCredential(owner, GlassesStatusCallback(this, owner, callback, owner.uid, binding, data))
    }

    fun flushPendingInstallation(
        credential: NamePair?,
        message: String?
    ) {
        // The queue is copied and reset under the lock and the callbacks run outside it, so a
        // callback that starts a new credential request can take the lock and send a fresh
        // request.
        val callbacks: List<BindingAuthCallback>
        synchronized(pendingLock) {
            callbacks = java.util.ArrayList(pendingInstallationCallbacks)
            pendingInstallationCallbacks.clear()
            installationRequestPending = false
        }
        for (callback in callbacks) {
            if (credential == null) {
                // Without a credential, each queued callback gets the same message, or a generic
                // one when message is null.
                callback.onError(message ?: "installation identity: unavailable")
            } else callback.onAuthorized(credential)
        }
    }

    /**
     * Sends an owner-scoped agent request; DELETE requests carry no body.
     */
    fun sendAgentRequest(
        method: String, path: String, body: JSONObject, owner: Account?,
        expectedSession: String?, requestOwner: Long, callback: JsonCallback2
    ) {
        // Owner checks match startAgentSession: account token and uid must match the stored
        // session, and the epoch must be unchanged.
        val expectedOwner = owner?.let { ownerMatching(it.ownerId, it.token) }
        if (owner == null || expectedOwner == null || owner.epoch != expectedOwner.epoch) {
            callback.onError("agent_epoch_changed: authenticated owner changed before request")
            return
        }
        // The Confirmation tag carries the expected session and request owner next to the
        // OwnerSession, for code that reads request tags.
        val builder = Request.Builder().url(baseUrl + path)
            .tag(OwnerSession::class.java, expectedOwner)
            .tag(Confirmation::class.java, Confirmation(expectedSession, requestOwner))
        // Any method other than DELETE is sent with the JSON body, so it must be a method OkHttp
        // allows with a body; GET or HEAD would make method() throw.
        if ("DELETE" == method) builder.delete()
        else builder.method(method, body.toString().toRequestBody(JSON_MEDIA_TYPE))
        enqueueCall(sessionClient, builder.build(), callback)
    }

    /**
     * Fetch data for an owner scope: return cached data immediately if it is fresh, then fetch from the cloud.
     * @param context Context used for the shared preference cache
     * @param path API path
     * @param owner Current authenticated owner, or null if it no longer matches
     * @param listener Callback for cached data and fresh data
     */
    fun fetchCachedForOwner(
        context: Context,
        path: String,
        owner: OwnerSession?,
        listener: StatusListener
    ) {
        val requestOwner = owner
        if (requestOwner == null) {
            listener.onError("authenticated owner changed before request")
            return
        }
        // Agent operations get the owner's agent domain and epoch in the key, so a new epoch never
        // reads the entries cached under the previous one.
        val cachePath = if (CoachUtils.parseAgentOperation(
                "GET", path, JSONObject()
            ) == null) path else path + "#agent-domain=" +
                requestOwner.agentDomain + "&epoch=" + requestOwner.epoch
        // For uid 42 and path "/plan" the key becomes "owner:42:/plan", and its timestamp is
        // stored under "owner:42:/plan_ts".
        val cacheKey = "owner:" + requestOwner.uid + ":" + cachePath.trim { it <= ' ' }
        // The key is built before this check, and a blank path or a uid of 0 or less throws
        // IllegalArgumentException instead of reaching the listener.
        require(cachePath.trim { it <= ' ' }.isNotEmpty() && requestOwner.uid > 0) {
            "owner cache identity is incomplete"
        }

        // Check cache first
        val prefs = context.applicationContext
            .getSharedPreferences("fpsr_api_cache", Context.MODE_PRIVATE)
        val lastCacheTime = prefs.getLong("${cacheKey}_ts", 0L)
        // A missing timestamp counts as infinitely old. A timestamp later than the current clock
        // gives a negative age, which also passes the freshness test.
        val cacheAgeMs = if (lastCacheTime == 0L) Long.MAX_VALUE
            else System.currentTimeMillis() - lastCacheTime

        if (cacheAgeMs <= 300000L) {
            // < 5 min: return cached data immediately
            val cachedJson = prefs.getString(cacheKey, null)
            // The owner is checked again before delivering cached data, so a user who signed out
            // meanwhile never sees another owner's cached JSON.
            if (cachedJson != null && isOwnerValid(requestOwner)) {
                listener.onStatus(cachedJson, true)
            }
        }

        // Always fetch fresh data
        val appContext = context.applicationContext
        // The network fetch runs even after a cache hit, so the listener may be called twice:
        // first with cached data, then with the fresh result.
        getRequest(path, requestOwner,
            ChainedResponseCallback(this, requestOwner, listener, appContext, cacheKey, 6, false))
    }

    /** GET a path for the matching owner session. */
    fun getWithOwner(
        path: String, owner: Long, session: String?, callback: JsonCallback2
    ) {
        val expectedOwner = ownerMatching(owner, session)
        if (expectedOwner == null) {
            callback.onError("authenticated owner changed before request")
            return
        }
        val request = Request.Builder()
            .url(baseUrl + path)
            .tag(OwnerSession::class.java, expectedOwner).get().build()
        enqueueCall(sessionClient, request, callback)
    }

    fun getUnauthenticated(path: String, callback: JsonCallback2) {
        val request = Request.Builder().url(baseUrl + path).get().build()
        // Unlike enqueueCall, this uses a JsonCallback with no owner, so the response is delivered
        // without any owner check.
        RealCall(apiClient, request, false)
            .enqueue(JsonCallback(callback))
    }

    fun getUnauthenticatedResult(
        path: String,
        callback: TokenCallback
    ) {
        val request = Request.Builder().url(baseUrl + path).get().build()
        RealCall(apiClient, request, false)
            .enqueue(IdentityStore(2, callback))
    }

    fun getWithOwnerId(
        path: String, uid: Long, callback: TokenCallback
    ) {
        // Only the uid is compared here, not the token, unlike the methods that take a session
        // string.
        val owner = ownerFor(uid)
        if (owner == null) {
            callback.onError("authenticated owner changed before request")
        } else {
            getRequest(path, owner, callback)
        }
    }

    fun getRequest(
        path: String, owner: OwnerSession, callback: TokenCallback
    ) {
        val request = Request.Builder().url(baseUrl + path)
            .tag(OwnerSession::class.java, owner).get().build()
        // The returned call handle is dropped here, so callers of getRequest cannot cancel it.
        enqueueForResult(sessionClient, request, callback)
    }

    /**
     * Patch (update) a resource at path without an owner; the result goes to [RequestCache].
     */
    fun patchUnauthenticated(
        path: String, body: JSONObject, cache: RequestCache
    ) {
        // The request has no owner tag, and its result goes to the RequestCache through GameLoop
        // rather than to a JSON callback.
        ensureRequestId("PATCH", path, body)
        val apiRequest = Request.Builder().url(baseUrl + path)
            .patch(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        RealCall(apiClient, apiRequest, false)
            .enqueue(GameLoop(11, cache))
    }

    fun patchWithOwner(
        path: String, body: JSONObject, owner: Long, session: String?, callback: JsonCallback2
    ) {
        ensureRequestId("PATCH", path, body)
        val expectedOwner = ownerMatching(owner, session)
        if (expectedOwner == null) {
            callback.onError("authenticated owner changed before request")
            return
        }
        val request = Request.Builder().url(baseUrl + path)
            .tag(OwnerSession::class.java, expectedOwner)
            .patch(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        enqueueCall(sessionClient, request, callback)
    }

    /**
     * Delete a resource at path for the matching owner session.
     */
    fun deleteResource(
        path: String, owner: Long, session: String?, callback: JsonCallback2?
    ) {
        // The callback may be null: a refused delete is then silent, and enqueueCall passes the
        // null on to HttpJsonCallback.
        val expectedOwner = ownerMatching(owner, session)
        if (expectedOwner == null) {
            callback?.onError("authenticated owner changed before request")
            return
        }
        val request = Request.Builder().url(baseUrl + path)
            .tag(OwnerSession::class.java, expectedOwner)
            .delete().build()
        enqueueCall(sessionClient, request, callback)
    }

    /**
     * Enqueue call with a JSON callback bound to the request's owner tag.
     */
    fun enqueueCall(
        client: OkHttpClient, request: Request,
        callback: JsonCallback2?
    ) {
        // The owner is read back from the request tag, so only requests built with an OwnerSession
        // tag get owner-checked delivery.
        val owner = request.tag(OwnerSession::class.java)
        // Same wrapper as enqueueWithOwner, but with a different last argument.
        RealCall(client, request, false).enqueue(
            HttpJsonCallback(this, callback, owner, 1))
    }

    /**
     * Enqueue call and return the call handle so it can be cancelled.
     */
    fun enqueueForResult(
        client: OkHttpClient, request: Request,
        callback: TokenCallback
    ): RealCall {
        val owner = request.tag(OwnerSession::class.java)
        // The handle is returned so a screen can cancel the call; CoachErrorHandler receives the
        // request's owner for the result.
        val apiRequest = RealCall(client, request, false)
        apiRequest.enqueue(CoachErrorHandler(
            20, this, callback, owner, false))
        return apiRequest
    }

    fun fetchLimited(
        path: String,
        uid: Long, session: String?, maxBytes: Int, callback: TokenCallback
    ): RealCall? {
        // Accepts limits from 1 byte to 16,777,216 bytes (16 MiB); anything else fails before any
        // owner lookup.
        if (maxBytes <= 0 || maxBytes > 16777216) {
            callback.onError("invalid response limit")
            return null
        }
        val owner = ownerMatching(uid, session)
        if (owner == null) {
            callback.onError("authenticated owner changed before request")
            return null
        }
        val request = Request.Builder().url(baseUrl + path)
            .tag(OwnerSession::class.java, owner)
            .header("Accept", "application/json").get().build()
        val apiRequest = RealCall(
            sessionClient, request, false)
        // RankFetcher receives maxBytes together with the owner and reads the response body within
        // that limit.
        apiRequest.enqueue(RankFetcher(this, callback, owner, maxBytes))
        return apiRequest
    }

    fun getWithOwnerResult(
        path: String,
        uid: Long, session: String?, callback: TokenCallback
    ): RealCall? {
        val owner = ownerMatching(uid, session)
        if (owner == null) {
            callback.onError("authenticated owner changed before request")
            return null
        }
        val request = Request.Builder().url(baseUrl + path)
            .tag(OwnerSession::class.java, owner).get().build()
        return enqueueForResult(sessionClient, request, callback)
    }

    fun fetchCached(
        context: Context,
        path: String,
        ownerId: Long, expectedSession: String?, listener: StatusListener
    ) {
        // A stale owner or session reaches fetchCachedForOwner as null and ends in its onError,
        // not in an exception.
        fetchCachedForOwner(context, path, ownerMatching(ownerId, expectedSession),
            listener)
    }

    // The same calls under the names other screens use for them.

    /** The credential store of the installation identity. */
    @JvmField val identityStore: IdentityStore = credentialRepository

    /** The client that follows redirects, for requests built by the caller. */
    val httpClient: OkHttpClient get() = apiClient

    /**
     * The methods from here to refreshUnauthenticated forward to the methods above with their
     * arguments unchanged.
     */
    fun getAuthenticatedOwner(): OwnerSession? = currentOwner()

    /**
     * These three names share the same pending queue, so calls made through any of them are
     * coalesced together.
     */
    fun authenticate(owner: OwnerSession, callback: BindingAuthCallback) =
        ensureInstallationCredential(owner, callback)

    fun ensureAuthorized(owner: OwnerSession, callback: AuthCallback) =
        ensureInstallationCredential(owner, callback)

    fun runAuthorized(owner: OwnerSession, callback: AuthCallback) =
        ensureInstallationCredential(owner, callback)

    fun getForSession(path: String, owner: Long, session: String?, callback: JsonCallback2) =
        getWithOwner(path, owner, session, callback)

    fun getWithOwnerKey(path: String, owner: Long, session: String?, callback: JsonCallback2) =
        getWithOwner(path, owner, session, callback)

    fun getWithContext(context: Context, path: String, ownerId: Long, session: String?,
                       listener: StatusListener) =
        fetchCached(context, path, ownerId, session, listener)

    fun navigateWithOwnerPayload(path: String, uid: Long, callback: TokenCallback) =
        getWithOwnerId(path, uid, callback)

    /**
     * The same as getJson and download apart from argument order: getJson takes the session before
     * the uid.
     */
    fun get(path: String, uid: Long, session: String?, callback: TokenCallback): RealCall? =
        getWithOwnerResult(path, uid, session, callback)

    fun getJson(path: String, session: String?, uid: Long, callback: TokenCallback): RealCall? =
        getWithOwnerResult(path, uid, session, callback)

    fun download(path: String, uid: Long, session: String?, callback: TokenCallback): RealCall? =
        getWithOwnerResult(path, uid, session, callback)

    /**
     * Unlike the three-argument post, this one checks the session token and sends through
     * sessionClient.
     */
    fun post(path: String, body: JSONObject, owner: Long, session: String?, callback: JsonCallback2) =
        postToSession(path, body, owner, session, callback)

    /** Updates fields of a resource, e.g. the accepted terms on "/me". */
    fun sendJson(path: String, body: JSONObject, owner: Long, session: String?, callback: JsonCallback2) =
        patchWithOwner(path, body, owner, session, callback)

    /**
     * Keeps the nullable callback of deleteResource, so a caller may send a delete without a
     * callback.
     */
    fun delete(path: String, owner: Long, session: String?, callback: JsonCallback2?) =
        deleteResource(path, owner, session, callback)

    fun send(
        method: String, path: String, body: JSONObject, owner: Account?,
        expectedSession: String?, requestOwner: Long, callback: JsonCallback2
    ) = sendAgentRequest(method, path, body, owner, expectedSession, requestOwner, callback)

    fun refreshUnauthenticated(path: String, callback: TokenCallback) =
        getUnauthenticatedResult(path, callback)

    /**
     * Shared constants and factory methods; the single instance lives here as well.
     */
    companion object {
        @JvmField val JSON_MEDIA_TYPE: MediaType =
            "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun ensureRequestId(method: String, path: String, body: JSONObject) {
            val operation = CoachUtils.parseAgentOperation(method, path, body) ?: return
            if (operation.cadenceSupported) return
            val identityKeys = arrayOf(
                "client_request_id", "client_action_id", "client_execution_id",
                "client_checkin_id", "event_id", "retry_message_id")
            // Any existing non-empty identity key, such as event_id, leaves the body untouched, so
            // a retry keeps its original id.
            if (identityKeys.any { key -> body.optString(key, "").isNotEmpty() }) return
            try {
                body.put("client_request_id", UUID.randomUUID().toString())
            } catch (error: JSONException) {
                // A failed put becomes IllegalArgumentException, which the calling request method
                // does not catch.
                throw IllegalArgumentException("agent request identity not stored", error)
            }
        }

        @JvmStatic
        fun getInstance(session: SessionManager?): CoachApiClient {
            if (instance == null) {
                synchronized(CoachApiClient::class.java) {
                    if (instance == null) {
                        // A null session on the first call fails here with a NullPointerException
                        // and leaves no instance behind.
                        instance = CoachApiClient(session!!)
                    }
                }
            }
            return instance!!
        }

        @Volatile
        private var instance: CoachApiClient? = null

        // Four more names for getInstance, each sharing the same single instance.
        @JvmStatic fun from(session: SessionManager?): CoachApiClient = getInstance(session)
        @JvmStatic fun forSession(session: SessionManager?): CoachApiClient = getInstance(session)
        @JvmStatic fun of(session: SessionManager?): CoachApiClient = getInstance(session)
        @JvmStatic fun get(session: SessionManager?): CoachApiClient = getInstance(session)

        // The instance calls above as statics taking the client, the form the Java callbacks use.
        @JvmStatic
        fun attachOwner(client: CoachApiClient, requestBuilder: Request.Builder, owner: OwnerSession) =
            client.attachOwner(requestBuilder, owner)

        // Static forms of the instance calls, each taking the client as its first argument and
        // passing the rest unchanged.
        @JvmStatic
        fun applyInstallationHeaders(client: CoachApiClient, requestBuilder: Request.Builder, installation: NamePair) =
            client.addInstallationHeaders(requestBuilder, installation)

        @JvmStatic
        fun enqueueWithOwner(client: CoachApiClient, request: Request, callback: JsonCallback2) =
            client.enqueueWithOwner(request, callback)

        @JvmStatic
        fun canRetainOwner(client: CoachApiClient, owner: OwnerSession?, statusCode: Int): Boolean =
            client.canRetainOwner(owner, statusCode)

        // Delivers the credential result to all queued callers and clears the pending flag so the
        // next caller can send a new request.
        @JvmStatic
        fun deliverInstallationIdentity(client: CoachApiClient, credential: NamePair?, message: String?) =
            client.flushPendingInstallation(credential, message)
    }

}

/** The former name of [CoachApiClient]. */
typealias ApiClient = CoachApiClient
