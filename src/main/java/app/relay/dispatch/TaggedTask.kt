/*
 * Packs three untyped slots (target, extra, argument) and a kind number into one object that
 * serves as the callback or task for many interfaces. Each overridden method casts the slots to
 * the types its role expects, and apply, run and isJourneyReady also branch on kind. The
 * event-store branches of apply read persisted events from a cursor, insert one event with its
 * transport context, chunked payload and metadata, or assemble a snapshot of drop counts, metrics
 * window, storage size and token. execute reaches the insert branch by building a second instance
 * with kind 2 and running it through the store's transaction helper, then schedules work for the
 * same context. Other methods drive screens such as run saving, route download and rename,
 * platform authorization, photo sharing, backups and route fixes, so each caller must pair its
 * kind with matching slot types or the first cast throws ClassCastException.
 */
package app.relay.dispatch

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import app.backup.LocalBackupManager
import app.backup.RestoreJob
import app.coach.EncodedPayload as ButtonClickListener2
import app.coach.EventData
import app.coach.GuidePlan
import app.coach.TransportContext
import app.coach2.CoachUtils
import app.di.StorageLocationUtils
import app.entitlement.EntitlementRequestCallback
import app.events.Encoding
import app.text.StringFormat
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.DialogActionListener
import app.journey.JourneyCache
import app.journey.JourneyStore
import app.journey.JourneyTask
import app.journey.TextJoiner
import app.journey.JourneyFunction as TieBreaker
import app.logging.DistanceFormatter
import app.plan.LongKeyExtractor
import app.mapping.PriorityMapper as PriorityMapping
import app.relay.dispatch.EventDispatcher as Scheduler
import app.push.retry.Dispatcher
import app.jalvenor.RevisionConflictException
import app.jalvenor.JalvenorException
import app.jalvenor.JalvenorOperation
import app.jalvenor.JalvenorStore
import app.route.FixResult
import app.route.ResultCallback2
import app.session.Account
import app.session.CloudRoute
import app.session.CloudRouteClient
import app.sync.GuardedSection
import app.journey.TextJoiner as TextBuffers
import app.ui.dialog.DialogBuilder
import app.ui4.ActionCallback
import app.ui4.DiscoveryFragment
import app.ui4.SessionConfig
import app.upload.RunUploads
import app.util.EventCallback
import app.util.EventStore
import app.util.EventStoreConfig
import app.util.PersistedEvent
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.journey.JourneyActivity
import com.example.relay_apk.ui.CloudRouteLibraryActivity
import com.example.relay_apk.ui.DialogClickHandler2
import com.example.relay_apk.ui.DismissListener
import com.example.relay_apk.ui.IoCallable
import com.example.relay_apk.ui.IoCallable2
import com.example.relay_apk.ui.JsonResultCallback
import com.example.relay_apk.ui.ProgressListener
import com.example.relay_apk.ui.ResultCallback3
import com.example.relay_apk.ui.ResultCallback4
import com.example.relay_apk.ui.RunDetailActivity
import com.example.relay_apk.ui.RunDetailTask
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.SaveRunTask2
import com.example.relay_apk.ui.SettingsActivity
import com.example.relay_apk.ui.ShareCardActivity
import com.example.relay_apk.ui.RunDetailPresenter as SportMetricCallback
import com.example.relay_apk.ui.SportsImportClickListener
import com.example.relay_apk.ui.SportsPlatformsActivity
import com.google.firebase.messaging.FirebaseMessaging
import training.TrainingSessionOutbox
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import speedSmoothing.PrefsWrapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Arrays
import java.util.Collections
import java.util.Comparator

/**
 * Carries no state beyond the four constructor values, so one instance can be reused only for the
 * role its slots were filled for; kind matters only to apply, run and isJourneyReady, and the
 * other methods ignore it.
 */
class TaggedTask(
    val target: Any?,
    val extra: Any?,
    val argument: Any?,
    val kind: Int,
) : GuardedSection,
    EventCallback,
    JourneyTask,
    ResultCallback4,
    IoCallable2,
    ResultCallback3,
    IoCallable,
    ProgressListener,
    JsonResultCallback,
    app.codec.IoAction,
    JalvenorOperation,
    PrefsWrapper,
    ResultCallback2 {

    /**
     * Takes its second and third parameters in swapped order: the third becomes extra and the
     * second becomes argument. execute passes (eventStore, eventData, transportContext, 2), which
     * yields extra = transportContext and argument = eventData, the layout that the kind 2 branch
     * of apply reads.
     */
    constructor(store: EventStore, argument: Any?, transportContext: TransportContext, kind: Int) :
        this(store, transportContext, argument, kind)

    /**
     * Passes the success flag and message, with the run entity and account from the slots, to
     * SaveRunTask2 through runOnUiThread, so the activity's own code handles the outcome on the UI
     * thread.
     */
    override fun onResult(s: String?, z: Boolean) {
        val context = target as SaveRunActivity
        val runEntity = extra as RunEntity
        val account = argument as Account
        context.runOnUiThread(SaveRunTask2(context, z, s, runEntity, account))
    }

    /**
     * Handles a finished download of a cloud route: obj is a string passed on to the dialog's
     * positive button together with the account string held in argument.
     */
    override fun accept(obj: Any?) {
        val context = target as CloudRouteLibraryActivity
        val route = extra as CloudRoute
        val account = argument as String
        val string = obj as String

        // The status line is updated before the dialog is built, so it shows the saved state even
        // if the user dismisses the dialog without choosing.
        context.statusView.text = LanguageStrings.localize(
            LanguageText.APP,
            "已保存到当前账号的本地路线库；云端原件保留。",
        )

        val builder = DialogBuilder(context)
        (builder.params as androidx.appcompat.app.e_2).d =
            LanguageStrings.localize(LanguageText.APP, "已下载到本机")
        (builder.params as androidx.appcompat.app.e_2).f =
            TextJoiner.join(
                StringBuilder().append(LanguageStrings.localize(LanguageText.APP, "可离线查看与跟随「")),
                route.name,
                "」。",
            )
        // The negative button gets no listener, so choosing it leaves the user on the cloud list
        // without any further action.
        builder.setNegativeButton(
            LanguageStrings.localize(LanguageText.APP, "留在云端列表"),
            null,
        )
        builder.setPositiveButton(
            LanguageStrings.localize(LanguageText.APP, "查看本地路线"),
            DialogClickHandler2(context, string, account, 1),
        )
        // Keeps the shown dialog on the activity so the activity holds the reference to the dialog
        // that is currently open.
        context.dialog = builder.show()
    }

    /**
     * The drop reason is fixed to CACHE_FULL and is used only by kind 2 when the store has reached
     * its size limit; the slots are copied to locals once for all branches.
     */
    override fun apply(obj: Any?): Any? {
        val reason: routeProgressM.DropReason = routeProgressM.DropReason.CACHE_FULL
        val argument = this.argument
        val extra = this.extra
        val target = this.target
        when (this.kind) {
            // Kind 1 turns every cursor row into a PersistedEvent appended to the list in
            // argument, each paired with the TransportContext in extra. Column 0 is the event id,
            // 1 the transport name, 2 and 3 longs, 4 the encoding name, 5 the inline payload, 6 an
            // optional int and 7 the inline flag. It returns null because the result is the filled
            // list.
            1 -> {
                val cursor = obj as Cursor
                val eventStore = target as EventStore
                while (cursor.moveToNext()) {
                    val j = cursor.getLong(0)
                    val inline = cursor.getInt(7) != 0
                    val builder = GuidePlan(0)
                    builder.source = HashMap<String, String>()
                    // A row with a null transport name throws and stops the loop, so rows after it
                    // are not added, while events already appended stay in the list.
                    builder.owner = cursor.getString(1) ?: throw NullPointerException("Null transportName")
                    builder.extra = cursor.getLong(2)
                    builder.tag = cursor.getLong(3)
                    if (inline) {
                        // A null encoding column falls back to EventStore.DEFAULT_ENCODING; the
                        // non-inline path below applies the same rule.
                        val encoding = cursor.getString(4)?.let { Encoding(it) }
                            ?: EventStore.DEFAULT_ENCODING
                        builder.data = ButtonClickListener2(encoding, cursor.getBlob(5))
                    } else {
                        val encoding2 = cursor.getString(4)?.let { Encoding(it) }
                            ?: EventStore.DEFAULT_ENCODING
                        // Rows whose inline flag is 0 have their payload rebuilt from
                        // event_payloads for this event id, read in sequence_num order so the
                        // chunks concatenate back to the bytes that kind 2 split.
                        val rawQuery = eventStore.openDatabase().query(
                            "event_payloads",
                            arrayOf("bytes"),
                            "event_id = ?",
                            arrayOf(j.toString()),
                            null,
                            null,
                            "sequence_num",
                        )
                        // Payloads that were too large are stored in ordered chunks.
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // The chunk cursor is closed in finally, so a failed write does not leave
                        // it open.
                        try {
                            while (rawQuery.moveToNext()) {
                                byteArrayOutputStream.write(rawQuery.getBlob(0))
                            }
                        } finally {
                            rawQuery.close()
                        }
                        builder.data = ButtonClickListener2(encoding2, byteArrayOutputStream.toByteArray())
                    }
                    // Column 6 is copied only when it is not NULL; otherwise builder.target keeps
                    // the value GuidePlan(0) gave it.
                    if (!cursor.isNull(6)) {
                        builder.target = cursor.getInt(6)
                    }
                    (argument as MutableList<PersistedEvent>).add(PersistedEvent(j, extra as TransportContext, builder.build()))
                }
                return null
            }
            // Kind 2 inserts one event. The store size is page_size times page_count, for example
            // 4096 × 250 = 1,024,000 bytes. When that reaches maxStorageSizeInBytes, one
            // CACHE_FULL drop is recorded for the event's transport name and -1 is returned
            // without inserting anything.
            2 -> {
                val supportSQLiteDatabase = obj as SQLiteDatabase
                val eventStore2 = target as EventStore
                val simpleQueryForLong =
                    eventStore2.openDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val storeSize =
                    eventStore2.openDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() *
                        simpleQueryForLong
                val config = eventStore2.config
                val maxStorageSizeInBytes = config.maxStorageSizeInBytes
                val event = argument as EventData
                val transportName = event.transportName
                if (storeSize >= maxStorageSizeInBytes) {
                    eventStore2.recordDropped(1L, reason, transportName)
                    return -1L
                } else {
                    val transportContext = extra as TransportContext
                    // Reuses the id of a matching transport_contexts row. Only on a miss is a new
                    // row inserted with next_request_ms 0, the mapped priority and, when extras
                    // are present, their Base64 text with flag 0; the new row id becomes
                    // context_id.
                    val longValue =
                        EventStore.findTransportContextId(supportSQLiteDatabase, transportContext)
                            ?: run {
                                val contextValues = ContentValues()
                                contextValues.put("backend_name", transportContext.backendName)
                                contextValues.put("priority", PriorityMapping.toInt(transportContext.priority))
                                contextValues.put("next_request_ms", 0)
                                val extras = transportContext.extras
                                if (extras != null) {
                                    contextValues.put("extras", Base64.encodeToString(extras, 0))
                                }
                                supportSQLiteDatabase.insert("transport_contexts", null, contextValues)
                            }
                    val payload = event.payload.bytes
                    val blobByteSizePerRow = config.maxBlobByteSizePerRow
                    // The payload stays inline only when it fits in one row. With a limit of 100
                    // and a payload of 250 bytes, z is false, the events row stores an empty
                    // payload and the bytes go to event_payloads.
                    val z = payload.size <= blobByteSizePerRow
                    val contentValues = ContentValues()
                    contentValues.put("context_id", longValue)
                    contentValues.put("transport_name", transportName)
                    contentValues.put("timestamp_ms", event.timestampMs)
                    contentValues.put("uptime_ms", event.uptimeMs)
                    contentValues.put("payload_encoding", event.payload.encoding.name)
                    contentValues.put("code", event.code)
                    contentValues.put("num_attempts", 0)
                    contentValues.put("inline", z)
                    contentValues.put("payload", if (z) payload else ByteArray(0))
                    // The returned row id becomes event_id for every chunk and metadata row below,
                    // linking them to this event.
                    val insert = supportSQLiteDatabase.insert("events", null, contentValues)
                    if (!z) {
                        // Chunk count is the payload size divided by the row limit, rounded up.
                        // For 250 bytes and a limit of 100 this gives 3 chunks, [0,100), [100,200)
                        // and [200,250), with sequence_num 1, 2 and 3. Kind 1 reads them back in
                        // that order.
                        val ceil = Math.ceil(payload.size.toDouble() / blobByteSizePerRow).toInt()
                        for (i in 1..ceil) {
                            val copyOfRange = Arrays.copyOfRange(
                                payload,
                                (i - 1) * blobByteSizePerRow,
                                Math.min(i * blobByteSizePerRow, payload.size),
                            )
                            val contentValues2 = ContentValues()
                            contentValues2.put("event_id", insert)
                            contentValues2.put("sequence_num", i)
                            contentValues2.put("bytes", copyOfRange)
                            supportSQLiteDatabase.insert("event_payloads", null, contentValues2)
                        }
                    }
                    val metadata = event.metadata
                    // Each metadata entry becomes its own event_metadata row; an empty map adds
                    // none.
                    for ((key, value) in Collections.unmodifiableMap(metadata)) {
                        val contentValues3 = ContentValues()
                        contentValues3.put("event_id", insert)
                        contentValues3.put("name", key)
                        contentValues3.put("value", value)
                        supportSQLiteDatabase.insert("event_metadata", null, contentValues3)
                    }
                    // execute casts this row id to Long.
                    return insert
                }
            }
            else -> {
                // The remaining kinds build an event snapshot. Each cursor row holds a transport
                // name, a numeric drop reason and a count. Codes 1 to 6 map to named reasons, 0
                // stays REASON_UNKNOWN and any other code is logged and also treated as
                // REASON_UNKNOWN. For example, the row ("x", 4, 7) adds DropRecord(7,
                // MAX_RETRIES_REACHED) under "x".
                val cursor2 = obj as Cursor
                val eventStore3 = target as EventStore
                val hashMap = extra as MutableMap<String, MutableList<routeProgressM.DropRecord?>>
                while (cursor2.moveToNext()) {
                    val string2 = cursor2.getString(0)
                    val i2 = cursor2.getInt(1)
                    var reason2 = routeProgressM.DropReason.REASON_UNKNOWN
                    if (i2 != 0) {
                        if (i2 == 1) {
                            reason2 = routeProgressM.DropReason.MESSAGE_TOO_OLD
                        } else if (i2 == 2) {
                            reason2 = routeProgressM.DropReason.CACHE_FULL
                        } else if (i2 == 3) {
                            reason2 = routeProgressM.DropReason.PAYLOAD_TOO_BIG
                        } else if (i2 == 4) {
                            reason2 = routeProgressM.DropReason.MAX_RETRIES_REACHED
                        } else if (i2 == 5) {
                            reason2 = routeProgressM.DropReason.INVALID_PAYLOD
                        } else if (i2 == 6) {
                            reason2 = routeProgressM.DropReason.SERVER_ERROR
                        } else {
                            DistanceFormatter.logDebug(
                                "SQLiteEventStore",
                                "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                i2,
                            )
                        }
                    }
                    val droppedCount = cursor2.getLong(2)
                    // Several rows with the same transport name collect in one list, which is
                    // created when the name first appears.
                    if (!hashMap.containsKey(string2)) {
                        hashMap[string2] = ArrayList()
                    }
                    hashMap[string2]!!.add(routeProgressM.DropRecord(droppedCount, reason2))
                }

                // The Dispatcher in argument works as a mutable builder: its groups, metrics,
                // storage and token are filled in turn and then copied into an immutable
                // EventSnapshot.
                val eventSnapshot = argument as Dispatcher
                // Adds one DropGroup for each transport name, and each group's record list is
                // wrapped as unmodifiable.
                val iterator2: MutableIterator<Map.Entry<String, List<routeProgressM.DropRecord?>>> = hashMap.entries.iterator()
                while (iterator2.hasNext()) {
                    val next3 = iterator2.next()
                    (eventSnapshot.groups as ArrayList<Any?>).add(
                        routeProgressM.DropGroup(
                            next3.key,
                            Collections.unmodifiableList(
                                next3.value,
                            ),
                        ),
                    )
                }
                val now = eventStore3.clock.now()
                val openDatabase = eventStore3.openDatabase()
                // last_metrics_upload_ms is read inside a transaction. It is marked successful
                // only after the cursor is closed, and endTransaction runs in finally either way.
                // The window runs from that stored time to now.
                openDatabase.beginTransaction()
                val metricsWindow = try {
                    val rawQuery2: Cursor = openDatabase.rawQuery(
                        "SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                        arrayOf<String>(),
                    )
                    val window = try {
                        rawQuery2.moveToNext()
                        routeProgressM.MetricsWindow(
                            rawQuery2.getLong(0),
                            now,
                        )
                    } finally {
                        rawQuery2.close()
                    }
                    openDatabase.setTransactionSuccessful()
                    window
                } finally {
                    openDatabase.endTransaction()
                }
                eventSnapshot.metrics = metricsWindow
                // Store size is measured again here as page_size times page_count, and the limit
                // reported with it comes from EventStoreConfig.DEFAULT.
                val pageCount =
                    eventStore3.openDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val storeSize =
                    eventStore3.openDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val defaultConfig = EventStoreConfig.DEFAULT
                eventSnapshot.storage = routeProgressM.StorageInfo(
                    routeProgressM.StoreSize(
                        storeSize,
                        defaultConfig.maxStorageSizeInBytes,
                    ),
                )
                // The token comes from the store's supplier and may be null, and the snapshot
                // carries it as it is.
                eventSnapshot.token = eventStore3.tokenSupplier.get() as String?
                return routeProgressM.EventSnapshot(
                    eventSnapshot.metrics as routeProgressM.MetricsWindow?,
                    Collections.unmodifiableList(eventSnapshot.groups as ArrayList<Any?>),
                    eventSnapshot.storage as routeProgressM.StorageInfo?,
                    eventSnapshot.token as String?,
                )
            }
        }
    }

    /**
     * Receives the authorization response. extra is the platform key used in the host checks and
     * argument is the name shown in the dialog title. optString returns an empty string when
     * authorization_url is missing, and that string then goes through the same checks.
     */
    override fun onResult(obj: JSONObject) {
        val context = target as SportsPlatformsActivity
        val string = extra as String
        val string2 = argument as String
        context.setStatus("授权入口已生成，请自行确认厂商授权范围", false)
        val optString = obj.optString("authorization_url")

        // Only authorization pages on each platform's official host are opened.
        var uri = context.parseSafeUri(optString)
        // The link is kept only when it matches the exact host and path listed for the platform
        // key. One key allows any of three hosts, one key gets a strict check on the raw string,
        // and any other key always clears the link.
        if (uri != null) {
            val host = uri.host
            val path = uri.path
            if (!(
                    (
                        string == "xiaomi"
                            && "account.xiaomi.com" == host
                            && "/oauth2/authorize" == path
                        )
                        || (
                            string == "polar"
                                && "flow.polar.com" == host
                                && "/oauth2/authorization" == path
                            )
                        || (
                            string == "coros"
                                && (
                                    "mcpcn.coros.com" == host
                                        || "mcpeu.coros.com" == host
                                        || "mcpus.coros.com" == host
                                    )
                                && "/oauth2/authorize" == path
                            )
                        || (
                            string == "suunto" && run {
                                // The raw string must be non-empty, at most 8192 characters long,
                                // and free of control and whitespace characters. After
                                // java.net.URI parses it, it also needs the https scheme, the
                                // exact host, no user info or fragment, port 443 or none, the
                                // exact raw path, and an authority of only the host or host:443,
                                // so a form like user@host fails.
                                if (optString == null || optString.isEmpty() || optString.length > 8192) {
                                    return@run false
                                }
                                for (ch in optString) {
                                    if (Character.isISOControl(ch) || Character.isWhitespace(ch)) {
                                        return@run false
                                    }
                                }
                                try {
                                    val parsed = URI(optString)
                                    "https".equals(parsed.scheme, ignoreCase = true)
                                        && "cloudapi-oauth.suunto.com".equals(parsed.host, ignoreCase = true)
                                        && parsed.rawUserInfo == null
                                        && parsed.rawFragment == null
                                        && (parsed.port == -1 || parsed.port == 443)
                                        && "/oauth/authorize" == parsed.rawPath
                                        && (
                                            "cloudapi-oauth.suunto.com".equals(parsed.rawAuthority, ignoreCase = true)
                                                || "cloudapi-oauth.suunto.com:443".equals(parsed.rawAuthority, ignoreCase = true)
                                            )
                                } catch (e: URISyntaxException) {
                                    // Parse errors count as a failed check instead of propagating,
                                    // so a malformed link ends in the rejection message below.
                                    false
                                } catch (e: IllegalArgumentException) {
                                    false
                                }
                            }
                            )
                    )
            ) {
                uri = null
            }
        }

        // A rejected or unparsable link only updates the status text; no dialog is shown and
        // nothing is opened.
        if (uri == null) {
            context.statusView.text = LanguageStrings.localize(
                LanguageText.APP,
                "授权地址不符合官方域名约束，已停止打开",
            )
            return
        }

        val builder = DialogBuilder(context)
        (builder.params as androidx.appcompat.app.e_2).d = TextJoiner.joinWith(
            LanguageText.APP,
            " 授权",
            StringBuilder().append(LanguageStrings.localize(LanguageText.APP, "前往 ")).append(string2),
        )
        (builder.params as androidx.appcompat.app.e_2).f =
            LanguageStrings.localize(
                LanguageText.APP,
                "将在系统浏览器打开厂商授权页。请检查并确认权限；完成后返回本页刷新状态。不会向厂商发送本应用登录令牌。",
            )
        builder.setNegativeButton(
            LanguageStrings.localize(LanguageText.APP, "取消"),
            null,
        )
        // Only the link that passed the checks reaches the positive button's listener, with the
        // value 2.
        builder.setPositiveButton(
            LanguageStrings.localize(LanguageText.APP, "在浏览器继续"),
            SportsImportClickListener(context, uri, 2),
        )
        context.showDialog(builder.buildDialog())
    }

    /**
     * Stops early and finishes the share screen once its session is no longer valid. Otherwise it
     * stores the value i under the key in extra and applies the scale to the view in argument.
     */
    override fun onProgress(i: Int) {
        val context = target as ShareCardActivity
        if (!context.isSessionValid()) {
            context.finish()
            return
        }
        context.shareModel.setPhotoSetting(i, extra as String?)
        context.applyScale(argument as View, i)
    }

    /**
     * Kind 4 checks freshness with the JourneyCache passed in. Every other kind builds a new
     * JourneyCache and also requires the run to be synced for the given version and sequence. The
     * && chain skips the cache and sync checks once the activity is inactive or its session is
     * invalid.
     */
    override fun isJourneyReady(): Boolean {
        return when (this.kind) {
            4 -> {
                val journeyActivity = target as JourneyActivity
                val journeyCache = extra as JourneyCache
                val file2 = argument as File?
                journeyActivity.active && journeyActivity.isSessionValid &&
                    journeyCache.isFresh(file2, journeyActivity.sessionId)
            }
            else -> {
                val journeyActivity = target as JourneyActivity
                val file = extra as File?
                val journeyRunData = argument as EntitlementRequestCallback
                val r1 = journeyActivity.active && journeyActivity.isSessionValid &&
                    run {
                        try {
                            // An IOException while building or checking the cache counts as not
                            // ready instead of propagating.
                            JourneyCache(journeyActivity).isFresh(file, journeyActivity.sessionId)
                        } catch (e: IOException) {
                            false
                        }
                    }
                r1 && StorageLocationUtils.isRunSynced(
                    journeyRunData.version,
                    journeyRunData.sequence,
                    journeyActivity,
                    journeyActivity.sessionId,
                )
            }
        }
    }

    /**
     * When z is false, the message str is shown through RunDetailTask on the UI thread and nothing
     * is deleted. Otherwise a local run entity is deleted by its client id, built from its local
     * id and start time, and without one the server run id is used. The last flag of the callback
     * tells the two cases apart.
     */
    fun syncRun(z: Boolean, runEntity: RunEntity?, str: String?) {
        val context = target as RunDetailActivity
        if (!z) {
            context.runOnUiThread(RunDetailTask(context, str, 0))
            return
        }
        val httpClient = extra as Account
        if (runEntity != null) {
            val buildLocalRunId = RunUploads.buildLocalRunId(runEntity.localId, runEntity.startedAtEpochMs)
            val runPath = StringFormat.concat("/runs/by-client-id/", buildLocalRunId)
            context.runApi.deleteResource(
                runPath,
                httpClient.accountId,
                httpClient.token,
                SportMetricCallback(context, httpClient, buildLocalRunId, true),
            )
        } else {
            val runPath = "/runs/${context.serverRunId}"
            context.runApi.deleteResource(
                runPath,
                httpClient.accountId,
                httpClient.token,
                SportMetricCallback(context, httpClient, argument as String?, false),
            )
        }
    }

    /**
     * Stores the event and then schedules delivery for its transport context with 1 and false. The
     * insert goes through runInTransaction with a kind 2 instance, whose swapped constructor puts
     * the context in extra and the event in argument. Scheduling follows even when the insert
     * returned -1 because the store was full.
     */
    override fun execute(): Any? {
        val scheduler = target as Scheduler
        val eventStore = scheduler.eventStore as EventStore
        val transportContext = extra as TransportContext
        val eventData = argument as EventData?
        if (Log.isLoggable("TRuntime." + "SQLiteEventStore", 3)) {
            StringBuilder("Storing event with priority=").append(transportContext.priority)
        }
        eventStore.runInTransaction(
            TaggedTask(eventStore, eventData, transportContext, 2),
        ) as Long
        scheduler.workScheduler.schedule(transportContext, 1, false)
        return null
    }

    /**
     * Acts only when the route load for sessionConfig is still the current one for the context in
     * argument; otherwise the load is discarded. A usable fix hands straight to onRouteDownloaded.
     */
    override fun onResult(fixResult: FixResult, str: String) {
        val dialogActionListener = target as ActionCallback
        val sessionConfig = extra as SessionConfig
        val context = argument as Context?
        val host = dialogActionListener.host as DiscoveryFragment
        if (host.isLoadCurrent(sessionConfig, context)) {
            if (fixResult.usable) {
                DiscoveryFragment.onRouteDownloaded(dialogActionListener.host as DiscoveryFragment, sessionConfig)
                return
            }
            // An empty message falls back to the fix's own status message, so the status line and
            // dialog always show some explanation.
            var str2 = str
            if (str2.isEmpty()) {
                str2 = fixResult.statusMessage
            }
            val host2 = dialogActionListener.host as DiscoveryFragment
            // Checks again against the config's own context before touching the UI, and discards
            // the load if it is no longer current.
            if (!host2.isLoadCurrent(sessionConfig, sessionConfig.context)) {
                host2.discardRouteLoad(sessionConfig)
                return
            }
            host2.dismissRouteLoading()
            host2.statusText.text = TextBuffers.builderOf(str2)
                .append(LanguageStrings.localize(LanguageText.APP, "；仍可不跟随路线自由跑"))
                .toString()
            host2.updateRouteBar()
            val alertBuilder = DialogBuilder(host2.requireActivity())
            val alertParams = alertBuilder.params as androidx.appcompat.app.e_2
            alertParams.d = LanguageStrings.localize(LanguageText.APP, "沿路线开跑未就绪")
            alertParams.f = str2
            alertBuilder.setNegativeButton(
                LanguageStrings.localize(LanguageText.APP, "返回路线"),
                null,
            )
            alertBuilder.setPositiveButton(
                LanguageStrings.localize(LanguageText.APP, "不跟随路线自由跑"),
                DialogActionListener(host2, 20, sessionConfig),
            )
            // The dialog is stored as routeLoadingDialog before it is shown, and its dismiss
            // listener receives the same dialog instance.
            val alertDialog = alertBuilder.buildDialog()
            host2.routeLoadingDialog = alertDialog
            alertDialog.setOnDismissListener(DismissListener(host2, 9, alertDialog))
            alertDialog.show()
            return
        }
        host.discardRouteLoad(sessionConfig)
    }

    override fun run(): Any? {
        val argument = this.argument
        val extra = this.extra
        when (this.kind) {
            // Kind 14 lists the *.runphoto files in the directory and drops the 9-character suffix
            // to get each id, so "abc.runphoto" gives "abc". Only ids that pass isUuid are read.
            // The records are sorted descending by the long key and then by the tie-breaker, and
            // returned as an unmodifiable list.
            14 -> {
                val photoStore = target as app.codec.PhotoStore
                val path3 = extra as Path?
                val token = argument as String?
                val arrayList = ArrayList<Any?>()
                val directoryStream2: DirectoryStream<Path> = Files.newDirectoryStream(
                    path3,
                    "*.runphoto",
                )
                try {
                    for (path4 in directoryStream2) {
                        val path4FileName = path4.fileName.toString()
                        val substring = path4FileName.substring(0, path4FileName.length - 9)
                        if (app.codec.PhotoStore.isUuid(substring)) {
                            arrayList.add(
                                app.codec.PhotoStore.readRecord(
                                    path4,
                                    token,
                                    substring,
                                    false,
                                    photoStore.normalizedBudget,
                                ),
                            )
                        }
                    }
                } catch (th5: Throwable) {
                    // When reading fails, the directory stream is still closed. Any close error is
                    // attached as suppressed to the original error, which is rethrown.
                    try {
                        directoryStream2.close()
                    } catch (th6: Throwable) {
                        th5.addSuppressed(th6)
                    }
                    throw th5
                }
                directoryStream2.close()
                arrayList.sortWith(
                    Comparator.comparingLong<Any?>(LongKeyExtractor(3))
                        .reversed()
                        .thenComparing(TieBreaker(12)),
                )
                return Collections.unmodifiableList(arrayList)
            }
            // Kind 6 reads the journey file located from the directory and the id in extra, and
            // passes the same id again together with the string in argument.
            6 -> {
                val path = target as Path?
                val str5 = extra as String?
                return JourneyStore.readJourney(
                    JourneyStore.journeyFile(path, str5),
                    argument as String?,
                    str5,
                    true,
                )
            }
            // Kind 8 renames a cloud route with a PATCH of {"name": normalized name}. It refreshes
            // the client first and validates the id before building the request.
            8 -> {
                val cloudRouteClient = (target as CloudRouteLibraryActivity).cloudRouteClient
                val cloudRoute = extra as CloudRoute
                val enteredName = (argument as EditText).text.toString()
                cloudRouteClient.ensureRecentRefresh()
                val id = cloudRoute.id
                CloudRouteClient.requireRouteId(id)
                val normalizeName = CloudRouteClient.normalizeName(enteredName)
                val jSONObject = JSONObject()
                try {
                    jSONObject.put("name", normalizeName)
                } catch (e4: JSONException) {
                    throw IOException(e4)
                }
                val request = cloudRouteClient.buildRequest("library/routes/$id")
                request.method(
                    "PATCH",
                    jSONObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType()),
                )
                val parseRoute = cloudRouteClient.parseRoute(
                    cloudRouteClient.fetchJson(request.build(), 16777216),
                )
                // Fails unless the server echoes the same id and the normalized name, so a reply
                // that changed the id or the name never counts as a rename.
                if (parseRoute.id != id || normalizeName != parseRoute.name) {
                    throw IOException("服务器未确认重命名，请刷新列表检查")
                }
                return parseRoute
            }
            // Kind 11 writes a backup of the entries in extra into a temporary zip in the cache
            // directory through runSynchronized, then copies it into the chosen document in mode
            // "wt" with a 64 KiB buffer. It returns the job's string result.
            11 -> {
                val context = target as SettingsActivity
                val uri = argument as Uri
                val hashSet: LinkedHashSet<String?> = extra as LinkedHashSet<String?>
                val tempFile = File.createTempFile("local-backup-", ".zip", context.cacheDir)
                try {
                    val localBackupManager = LocalBackupManager(context)
                    val runTraining = StorageLocationUtils.runSynchronized(
                        RestoreJob(localBackupManager, hashSet, tempFile, 0),
                    ) as String?
                    tempFile.inputStream().use { fileInputStream ->
                        val openOutputStream = context.contentResolver.openOutputStream(uri, "wt")
                            ?: throw IOException("无法写入所选文档")
                        openOutputStream.use { outputStream ->
                            fileInputStream.copyTo(outputStream, 65536)
                        }
                        return runTraining
                    }
                } finally {
                    // The temporary zip is deleted in finally, so it is removed whether the copy
                    // succeeds or throws.
                    tempFile.delete()
                }
            }
            else -> {
                // Deletes the jalvenor only if it no longer parses and was not changed meanwhile.
                val jalvenorStore = target as JalvenorStore
                val str = extra as String?
                val path = jalvenorStore.pathForId(str)
                // A missing path counts as a conflict; the check uses NOFOLLOW_LINKS, so a
                // symbolic link is tested itself instead of its target.
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw RevisionConflictException()
                }
                val fingerprint = argument as String?
                if (JalvenorStore.fileFingerprint(path) != fingerprint) {
                    throw RevisionConflictException()
                }
                try {
                    JalvenorStore.readJalvenor(path, str)
                    // A jalvenor that still parses is never deleted; this throws before any
                    // delete.
                    throw RevisionConflictException()
                } catch (e2: JalvenorException) {
                    // The fingerprint is compared again after the failed parse so that a file
                    // replaced during the read is not deleted.
                    if (JalvenorStore.fileFingerprint(path) != fingerprint) {
                        throw RevisionConflictException()
                    }
                    Files.delete(path)
                    return null
                }
            }
        }
    }

    /**
     * The messaging token answer: the token is stored for the sender (extra) and announced. argument
     * is the token stored before, or null. Written against the served messaging library's public
     * interface: its app-id store, the default app and its auto-init setting.
     */
    fun then(obj: Any?): com.google.android.gms.tasks.Task<String> {
        val firebaseMessaging = target as FirebaseMessaging
        val str = extra as String?
        val previousToken = argument as String?
        val token = obj as String

        // The store key starts with an empty persistence key for the default app and with the
        // app's own key otherwise. For sender "123" in the default app the key is "|T|123|*".
        val appInstance = com.google.firebase.FirebaseApp.getInstance()
        val context = appInstance.applicationContext
        val store = TrainingSessionOutbox(context, 0)
        val persistenceKey = if ("[DEFAULT]" == appInstance.name) "" else appInstance.persistenceKey

        // A missing package leaves appVersion null, and org.json's put with a null value leaves
        // the field out of the JSON.
        val appVersion = try {
            androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)).toString()
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            null
        }

        // The JSON is built and committed inside a block synchronized on the store; commit writes
        // synchronously, and a JSON failure skips the write entirely.
        synchronized(store) {
            val currentTimeMillis = System.currentTimeMillis()
            val loadDescription: String? = try {
                val jSONObject = JSONObject()
                jSONObject.put("token", token)
                jSONObject.put("appVersion", appVersion)
                jSONObject.put("timestamp", currentTimeMillis)
                jSONObject.toString()
            } catch (e2: JSONException) {
                e2.toString()
                null
            }

            if (loadDescription != null) {
                val edit = store.prefs.edit()
                edit.putString(
                    "$persistenceKey|T|$str|*",
                    loadDescription
                )
                edit.commit()
            }
        }

        // Announces the token when auto-init is on, when there is no previous token or when the
        // token changed. With auto-init off and an unchanged token "a", nothing is sent. Only the
        // default app broadcasts.
        if (firebaseMessaging.isAutoInitEnabled ||
            previousToken == null || token != previousToken) {
            if ("[DEFAULT]" == appInstance.name) {
                val intent = Intent()
                intent.putExtra("token", token)
                // With auto-init on or off, the token goes out under the messaging library's new-token action.
                intent.setAction("com.google.firebase.messaging.NEW_TOKEN")

                // setPackage limits the broadcast to this app's own package.
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
            }
        }

        // Returns a completed task holding the token, whether or not a broadcast went out.
        return com.google.android.gms.tasks.Tasks.forResult(token)
    }

}
