/*
 * Provides static helpers of several kinds: it picks the newest plausible cached location fix,
 * checks sport types and local run records, sends policy acceptance to the coach API,
 * canonicalizes host names (parsing IPv6 by hand), finds a writable storage directory, builds
 * comparators, lists and a worker thread pool, renders an icon to PNG, and runs a block under a
 * shared lock. Storage lookup goes from findWritableStorage through listAppStorageDirs or
 * listExternalStorage, and every candidate directory is probed by isWritableDir. Host handling
 * goes from canonicalizeHost into parseIpv6Address. runSynchronized shares AppUtils.dataBusy and
 * two monitors with other code, so their lock order matters. The instance side is a set of
 * overridable callbacks with neutral defaults.
 */
package app.di

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.intercom.DelayedAction
import app.backup.AppUtils
import app.backup.LocalBackupManager
import app.coach.CoachErrorHandler
import app.session.Account
import app.session.CoachApiClient
import app.session.JsonCallback2
import app.session.SessionManager
import app.storage.StorageVolume
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.NutritionSaveCallback
import com.example.relay_apk.ui.RunShareHelper
import kotlinx.coroutines.runBlocking
import okhttp3.internal.parseHexDigit
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.net.IDN
import java.net.InetAddress
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.Scanner
import java.util.StringTokenizer
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses must implement onResultReceived and createIntent. Every other instance member is open
 * and has a neutral default: it does nothing or returns null, 0, false, or its input unchanged.
 */
abstract class StorageLocationUtils {
    companion object {

        /**
         * 交错合并两个字符串，first 的长度必须等于 second 或比它多 1
         */
        @JvmStatic
        fun interleave(first: String, second: String): String {
            // diff must be 0 or 1. For example, ("abc","xy") gives diff 1 and is accepted, and
            // ("ab","xyz") gives -1 and throws.
            val diff = first.length - second.length
            if (diff < 0 || diff > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            // The capacity equals the exact output length, so the builder never has to grow.
            val builder = StringBuilder(first.length + second.length)
            // Characters alternate starting with first. ("abc","xy") yields "axbyc", and
            // ("ab","xy") yields "axby".
            for (i in 0 until first.length) {
                builder.append(first[i])
                // When first is one character longer, its last character has no partner, and this
                // check skips the missing index of second.
                if (second.length > i) {
                    builder.append(second[i])
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun inspectHintParents(info: EditorInfo, connection: InputConnection?, view: TextView) {
            if (connection != null && info.hintText == null) {
                // 沿着父视图向上遍历
                var parent: ViewParent? = view.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        @JvmStatic
        fun getBestLastLocation(context: Context?): Location? {
            // A null context, a missing permission or a missing location service each make the
            // method return null without querying any provider.
            if (context == null) return null
            // Either permission is enough to continue. The method returns null only when both fine
            // and coarse location are denied.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return null

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                ?: return null
            // The order of providers only breaks ties. The strict comparison below keeps the
            // earlier provider when two fixes have the same elapsedRealtimeNanos, so GPS wins a
            // tie.
            val providers = arrayOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            )
            // 在有效的缓存位置中取最新的一个
            var best: Location? = null
            for (provider in providers) {
                try {
                    // getLastKnownLocation can throw SecurityException or
                    // IllegalArgumentException, for example for a provider the device lacks. Both
                    // are caught below, and that provider is simply skipped.
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location != null && location.hasAccuracy()) {
                        val latitude = location.latitude
                        val longitude = location.longitude
                        val accuracy = location.accuracy.toDouble()
                        val fixNanos = location.elapsedRealtimeNanos
                        // Age is measured on two clocks: the monotonic elapsed-realtime clock and
                        // the wall clock. A fix must pass both checks.
                        val ageNanos = SystemClock.elapsedRealtimeNanos() - fixNanos
                        val fixTime = location.time
                        val ageMs = System.currentTimeMillis() - fixTime
                        // A fix is kept only if its coordinates are finite and in range, its
                        // accuracy is finite, positive and at most 3,000 m, and it is at most ten
                        // minutes old. The wall-clock age may be as low as -5,000 ms to tolerate
                        // small clock skew. For example, a fix 4 minutes old with 50 m accuracy
                        // passes, while one with 3,500 m accuracy or 11 minutes of age is dropped.
                        if (latitude.isFinite() && longitude.isFinite()
                            && abs(latitude) <= 90.0 && abs(longitude) <= 180.0
                            && accuracy.isFinite() && accuracy > 0.0 && accuracy <= MAX_GPS_ACCURACY_METERS
                            && fixNanos > 0L && fixTime > 0L
                            && ageNanos in 0L..MAX_GPS_CACHE_AGE_NANOS
                            && ageMs in (-5_000L)..MAX_GPS_CACHE_AGE_MS
                        ) {
                            // Among the valid fixes, the one with the largest elapsedRealtimeNanos
                            // (the most recent) wins.
                            if (best == null || location.elapsedRealtimeNanos > best.elapsedRealtimeNanos) {
                                best = location
                            }
                        }
                    }
                } catch (e: SecurityException) {
                } catch (e: IllegalArgumentException) {
                }
            }
            // The Location(Location) constructor copies the chosen fix, so the caller gets a new
            // object instead of the instance the manager returned. No valid fix gives null.
            return best?.let(::Location)
        }

        /**
         * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
         */
        internal const val MAX_GPS_CACHE_AGE_MS = 10 * 60 * 1000L
        /**
         * The same ten minutes in nanoseconds: 600 × 10^9 = 600,000,000,000. The L suffix keeps
         * the product in Long arithmetic.
         */
        internal const val MAX_GPS_CACHE_AGE_NANOS = 10 * 60 * 1_000_000_000L
        /**
         * This is the upper bound on the accuracy radius in metres. The lower bound is exclusive 0
         * and is checked inline.
         */
        internal const val MAX_GPS_ACCURACY_METERS = 3_000.0

        // The forms other classes call these functions by.
        @JvmStatic
        fun isOutdoorActivity(type: String?): Boolean = isOutdoorSportType(type)

        /**
         * A null owner short-circuits to false, so the database is only consulted when an owner is
         * known.
         */
        @JvmStatic
        fun isRunSynced(localId: Long, startedAtEpochMs: Long, context: Context, owner: String?): Boolean =
            owner != null && isRunReferenceValid(localId, startedAtEpochMs, context, owner)

        @JvmStatic
        fun renderSportIcon(context: Context): ByteArray = renderAppIconPng(context)

        @JvmStatic
        fun submitPrivacyAccept(context: Context, sessionManager: SessionManager, callback: JsonCallback2) =
            submitPolicyAcceptance(context, sessionManager, callback)

        @JvmStatic
        fun isOutdoorSportType(type: String?): Boolean {
            // The match is exact and case-sensitive against four literal strings. Null or any
            // other value, such as "Running", gives false.
            return "running" == type || "cycling" == type || "hiking" == type || "trail_running" == type
        }

        /**
         * 向服务器提交已接受的隐私政策和用户协议版本
         */
        @JvmStatic
        fun submitPolicyAcceptance(context: Context, sessionManager: SessionManager, callback: JsonCallback2) {
            // Checks run in a fixed order: local privacy acceptance, then a signed-in account,
            // then account validity together with terms acceptance. The first check that fails
            // reports through callback.onError and sends nothing.
            if (!RunShareHelper.hasAcceptedPrivacyPolicy(context)) {
                callback.onError("\u8bf7\u5148\u9605\u8bfb\u5e76\u540c\u610f\u65b0\u7248\u9690\u79c1\u653f\u7b56")
                return
            }
            val account = Account.from(sessionManager)
            if (account == null) {
                callback.onError("\u8bf7\u5148\u767b\u5f55\u8fd0\u52a8\u5927\u5e08\u8d26\u53f7")
                return
            }
            // Both conditions must hold to send the request. If either fails, control falls
            // through to the terms error reported at the end.
            if (account.isValid(sessionManager) && RunShareHelper.hasAcceptedTerms(context)) {
                val client = CoachApiClient.getInstance(sessionManager)
                val userId = account.userId
                val token = account.token
                // Results of the request, and the local JSON failure below, both go through this
                // handler instead of straight to callback.
                val resultHandler = CoachErrorHandler(account, sessionManager, callback, 21)
                try {
                    // The body posted to "/me" carries the literal version numbers 7 and 5. Both
                    // the handler and DelayedAction receive the same userId.
                    client.sendJson(
                        "/me",
                        JSONObject().put("accepted_privacy_v", 7).put("accepted_terms_v", 5),
                        userId,
                        token,
                        DelayedAction(userId, resultHandler, 4)
                    )
                } catch (e: JSONException) {
                    // JSONObject.put can declare JSONException. If it is thrown here, no request
                    // is sent and the error goes through resultHandler like a server failure
                    // would.
                    resultHandler.onError("\u65e0\u6cd5\u63d0\u4ea4\u9690\u79c1\u653f\u7b56\u7248\u672c")
                }
                return
            }
            // This is reached when the account exists but either isValid is false or the terms
            // have not been accepted locally.
            callback.onError("\u8bf7\u5148\u9605\u8bfb\u5e76\u540c\u610f\u65b0\u7248\u7528\u6237\u534f\u8bae")
        }

        /**
         * 规范化主机名：IPv6 地址转为压缩形式，域名转为小写 ASCII；无效时返回 null
         */
        @JvmStatic
        fun canonicalizeHost(host: String): String? {
            // Any colon marks the host as an IPv6 literal. Domain names never reach the IDN branch
            // if they contain ':'.
            if (host.contains(":")) {
                // IPv6 地址，可能带方括号
                val inetAddress = (if (host.startsWith("[") && host.endsWith("]")) {
                    parseIpv6Address(1, host.length - 1, host)
                } else {
                    parseIpv6Address(0, host.length, host)
                }) ?: return null
                // parseIpv6Address returns InetAddress.getByAddress of 16 bytes. For an
                // IPv4-mapped address, Java hands back a 4-byte Inet4Address, which is why both
                // sizes are handled.
                val address = inetAddress.address
                if (address.size == 16) {
                    // 找出最长的连续全零组（至少两组），用 "::" 压缩
                    var longestRunOffset = -1
                    var longestRunLength = 0
                    var i = 0
                    while (i < address.size) {
                        var j = i
                        // i always starts at an even offset, so j stays even and j+1 is at most
                        // 15. The scan steps one group (two bytes) at a time.
                        while (j < 16 && address[j].toInt() == 0 && address[j + 1].toInt() == 0) {
                            j += 2
                        }
                        val runLength = j - i
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = i
                            longestRunLength = runLength
                        }
                        // Skipping j+2 jumps past the group that ended the run. That group is
                        // nonzero, or j is 16, so no run can start there.
                        i = j + 2
                    }
                    val result = Buffer()
                    i = 0
                    while (i < address.size) {
                        // Reaching the run writes a single ':'. The preceding group's ':' or the
                        // next group's leading ':' supplies the second colon, so
                        // 2001:db8:0:0:0:0:0:1 prints as "2001:db8::1" and a run at offset 0
                        // prints as "::1".
                        if (i == longestRunOffset) {
                            result.writeByte(':'.code)
                            i += longestRunLength
                            // When the run extends to the last byte, nothing follows to add the
                            // second colon, so it is written here. For example, 1:0:0:0:0:0:0:0
                            // prints as "1::".
                            if (i == 16) {
                                result.writeByte(':'.code)
                            }
                        } else {
                            if (i > 0) {
                                result.writeByte(':'.code)
                            }
                            // The two bytes combine big-endian into one group. The 0xff masks stop
                            // sign extension of negative bytes, so 0xfe,0x80 gives 0xfe80.
                            val group = (address[i].toInt() and 0xff) shl 8 or (address[i + 1].toInt() and 0xff)
                            // The group is written as hex without leading zeros. For example,
                            // 0x0db8 prints as "db8", and a single zero group prints as "0".
                            result.writeHexadecimalUnsignedLong(group.toLong())
                            i += 2
                        }
                    }
                    return result.readUtf8()
                }
                // A 4-byte address can only come from the IPv4-mapped case above. Any other size
                // is treated as impossible.
                if (address.size != 4) {
                    throw AssertionError("Invalid IPv6 address: '$host'")
                }
                return inetAddress.hostAddress
            }
            try {
                // IDN.toASCII throws IllegalArgumentException for labels it cannot convert, which
                // is caught below as null. Locale.US keeps the lowercasing free of locale-specific
                // case rules.
                val result = IDN.toASCII(host).lowercase(Locale.US)
                // An empty converted name counts as invalid.
                if (result.isEmpty()) {
                    return null
                }
                for (c in result) {
                    // The name is rejected if it contains control characters (up to 0x1f), DEL or
                    // anything non-ASCII, or any of the characters space # % / : ? @ [ \ ].
                    if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                        return null
                    }
                }
                return result
            } catch (e: IllegalArgumentException) {
                return null
            }
        }

        @JvmStatic
        fun requireNoNullElements(count: Int, array: Array<out Any?>) {
            // Only the first count entries are checked, so nulls beyond count are allowed.
            for (i in 0 until count) {
                if (array[i] == null) {
                    // The capacity covers the 9 characters of "at index " plus the digits of i.
                    // Index 12, for example, gives the message "at index 12".
                    val message = StringBuilder(i.toString().length + 9).append("at index ").append(i).toString()
                    throw NullPointerException(message)
                }
            }
        }

        @JvmStatic
        fun newWorkerExecutor(isTaskExecutor: Boolean): ExecutorService {
            // WorkManager's default thread factory: threads named "WM.task-N" or "androidx.work-N".
            val threadCount = java.util.concurrent.atomic.AtomicInteger(0)
            // Each executor gets its own counter, so thread names start at 1 per pool. The prefix
            // depends only on isTaskExecutor.
            val factory = java.util.concurrent.ThreadFactory { runnable ->
                Thread(runnable, (if (isTaskExecutor) "WM.task-" else "androidx.work-") + threadCount.incrementAndGet())
            }
            // The thread count is clamped to between 2 and 4. With 8 processors, min(7,4)=4 gives
            // 4 threads. With 2 processors, min(1,4)=1 is raised to 2.
            return Executors.newFixedThreadPool(
                max(2, min(Runtime.getRuntime().availableProcessors() - 1, 4)),
                factory
            )
        }

        @JvmStatic
        fun freeze(builder: MutableList<Any?>): List<Any?> {
            // An empty builder maps to the shared emptyList(). Otherwise the result is an
            // unmodifiable view over builder itself, so later changes to builder show through it.
            return if (builder.size <= 0) emptyList() else Collections.unmodifiableList(builder)
        }

        @JvmStatic
        fun compareNullable(first: Comparable<*>?, second: Comparable<*>?): Int {
            // Identical references, including two nulls, compare equal without calling compareTo.
            if (first === second) {
                return 0
            }
            // Null sorts before any non-null value.
            if (first == null) {
                return -1
            }
            if (second == null) {
                return 1
            }
            // The cast is unchecked. Values of unrelated types reach compareTo and fail there with
            // ClassCastException instead of being ordered.
            @Suppress("UNCHECKED_CAST")
            return (first as Comparable<Any>).compareTo(second)
        }

        @JvmStatic
        fun compareBySelectors(first: Any?, second: Any?, selectors: Array<out (Any?) -> Any?>): Int {
            // The selectors work as successive sort keys. Each is applied to both values, and the
            // first key that differs decides the result. If no key differs, the result is 0.
            for (selector in selectors) {
                // Each selector must return a Comparable or null. Anything else fails this cast
                // with ClassCastException.
                val diff = compareNullable(selector(first) as Comparable<*>?, selector(second) as Comparable<*>?)
                if (diff != 0) {
                    return diff
                }
            }
            return 0
        }

        @JvmStatic
        fun newBuilder(): MutableList<Any?> {
            // This is the mutable builder that freeze turns into a read-only list.
            return ArrayList(10)
        }

        /**
         * 解析 input 中 [start, end) 范围内的 IPv6 地址，格式无效时返回 null
         */
        @JvmStatic
        fun parseIpv6Address(start: Int, end: Int, input: String): InetAddress? {
            // b is the next byte to write, compress is the byte offset where "::" was seen (-1 if
            // none), and groupOffset is where the current group's hex digits start.
            val address = ByteArray(16)
            var pos = start
            var b = 0
            var compress = -1
            var groupOffset = -1
            outer@ while (pos < end) {
                // Sixteen bytes already written with input still remaining means too many groups.
                if (b == 16) {
                    return null
                }
                val next = pos + 2
                // For "::", the method reserves one zero group (b += 2) and records the offset.
                // The final shift moves the groups written after it to the end of the array.
                if (next <= end && input.startsWith("::", pos)) {
                    // "::" 只能出现一次
                    if (compress != -1) {
                        return null
                    }
                    b += 2
                    compress = b
                    // "::" at the very end, as in "1::", leaves nothing more to parse.
                    if (next == end) {
                        break
                    }
                    groupOffset = next
                } else {
                    // Every group after the first must be preceded by a single ':'. A '.' instead
                    // means the previous group was really the first part of a dotted IPv4 tail.
                    if (b != 0) {
                        if (!input.startsWith(":", pos)) {
                            if (input.startsWith(".", pos)) {
                                // 末尾为 IPv4 形式，写入最后四个字节
                                var ipv4Offset = b - 2
                                val ipv4Start = ipv4Offset
                                var partStart = groupOffset
                                while (partStart < end) {
                                    if (ipv4Offset == 16) {
                                        return null
                                    }
                                    // Every part after the first must be preceded by a '.'.
                                    if (ipv4Offset != ipv4Start) {
                                        if (input[partStart] != '.') {
                                            return null
                                        }
                                        partStart++
                                    }
                                    var value = 0
                                    var partEnd = partStart
                                    while (partEnd < end) {
                                        val c = input[partEnd]
                                        if (c < '0' || c > '9') {
                                            break
                                        }
                                        // This check rejects leading zeros: once value is 0, any
                                        // further digit fails. "0" is accepted, but "01" gives
                                        // null.
                                        if (value == 0 && partStart != partEnd) {
                                            return null
                                        }
                                        value = value * 10 + (c - '0')
                                        // Each part must fit in one byte, so "256" gives null.
                                        if (value > 255) {
                                            return null
                                        }
                                        partEnd++
                                    }
                                    if (partEnd - partStart == 0) {
                                        return null
                                    }
                                    address[ipv4Offset] = value.toByte()
                                    ipv4Offset++
                                    partStart = partEnd
                                }
                                // The tail must fill exactly four bytes: ipv4Offset went from b-2
                                // to b+2. It adds two bytes beyond b and ends parsing. Three or
                                // five parts fall through to null.
                                if (ipv4Offset == b + 2) {
                                    b += 2
                                    break@outer
                                }
                            }
                            return null
                        }
                        // This skips the single ':' separator. The first group (b == 0) has none.
                        pos++
                    }
                    groupOffset = pos
                }
                pos = groupOffset
                var value = 0
                while (pos < end) {
                    // parseHexDigit returns -1 for a non-hex character, which ends the group.
                    val digit = input[pos].parseHexDigit()
                    if (digit == -1) {
                        break
                    }
                    value = (value shl 4) + digit
                    pos++
                }
                val groupLength = pos - groupOffset
                // A group needs 1 to 4 hex digits. "12345" or an empty group between colons gives
                // null.
                if (groupLength == 0 || groupLength > 4) {
                    return null
                }
                // The 16-bit group is stored big-endian across two bytes.
                address[b++] = (value ushr 8 and 0xff).toByte()
                address[b++] = (value and 0xff).toByte()
            }
            if (b != 16) {
                // Fewer than 16 bytes without "::" means too few groups.
                if (compress == -1) {
                    return null
                }
                // The bytes written after "::" move to the end, and the gap is zero-filled. For
                // "1::2", b is 6 and compress is 4: bytes 4–5 move to 14–15, and bytes 4–13 become
                // zero.
                val tail = b - compress
                System.arraycopy(address, compress, address, 16 - tail, tail)
                Arrays.fill(address, compress, 16 - b + compress, 0.toByte())
            }
            // getByAddress with a literal byte array does no name lookup.
            return InetAddress.getByAddress(address)
        }

        /**
         * 两个值都为 0 时为 true；都大于 0 时，要求本地记录存在、开始时间一致且未处于删除状态
         */
        @JvmStatic
        fun isRunReferenceValid(localId: Long, startedAtEpochMs: Long, context: Context, owner: String): Boolean {
            // Two zeros mean no local run is referenced, which counts as valid.
            if (localId == 0L && startedAtEpochMs == 0L) {
                return true
            }
            if (localId > 0L && startedAtEpochMs > 0L) {
                // runBlocking blocks the calling thread until the database query finishes.
                val entity: RunEntity? = runBlocking {
                    AppDatabase.getInstance(context).runDao().getByLocalId(localId, owner)
                }
                // The reference fails if the row is missing for this owner, its start time
                // differs, or its syncState is "delete_pending" or "server_deleted".
                return !(entity == null || entity.startedAtEpochMs != startedAtEpochMs
                        || setOf("delete_pending", "server_deleted").contains(entity.syncState))
            }
            // Mixed or negative values are rejected. For example, localId 5 with startedAtEpochMs
            // 0 gives false.
            return false
        }

        /**
         * 获取可写的存储目录
         * @param context 可选，提供时包含应用专属目录
         * @return 可写且优先级最高的存储，没有则为 null
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun findWritableStorage(context: Context? = null): StorageVolume? {
            // On Q and later, a context restricts the candidates to app-specific directories. Only
            // a null context falls back to the external storage scan.
            val volumes: List<StorageVolume> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android Q+ 有 context 时只使用应用专属目录
                if (context != null) listAppStorageDirs(context) else listExternalStorage()
            } else {
                // 兼容低版本，合并外部存储和应用目录
                val ext = listExternalStorage()
                if (context != null) {
                    val app = listAppStorageDirs(context)
                    // removeAll relies on StorageVolume equality, so app directories equal to an
                    // external entry are dropped before the two lists merge.
                    app.removeAll(ext) // 避免重复
                    ext.addAll(app)
                }
                ext
            }

            // 在非只读的可写目录中选出优先级最高的
            var writableStorage: StorageVolume? = null
            // Every candidate gets a real write test on disk. Read-only volumes are skipped before
            // testing.
            for (volume in volumes) {
                if (!volume.readOnly && isWritableDir(File(volume.path))) {
                    // The strict < keeps the earliest volume among those with equal priority.
                    if (writableStorage == null || writableStorage.priority < volume.priority) {
                        writableStorage = volume
                    }
                }
            }
            return writableStorage
        }

        /**
         * 应用专属目录列表
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun listAppStorageDirs(context: Context): ArrayList<StorageVolume> {
            // The internal files directory always comes first, so the list is never empty.
            val volumes = ArrayList<StorageVolume>()
            // 内部专属目录
            volumes.add(StorageVolume(-1, context.filesDir.absolutePath, true, false))
            // 外置专属目录（可能为null）
            val externalDirs = ArrayList<File>()
            // getExternalFilesDirs can contain null entries for unavailable volumes. Those, and
            // directories whose state is not MEDIA_MOUNTED, are left out.
            for (dir in context.getExternalFilesDirs(null)) {
                if (dir != null && Environment.MEDIA_MOUNTED == Environment.getStorageState(dir)) {
                    externalDirs.add(dir)
                }
            }
            for (dir in externalDirs) {
                volumes.add(StorageVolume(-1, dir.absolutePath, false, false))
            }
            return volumes
        }

        /**
         * 获取可用的外部存储设备
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun listExternalStorage(): ArrayList<StorageVolume> {
            val volumes = ArrayList<StorageVolume>()
            // extDir stays empty unless the default storage is mounted. It is later used to keep
            // the /proc/mounts scan from adding the same mount point twice.
            var extDir = ""
            // 当前设备默认外部存储
            val filePath = try {
                // Each Environment query is wrapped separately, so one failure only falls back
                // that single value. A failed path query gives "".
                Environment.getExternalStorageDirectory()?.path ?: ""
            } catch (e: Throwable) {
                e.printStackTrace()
                ""
            }

            // isReMovale holds the negation of isExternalStorageRemovable. A failed query gives
            // false.
            val isReMovale = try {
                !Environment.isExternalStorageRemovable()
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }

            val mounted = try {
                val state = Environment.getExternalStorageState()
                // Read-only mounts also count as mounted here. Their read-only status is captured
                // separately below.
                Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }

            val readonly = try {
                // If this query fails, the storage is treated as read-only.
                Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY
            } catch (e: Throwable) {
                e.printStackTrace()
                true
            }

            // The default volume is only added when mounted.
            val defaultStorage: StorageVolume? = if (mounted) {
                StorageVolume(
                    -1,
                    filePath,
                    isReMovale,
                    readonly
                )
            } else null

            if (defaultStorage != null) {
                volumes.add(defaultStorage)
                extDir = defaultStorage.path
            }

            // 查找所有有效的挂载路径
            val deviceList = ArrayList<StorageVolume>()
            try {
                // Each /proc/mounts line has the fields device, mount point, filesystem type and
                // options, separated by spaces. Only lines mentioning "vfat" or "/mnt" are
                // examined.
                BufferedReader(FileReader("/proc/mounts")).use { bufferedReader ->
                    var line: String?
                    var deviceID = 1
                    val mountPaths = HashSet<String>()
                    while (bufferedReader.readLine().also { line = it } != null) {
                        if (line!!.contains("vfat") || line!!.contains("/mnt")) {
                            val tokens = StringTokenizer(line, " ")
                            tokens.nextToken() // device
                            val mountPoint = tokens.nextToken()
                            // Mount points already handled are skipped before the options field is
                            // read.
                            if (mountPaths.contains(mountPoint)) continue

                            tokens.nextToken() // fs type
                            val flags = Arrays.asList(*tokens.nextToken().split(",".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()) as MutableList<Any?>
                            // The options field is split on commas. A standalone "ro" option marks
                            // the mount read-only.
                            val readonly = flags.contains("ro")

                            if (mountPoint == extDir) { // 避免与默认目录重复
                                mountPaths.add(extDir)
                                continue
                            }

                            // Only vold block devices are accepted, and secure, asec, obb,
                            // device-mapper and tmpfs entries are excluded.
                            if (line!!.contains("/dev/block/vold")
                                && !line!!.contains("/mnt/secure")
                                && !line!!.contains("/mnt/asec")
                                && !line!!.contains("/mnt/obb")
                                && !line!!.contains("/dev/mapper")
                                && !line!!.contains("tmpfs")
                            ) {
                                // The mount point is recorded as seen even if its directory turns
                                // out not to exist.
                                mountPaths.add(mountPoint)
                                if (File(mountPoint + File.separator).exists()) {
                                    // deviceID starts at 1 and only advances for accepted mounts
                                    // that exist, so these volumes are numbered 1, 2, … while all
                                    // others use -1.
                                    val storageVolume = StorageVolume(
                                        deviceID++,
                                        mountPoint,
                                        false,
                                        readonly
                                    )
                                    deviceList.add(storageVolume)
                                }
                            }
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                // On a read failure, the mounts collected before the failure are kept.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // 添加其他挂载的外部存储
            volumes.addAll(deviceList)

            // 确认每个路径可写
            val potentialDirs = HashSet<File>()
            val fileSet = HashSet<File>() // 环境变量中给出的候选路径
            // EXTERNAL_STORAGE holds one path. Whitespace and control characters at both ends are
            // trimmed.
            val rawExternalStorage = System.getenv("EXTERNAL_STORAGE") // 设备默认路径
            if (rawExternalStorage != null) {
                fileSet.add(File(rawExternalStorage.trim { it <= ' ' } + File.separator))
            }
            val rawSecondaryStorages = System.getenv("SECONDARY_STORAGE") // 其他存储
            if (rawSecondaryStorages != null) {
                // SECONDARY_STORAGE may hold several paths separated by File.pathSeparator. Each
                // one is trimmed and kept as a candidate.
                for (secondaryStorage in rawSecondaryStorages.split(File.pathSeparator.toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()) {
                    fileSet.add(File(secondaryStorage.trim { it <= ' ' } + File.separator))
                }
            }
            // Only candidates that pass the write test are kept. potentialDirs is a set, so
            // repeated paths collapse.
            for (file in fileSet) {
                if (isWritableDir(file)) {
                    potentialDirs.add(file)
                }
            }
            if (Environment.getExternalStorageDirectory() != null) {
                val externalDir = Environment.getExternalStorageDirectory()
                if (isWritableDir(externalDir)) {
                    potentialDirs.add(externalDir)
                }
            }

            // 兼容性辅助路径处理
            val vold_fstab = File("/system/etc/vold.fstab")
            // This maps generated key names to sdcard directories. Only its values are used later.
            val sevStorageApi = HashMap<String, File>()
            // 过滤出sdcard的根路径
            val sdCardPotentialPaths = ArrayList<String>(10)
            val sdCardFileList = ArrayList<String>(10)

            // sdCard路径处理
            sdCardPotentialPaths.add("/mnt/sdcard")
            // Both lists start with "/mnt/sdcard", so that path always survives the filter below.
            sdCardFileList.add("/mnt/sdcard")

            // 首先根据"/proc/mounts"文件获取 vold 已挂载的路径
            if (File("/proc/mounts").exists()) {
                try {
                    val scanner = Scanner(File("/proc/mounts"))
                    scanner.use {
                        while (scanner.hasNext()) {
                            val line = scanner.nextLine()
                            // The second field of each vold line (the mount point) becomes a
                            // candidate sdcard path.
                            if (line.startsWith("/dev/block/vold/")) {
                                val lineElements = line.split(" ".toRegex())
                                    .dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                                val element: String = lineElements[1]
                                if (element != "/mnt/sdcard")
                                    sdCardPotentialPaths.add(element)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // 然后根据vold文件获取配置的挂载点
            if (vold_fstab.exists()) {
                try {
                    val scanner = Scanner(vold_fstab)
                    scanner.use {
                        while (scanner.hasNext()) {
                            val line = scanner.nextLine()
                            // The third field of each dev_mount line is the configured mount
                            // point. Anything from ':' onward is cut off.
                            if (line.startsWith("dev_mount")) {
                                var lineElements = line.split(" ".toRegex())
                                    .dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                                var element: String = lineElements[2]
                                if (element.contains(":")) element =
                                    element.substring(0, element.indexOf(":"))
                                if (element != "/mnt/sdcard") sdCardFileList.add(element)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // 过滤规则：已挂载的路径必须同时出现在vold配置中
            var i = 0
            // Candidates missing from the vold.fstab list are removed. The i-- offsets the shift
            // that removeAt causes. For example, [/mnt/sdcard, /storage/a] against [/mnt/sdcard]
            // keeps only /mnt/sdcard.
            while (i < sdCardPotentialPaths.size) {
                if (!sdCardFileList.contains(sdCardPotentialPaths[i])) {
                    sdCardPotentialPaths.removeAt(i)
                    i--
                }
                i++
            }
            sdCardFileList.clear()
            //检查剩余的path中的可用路径
            val sdCardFilePathList = ArrayList<String>(10)
            for (path in sdCardPotentialPaths) {
                val sdCard = File(path)
                if (sdCard.exists() && sdCard.isDirectory && sdCard.canWrite()) {
                    // 根据目录中文件名的 hashCode 和文件大小生成指纹，判断是否为同一张sd卡
                    val filePaths = sdCard.listFiles()
                    // The fingerprint lists each entry's name hash and length, for example
                    // "[123:4096, ]". Two paths exposing the same card give the same string, so
                    // only the first is kept. Empty or unlistable directories all give "[]" and
                    // also collapse to one.
                    val stringBuilder = StringBuilder("[")
                    if (filePaths != null && filePaths.isNotEmpty()) {
                        for (file in filePaths) {
                            stringBuilder.append(file.name.hashCode()).append(":").append(file.length())
                                .append(", ")
                        }
                    }
                    stringBuilder.append("]")
                    if (!sdCardFilePathList.contains(stringBuilder.toString())) {
                        var keyName = "sdCard_" + sevStorageApi.size
                        // Keys are "sdCard" for the first kept path, then "externalSdCard", then
                        // "sdCard_2", "sdCard_3" and so on, based on the map size at insertion.
                        if (sevStorageApi.size == 0) keyName = "sdCard" else if (sevStorageApi.size == 1) keyName = "externalSdCard"
                        sdCardFilePathList.add(stringBuilder.toString())
                        sevStorageApi[keyName] = sdCard
                    }
                }
            }
            // 将sdcard路径添加到可写路径中
            for (file in sevStorageApi.values) {
                // Directories found this way must also pass the write test before they become
                // candidates.
                if (isWritableDir(file)) {
                    potentialDirs.add(file)
                }
            }

            // 移除重复的挂载点
            for (i in potentialDirs) {
                // A candidate is added only when no existing volume has exactly its absolutePath
                // string. Volumes are appended in the set's iteration order, which is unspecified.
                var duplicated = false
                for (v in volumes) {
                    if (v.path == i.absolutePath) {
                        duplicated = true
                        break
                    }
                }
                if (!duplicated) {
                    // Volumes discovered by this probing get -1 and false, false for the remaining
                    // constructor arguments, like the app directories.
                    val volume = StorageVolume(-1, i.absolutePath, false, false)
                    volumes.add(volume)
                }
            }

            return volumes
        }

        @JvmStatic
        fun isWithinRangeAndMatching(
            lower: Int,
            upper: Int,
            key: String,
            value: Int,
            count: Int,
            expectedCount: Int,
            expectedKey: String?
        ): Boolean {
            // value must lie in (lower, upper], so lower is exclusive and upper inclusive. count
            // must be non-negative and equal expectedCount, and key must equal expectedKey. A null
            // expectedKey always gives false. For example, with bounds 0 and 10, the value 10
            // passes and 0 fails.
            return value > lower && value <= upper && count >= 0 && count == expectedCount && key == expectedKey
        }

        /**
         * 确定是否能够在该目录下创建文件
         */
        @JvmStatic
        fun isWritableDir(dir: File): Boolean {
            var fos: FileOutputStream? = null
            try {
                // A random UUID name means the probe file cannot collide with an existing one.
                val testWriteFile = File(dir.absolutePath + File.separator + UUID.randomUUID().toString())
                // A missing or unwritable directory makes this constructor throw, which the catch
                // turns into false.
                fos = FileOutputStream(testWriteFile)
                fos.write("hi".toByteArray())
                // The probe file is removed right after the write succeeds, but the result of
                // delete is not checked.
                testWriteFile.delete()
                return true
            } catch (e: Throwable) {
                return false
            } finally {
                // The stream is closed on every path. A failure while closing is ignored and does
                // not change the result.
                if (fos != null) {
                    try {
                        fos.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }

        @JvmStatic
        fun <T> singletonList2(element: T): List<T> {
            // The returned list has exactly one element and cannot be modified.
            return Collections.singletonList(element)
        }

        /**
         * 将应用图标绘制为 192x192 的 PNG
         */
        @JvmStatic
        fun renderAppIconPng(context: Context): ByteArray {
            // A missing drawable fails with IllegalStateException instead of returning an empty
            // array.
            val drawable = ContextCompat.getDrawable(context, 2131623936)
                ?: throw IllegalStateException("missing_sport_master_icon")
            val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
            try {
                // Setting the bounds to the full 192×192 makes the drawable scale to fill the
                // bitmap.
                drawable.setBounds(0, 0, 192, 192)
                drawable.draw(Canvas(bitmap))
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 100 has no effect. A false return
                // from compress is turned into an exception.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw IllegalStateException("sport_master_icon_encode")
                }
                return stream.toByteArray()
            } finally {
                // The bitmap is recycled whether encoding succeeds or throws. The returned bytes
                // are an independent copy held by the stream.
                bitmap.recycle()
            }
        }

        /**
         * 持有全局锁执行 block，结束后清除忙碌标记并唤醒等待者
         */
        @JvmStatic
        fun runSynchronized(block: () -> Any?): Any? {
            // The lock order is LocalBackupManager.LOCK first, then the AppUtils class monitor.
            // Code taking them in the other order could deadlock with this.
            return synchronized(LocalBackupManager.LOCK) {
                AppUtils.beginDataOperation()
                try {
                    // The block's return value becomes this method's result. If the block throws,
                    // the finally still runs and the exception then propagates.
                    block()
                } finally {
                    // notifyAll must be called while holding the monitor it signals, hence the
                    // inner synchronized. dataBusy is cleared even when block throws.
                    synchronized(AppUtils::class.java) {
                        AppUtils.dataBusy = false
                        (AppUtils::class.java as java.lang.Object).notifyAll()
                    }
                }
            }
        }
    }

    /**
     * Returns null by default.
     */
    open fun openSegment(index: Int): Any? = null

    /**
     * Does nothing by default.
     */
    open fun onViewTouched(view: View, pointerId: Int) {}

    open fun onStateChanged(state: Int) {}

    open fun onViewMoved(view: View, x: Int, y: Int) {}

    open fun onViewReleased(view: View, velocityX: Float, velocityY: Float) {}

    abstract fun onResultReceived(resultCode: Int, intent: Intent?): Any?

    open fun setPrimaryEnabled(enabled: Boolean) {}

    open fun setSecondaryEnabled(enabled: Boolean) {}

    /**
     * Returns false by default.
     */
    open fun canCapture(view: View, pointerId: Int): Boolean = false

    open fun start() {}

    /**
     * Returns the proposed left position unchanged by default, which applies no clamping.
     */
    open fun clampHorizontal(view: View, left: Int): Int = left

    /**
     * Returns the proposed top position unchanged by default.
     */
    open fun clampVertical(view: View, top: Int): Int = top

    /**
     * Returns the same items list unfiltered by default.
     */
    open fun filter(query: String, items: List<*>): List<*> = items

    open fun stop() {}

    /**
     * Subclasses must build the Intent from the given activity and input string.
     */
    abstract fun createIntent(activity: androidx.appcompat.app.l_2, input: String): Intent

    open fun buildPath(path: Any?, start: Float, end: Float) {}

    /**
     * Returns null by default.
     */
    open fun getSynchronousResult(activity: androidx.appcompat.app.l_2, input: String): NutritionSaveCallback? {
        return null
    }

    /**
     * Returns 0 by default.
     */
    open fun getHorizontalRange(view: View): Int {
        return 0
    }

    open fun getVerticalRange(): Int {
        return 0
    }

    /**
     * Returns false by default.
     */
    open fun isActive(): Boolean = false
}
