/*
 * Holds one signed-in account's identity and token, and performs the JSON and byte requests for
 * that account's cloud routes. Construction snapshots the user id, token and session change count,
 * checks the base URL, and builds an HTTP client with an interceptor that rejects traffic once the
 * snapshot is stale. fetchBytes runs each call and rechecks the session and a cancel generation
 * before execute, after the response and after reading. listRoutes needs lastRefreshNanos set by a
 * caller within MAX_AGE_NANOS, then builds the URL with buildRequest and checks each item with
 * parseRoute.
 */
package app.session

import app.route.ControlCharPredicate
import app.route.RouteUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Snapshots the signed-in account and token used by cloud-route operations.
 * Requests go through an HTTP client without redirects or retries and with bounded timeouts.
 */
internal class CloudRouteClient @Throws(IOException::class) constructor(
    private val session: SessionChangeWatcher,
    baseClient: OkHttpClient,
) : AutoCloseable {
    /**
     * userId, epoch and token are captured once here; isSessionValid compares them against the
     * live store, so any later login change invalidates this instance.
     */
    private val userId: Long
    private val epoch: Long
    private val token: String
    private val baseUrl: HttpUrl
    private val httpClient: OkHttpClient
    /**
     * Calls currently executing, so cancelInFlight can cancel every one of them.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<Call>()
    /**
     * Cancel counter: fetchBytes records its value before a call and aborts whenever it has
     * changed, even if the call itself finished.
     */
    private val generation = AtomicLong()

    @Volatile
    private var closed: Boolean = false

    /**
     * nanoTime of the last refresh as set by callers; 0 means never refreshed, which both
     * freshness checks treat as stale.
     */
    @Volatile
    @JvmField var lastRefreshNanos = 0L

    /**
     * When true, parseRoute rejects items without publication fields, and isCacheFresh reports
     * fresh only when this is set.
     */
    @Volatile
    @JvmField var publicRequired = false

    init {
        val store = session.store
        userId = store.userId
        val accessToken = store.token
        epoch = session.changeCount.get()
        // trim { it <= ' ' } strips spaces and ASCII control characters, so a token made only of
        // these is rejected like a missing one, as is the literal "guest-local".
        if (userId <= 0L || accessToken == null || accessToken.trim { it <= ' ' }.isEmpty() || "guest-local" == accessToken) {
            throw IOException("请登录后使用我的云端路线；游客路线保留在本机")
        }
        token = accessToken
        // The trailing slash makes relative paths resolve beneath the last segment instead of
        // replacing it.
        val parsed = ("https://cloud.example/api/coach-svc" + "/").toHttpUrl()
        baseUrl = parsed
        if (
            !parsed.username.isEmpty() ||
            !parsed.password.isEmpty() ||
            parsed.query != null ||
            parsed.fragment != null ||
            (!parsed.isHttps && parsed.host != "127.0.0.1" && parsed.host != "localhost")
        ) throw IOException("云端地址配置无效")
        // With redirects and retries disabled, a request carrying the bearer header goes to
        // exactly one URL, at most once; callTimeout caps the whole call at 45 s.
        httpClient = baseClient.newBuilder().apply {
            followRedirects(false)
            followSslRedirects(false)
            retryOnConnectionFailure(false)
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            callTimeout(45, TimeUnit.SECONDS)
            addInterceptor(RequestInterceptor(this@CloudRouteClient))
        }.build()
    }

    /**
     * Any bump of changeCount fails this check, even when the user id and token are unchanged.
     */
    val isSessionValid: Boolean
        get() = !closed && userId == session.store.userId && epoch == session.changeCount.get() &&
            token == session.store.token

    fun ensureLoggedIn() {
        if (!isSessionValid) throw IOException("登录状态已变化，请重新打开我的云端路线")
    }

    fun isCacheFresh(): Boolean {
        // age >= 0 rejects a stamp later than now; e.g. a refresh 6 minutes ago exceeds the
        // 5-minute MAX_AGE_NANOS and is stale.
        val age = System.nanoTime() - lastRefreshNanos
        return isSessionValid && publicRequired && lastRefreshNanos != 0L && age >= 0 && age <= MAX_AGE_NANOS
    }

    fun cancelInFlight() {
        // Bumping first means a fetch that registers after the forEach still sees the new
        // generation at its next check.
        generation.incrementAndGet()
        inFlight.forEach(Call::cancel)
    }

    override fun close() {
        // Setting closed first makes isSessionValid false before calls are cancelled, so the
        // interceptor refuses any request that races the close.
        closed = true
        cancelInFlight()
        session.close()
    }

    fun fetchBytes(
        plan: Request,
        @Suppress("SameParameterValue") maxBytes: Int,
    ): ByteArray {
        ensureLoggedIn()
        // This holds the generation number, not a Call.
        val call = generation.get()
        val request = httpClient.newCall(plan)
        // Registered before execute, so a concurrent cancelInFlight can abort it; the finally
        // block always deregisters.
        inFlight += request
        try {
            ensureLoggedIn()
            if (call != generation.get()) throw IOException("操作已取消")
            request.execute().use { response ->
                ensureLoggedIn()
                if (call != generation.get()) throw IOException("操作已取消")
                // Each non-2xx status becomes an IOException with a user-facing message; 400 and
                // 422 share one text.
                if (!response.isSuccessful) {
                    throw IOException(
                        when (response.code) {
                            400 -> "GPX 或名称未通过服务器校验，请检查后重试"
                            401 -> "登录已失效，请重新登录后打开云端路线"
                            403 -> "当前账号无权执行此操作"
                            409 -> "云端路线状态冲突，或上传标识与原请求冲突/已删除；请刷新后重试"
                            422 -> "GPX 或名称未通过服务器校验，请检查后重试"
                            413 -> "GPX 超过云端 5 MiB 限额，本地文件保留"
                            503 -> "云端服务暂不可用或待升级，请稍后刷新；本地路线保留"
                            404 -> "服务器待升级，或该云端路线已不存在；请刷新，本地路线保留"
                            else -> "云端操作未确认（HTTP ${response.code}），请刷新列表检查后重试"
                        },
                    )
                }
                val body = response.body
                // contentLength is -1 when unknown and passes here; readLimited then enforces the
                // same limit while streaming.
                if (body == null || body.contentLength() > maxBytes) throw IOException("服务器响应为空或过大")
                val data = readLimited(body.byteStream(), maxBytes)
                ensureLoggedIn()
                if (call != generation.get()) throw IOException("操作已取消")
                return data
            }
        } finally {
            inFlight -= request
        }
    }

    fun fetchJson(
        plan: Request,
        maxBytes: Int,
    ): JSONObject {
        try {
            // The body is decoded as UTF-8; a JSONException becomes an IOException, so callers
            // handle a single exception type.
            return JSONObject(String(fetchBytes(plan, maxBytes), StandardCharsets.UTF_8))
        } catch (e: JSONException) {
            throw IOException("服务器响应不是有效 JSON", e)
        }
    }

    fun listRoutes(
        @Suppress("SameParameterValue") offset: Int,
    ): PagedList<CloudRoute> {
        ensureRecentRefresh()
        // offset must fall within 0..1,000,000 or the request is not sent.
        if (offset !in 0..1_000_000) throw IOException("分页位置无效，请刷新")
        val request = buildRequest("library/me/routes?limit=20&offset=" + offset)
        request.get()
        val data = fetchJson(request.build(), 512 * 1024)
        return try {
            val items = data.getJSONArray("items")
            val pageOffset = data.getInt("offset")
            val limit = data.getInt("limit")
            val total = data.getInt("total")
            val hasMore = data.getBoolean("has_more")
            // Example: offset 20 with 5 items needs offset 20, limit 20 and total at least 25;
            // has_more with zero items is rejected.
            if (
                pageOffset != offset || limit != 20 ||
                items.length() > 20 || total < offset + items.length() ||
                hasMore && items.length() == 0
            ) throw IOException("云端路线分页响应无效")
            val result = ArrayList<CloudRoute>(items.length())
            // Duplicate ids within one page fail the whole page instead of being skipped.
            val seen = HashSet<Long>()
            repeat(items.length()) { index ->
                val route = parseRoute(items.getJSONObject(index))
                if (!seen.add(route.id)) throw IOException("云端路线列表含重复记录，请刷新")
                result += route
            }
            // The next offset is offset plus items received, e.g. 20 + 5 = 25.
            PagedList(result, offset + items.length(), total, hasMore)
        } catch (e: JSONException) {
            throw IOException("云端路线列表响应无效", e)
        }
    }

    fun ownerKey(): String = "user:" + userId

    fun parseRoute(item: JSONObject): CloudRoute {
        try {
            val id = item.getLong("id").also { requireRouteId(it) }
            // Any item owned by a different user id than the snapshot aborts parsing.
            if (item.getLong("created_by_user_id") != userId) throw IOException("服务器返回了其他账号的路线，已拒绝处理")
            val name = normalizeName(item.getString("name"))
            val distance = item.getDouble("distance_km")
            if (!distance.isFinite() || distance < 0.0) throw IOException("路线距离无效")
            // Publication counts as present only if is_public is non-null and
            // publication_requested_at exists, even as null.
            val hasPublication = item.has("is_public") && !item.isNull("is_public") &&
                item.has("publication_requested_at")
            if (publicRequired && !hasPublication) {
                throw IOException("服务器未返回路线公开状态，请刷新检查")
            }
            val requestedAt = if (hasPublication && !item.isNull("publication_requested_at")) {
                item.getString("publication_requested_at")
            } else {
                null
            }
            // Missing counts default to 0, the geometry flag is true only for "full_segmented",
            // and is_public is read only when hasPublication.
            return CloudRoute(
                id,
                name,
                distance,
                item.optInt("point_count", 0),
                item.optInt("segment_count", 0),
                "full_segmented" == item.optString("geometry_semantics"),
                item.optString("status", ""),
                hasPublication,
                hasPublication && item.getBoolean("is_public"),
                requestedAt,
            )
        } catch (e: JSONException) {
            throw IOException("云端路线响应无效", e)
        }
    }

    fun buildRequest(path: String): Request.Builder {
        ensureLoggedIn()
        // resolve can produce another host for paths such as "//other/x"; the host, port and
        // scheme checks reject that. The caller sets the HTTP method on the returned builder.
        val url = baseUrl.resolve(path)
        if (url == null || url.host != baseUrl.host || url.port != baseUrl.port || url.scheme != baseUrl.scheme) {
            throw IOException("云端请求地址无效")
        }
        return Request.Builder().apply {
            url(url)
            header("Authorization", "Bearer $token")
            header("Cache-Control", "no-store")
            header("Accept", "application/json, application/gpx+xml")
        }
    }

    fun ensureRecentRefresh() {
        ensureLoggedIn()
        val age = System.nanoTime() - lastRefreshNanos
        // Refreshing is left to callers; this only throws when no refresh stamp exists or it is
        // outside 0..MAX_AGE_NANOS.
        if (lastRefreshNanos == 0L || age < 0 || age > MAX_AGE_NANOS) {
            throw IOException("请先刷新，确认服务器支持云端路线管理")
        }
    }

    // Rejects requests and responses once the account snapshot is no longer current.
    private class RequestInterceptor(private val client: CloudRouteClient) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // The header must match the snapshot token exactly, so a request built without
            // buildRequest is refused.
            if (!client.isSessionValid || request.header("Authorization") !=
                "Bearer " + client.token
            ) throw IOException("登录状态已变化，已取消云端请求")
            val response = chain.proceed(request)
            // A response that arrives after the session changed has its body closed before the
            // throw, so the connection is not held.
            if (!client.isSessionValid) {
                val body = response.body
                if (body != null) {
                    try {
                        body.close()
                    } catch (e: IOException) {
                        throw IOException("登录状态已变化", e)
                    }
                }
                throw IOException("登录状态已变化，已拒绝处理旧会话响应")
            }
            return response
        }
    }

    companion object {
        @JvmField
        val MAX_AGE_NANOS: Long = TimeUnit.MINUTES.toNanos(5L)

        @JvmStatic
        fun validateGpx(bytes: ByteArray?) {
            // 5242880 is 5 × 1024 × 1024 bytes; null and empty input are rejected too.
            if (bytes == null || bytes.isEmpty() || bytes.size > 5242880) {
                throw IOException("云端 GPX 文件需为 1 字节至 5 MiB")
            }
            // The parse result is discarded; only a failure thrown during parsing matters here.
            RouteUtils.parseGpx(ByteArrayInputStream(bytes))
        }

        /**
         * Zero and negative ids are rejected.
         */
        @JvmStatic
        fun requireRouteId(id: Long) {
            if (id <= 0L) throw IOException("路线标识无效")
        }

        @JvmStatic
        fun normalizeName(name: String?): String {
            val trimmed = name?.trim { it <= ' ' } ?: ""
            // Length counts code points, so a surrogate-pair character counts as 1 of the 120.
            if (
                trimmed.isEmpty() ||
                trimmed.codePointCount(0, trimmed.length) > 120 ||
                trimmed.codePoints().anyMatch(ControlCharPredicate())
            ) throw IOException("路线名称需为 1–120 个字符，不能包含控制字符")
            return trimmed
        }

        // Reads the whole stream, failing once more than limit bytes arrive.
        @JvmStatic
        fun readLimited(stream: InputStream?, limit: Int): ByteArray {
            if (stream == null) throw IOException("无法读取文件或服务器响应")
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) return out.toByteArray()
                // The check runs before each write, so exactly limit bytes pass, while one byte
                // more throws without buffering the excess.
                if (out.size() + read > limit) throw IOException("文件或服务器响应超过允许大小")
                out.write(buffer, 0, read)
            }
        }
    }
}
