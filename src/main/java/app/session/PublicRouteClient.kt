/*
 * Fetches one public route-discovery JSON document over a separate OkHttp client and passes it to
 * RecordSupport for parsing. At construction the base address is validated, and the supplied
 * client is rebuilt without interceptors, redirects, retries, authenticators or cookies.
 * fetchDiscovery records the generation, registers its call, and checks for cancellation before
 * and after each stage. close marks the client closed, advances the generation and cancels every
 * registered call, so a fetch still running ends with an IOException.
 */
package app.session

import app.cache.RouteCacheKey as JsonFields
import app.map.RecordSupport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Public HttpClient isolated from credentials and protected redirects/cookies; each fetch is strictly GET/one call/one small JSON.
 */
class PublicRouteClient(
    httpClient: OkHttpClient
) : AutoCloseable {
    val baseUrl: HttpUrl = try {
        // With the trailing slash, relative resolution adds to the path instead of replacing its
        // last segment.
        val expected = "https://routes.example/api/coach-svc" + "/"
        expected.toHttpUrl()
    } catch (exception: IllegalArgumentException) {
        throw IOException("\u516c\u5f00\u8def\u7ebf\u5730\u5740\u914d\u7f6e\u65e0\u6548", exception)
    }
    val client: OkHttpClient = try {
        val baseUri = "https://routes.example/api/coach-svc/".toHttpUrl()
        // Plain HTTP is accepted only for the loopback names. Any other address must be HTTPS and
        // match the expected scheme, host, port and encoded path.
        val safeLocalEndpoint = "http" == baseUrl.scheme &&
                (baseUrl.host == "127.0.0.1" || baseUrl.host == "localhost")
        val sameAuthority = baseUrl.isHttps &&
                baseUrl.scheme == baseUri.scheme &&
                baseUrl.host == baseUri.host &&
                baseUrl.port == baseUri.port &&
                baseUrl.encodedPath == baseUri.encodedPath
        // A user name, password, query or fragment rejects the address even when the authority
        // checks pass.
        if (baseUrl.username.isNotEmpty() ||
            baseUrl.password.isNotEmpty() ||
            baseUrl.query != null ||
            baseUrl.fragment != null ||
            !safeLocalEndpoint && !sameAuthority
        ) {
            throw IOException("\u516c\u5f00\u8def\u7ebf\u5730\u5740\u914d\u7f6e\u65e0\u6548")
        }
        // The builder starts from the caller's client, so its interceptor lists are cleared here
        // to keep that client's hooks out of these calls.
        val builder = httpClient.newBuilder()
        builder.interceptors().clear()
        builder.networkInterceptors().clear()
        // Redirects come back as non-2xx responses and end in httpError.
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        builder.retryOnConnectionFailure(false)
        val authenticator = Authenticator.NONE
        builder.authenticator(authenticator)
        builder.proxyAuthenticator(authenticator)
        builder.cookieJar(CookieJar.NO_COOKIES)
        builder.connectTimeout(15L, TimeUnit.SECONDS)
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)
        builder.callTimeout(45L, TimeUnit.SECONDS)
        builder.build()
    } catch (exception: IllegalArgumentException) {
        throw IOException("\u516c\u5f00\u8def\u7ebf\u5730\u5740\u914d\u7f6e\u65e0\u6548", exception)
    }

    val activeCalls = ConcurrentHashMap.newKeySet<Call>()
    /**
     * A fetch whose recorded generation no longer matches this value counts as cancelled.
     */
    val generation = AtomicLong()
    @Volatile
    var closed = false

    /** Issue one GET for the discovery cell and consume a size-bounded JSON body. */
    @Throws(IOException::class)
    fun fetchDiscovery(key: JsonFields): RouteDetail {
        // The generation is read first, so a close at any later point is caught by
        // checkNotCancelled.
        val requestGeneration = generation.get()
        checkNotCancelled(requestGeneration)
        val source = baseUrl
        val url = source.resolve("library/routes/discovery")
        // A failed resolution and a resolved URL that differs from baseUrl on scheme, host or port
        // both end in the same IOException.
        if (url == null || url.scheme != source.scheme ||
            url.host != source.host || url.port != source.port
        ) {
            throw IOException("\u516c\u5f00\u8def\u7ebf\u8bf7\u6c42\u5730\u5740\u65e0\u6548")
        }

        val urlBuilder = url.newBuilder()
        // addQueryParameter percent-encodes each value. gridMeters is written in decimal, so 250
        // becomes grid_m=250.
        urlBuilder.addQueryParameter("city", key.city as String)
        urlBuilder.addQueryParameter("sport", key.sport as String)
        urlBuilder.addQueryParameter("grid_m", Integer.toString(key.gridMeters))
        val finalUrl = urlBuilder.build()
        val builder = Request.Builder().url(finalUrl)
        builder.get()
        builder.header("Accept", "application/json")
        builder.header("Cache-Control", "no-store")
        val request = builder.build()

        val call = client.newCall(request)
        // The call is registered before the next check, so a close that overlaps this line either
        // cancels the call or is caught by that check.
        activeCalls.add(call)
        try {
            checkNotCancelled(requestGeneration)
            // use closes the response and its body on every path, including the throws inside.
            val responseBytes = call.execute().use { response ->
                checkNotCancelled(requestGeneration)
                if (!response.isSuccessful) throw httpError(response.code)
                val body = response.body
                // contentLength() is -1 when the length is unknown, which passes here and leaves
                // the limit to the running total below.
                if (body == null || body.contentLength() > 2097152L) {
                    throw IOException("\u516c\u5f00\u8def\u7ebf\u54cd\u5e94\u4e3a\u7a7a\u6216\u8fc7\u5927")
                }

                val stream = body.byteStream()
                val responseStream = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    // A running total is checked independently of contentLength(). With 2,095,000 bytes
                    // buffered, an 8,192-byte read makes 2,103,192 and throws. Exactly 2,097,152
                    // bytes is accepted.
                    if (responseStream.size() + read > 2097152) {
                        throw IOException("\u516c\u5f00\u8def\u7ebf\u54cd\u5e94\u8d85\u8fc7\u5141\u8bb8\u5927\u5c0f")
                    }
                    responseStream.write(buffer, 0, read)
                }
                val bytes = responseStream.toByteArray()

                checkNotCancelled(requestGeneration)
                bytes
            }
            val parsed = try {
                // The bytes are decoded as UTF-8. A body that is not a JSON object becomes an
                // IOException with the JSONException as its cause.
                JSONObject(String(responseBytes, StandardCharsets.UTF_8))
            } catch (exception: JSONException) {
                throw IOException("\u516c\u5f00\u8def\u7ebf\u54cd\u5e94\u4e0d\u662f\u6709\u6548 JSON", exception)
            }
            val detail = RecordSupport.parsePublicRouteHeatmap(parsed, key)
            // A close during parsing still discards the parsed result.
            checkNotCancelled(requestGeneration)
            return detail
        } finally {
            // Removing the call on every exit keeps activeCalls to calls still in progress.
            activeCalls.remove(call)
        }
    }

    /**
     * Throws when the client is closed or the generation has moved past the value the caller
     * recorded.
     */
    @Throws(IOException::class)
    fun checkNotCancelled(requestGeneration: Long) {
        if (closed || generation.get() != requestGeneration) {
            throw IOException("\u516c\u5f00\u8def\u7ebf\u52a0\u8f7d\u5df2\u53d6\u6d88")
        }
    }

    override fun close() {
        // Both flags are set before the cancel loop, so a fetch that registers its call after the
        // loop still fails at its next check.
        closed = true
        generation.incrementAndGet()
        for (activeCall in activeCalls) {
            activeCall.cancel()
        }
    }

    companion object {
        /**
         * 400 and 422 share one message, and 404, 413, 429 and 503 each have their own. Any other
         * code, such as 500, gets a message that includes the number.
         */
        @JvmStatic
        fun httpError(code: Int): IOException {
            if (code == 400 || code == 422) return IOException("\u8bf7\u9009\u62e9\u6709\u6548\u7684\u57ce\u5e02\u548c\u8fd0\u52a8\uff0c\u518d\u5237\u65b0\u8def\u7ebf\u70ed\u533a")
            if (code == 404) return IOException("\u516c\u5f00\u8def\u7ebf\u70ed\u533a\u670d\u52a1\u6b63\u5728\u5347\u7ea7\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0")
            if (code == 413) return IOException("\u5f53\u524d\u57ce\u5e02\u8def\u7ebf\u6837\u672c\u8d85\u8fc7\u5c55\u793a\u4e0a\u9650\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            if (code == 429) return IOException("\u8def\u7ebf\u8bf7\u6c42\u8f83\u591a\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0")
            if (code == 503) return IOException("\u516c\u5f00\u8def\u7ebf\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0")
            return IOException(
                "\u516c\u5f00\u8def\u7ebf\u52a0\u8f7d\u672a\u5b8c\u6210\uff08HTTP $code\uff09\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5"
            )
        }
    }
}
