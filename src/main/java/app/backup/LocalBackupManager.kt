/*
 * Exports one local owner's data as a zip backup and restores it from one. The backup is a JSON
 * manifest of table rows, preferences, sync queues and thresholds, plus per-domain files.
 * createBackupJson builds the manifest inside a database transaction, and writeBackupZip streams
 * it with the listed files, hashing each file again. On import, importBackupStream unpacks into a
 * staging directory under transactionDirectory and checks sizes, counts and hashes against the
 * manifest. validateManifest checks rows, preferences and queues against the live schema, and
 * restoreBackup replaces the owner's data domain by domain. Owner keys such as "user:7" become
 * numeric ids through parseOwnerId, and any other key gives 0.
 */
package app.backup

import app.plan.SyncAck
import app.upload.AckRequest
import app.achievements.AchievementSummary
import app.achievements.AppSupport
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import androidx.appcompat.app.u_2
import androidx.sqlite.db.SupportSQLiteDatabase
import app.coach2.CoachUtils
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.ui.RunShareHelper
import app.account.AccountActions
import org.json.JSONArray
import org.json.JSONObject
import app.codec.PhotoStore
import app.plan.PostRunFeedbackOutbox
import app.plan.RequestCallback
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.WorkoutAppointments
import app.jalvenor.JalvenorStore
import app.route.RouteStore
import app.route.RouteUtils
import app.route.SportType
import app.session.SessionManager
import training.TrainingSessionOutbox
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.nio.file.Files
import java.security.MessageDigest
import java.time.DateTimeException
import java.time.LocalDate
import java.util.TreeMap
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Keeps only the application context. Every helper below fetches prefs, the database or storage on
 * each call instead of caching them.
 */
class LocalBackupManager(context: Context) {
    @JvmField val app: Context = context.applicationContext

    /**
     * Returns a random UUID kept in its own prefs file and creates it on the first call. The
     * synchronous commit is checked, so a failed write throws instead of handing out an id that
     * would differ on the next call. Guest backups embed this id, and importBackupStream compares
     * it on restore.
     */
    fun installationId(): String {
        val p = prefs("sport_master_backup_installation_v1")
        return p.getString("id", null) ?: UUID.randomUUID().toString().also { check(p.edit().putString("id", it).commit()) }
    }

    fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * createBackupJson and restoreBackup begin a transaction through one database() call and end
     * it through another. They rely on these calls yielding the same database object.
     */
    fun database(): SupportSQLiteDatabase = AppDatabase.getInstance(app).openHelper.writableDatabase

    fun storage(): SessionManager = SessionManager(app)

    /**
     * Working area for staged imports under noBackupFilesDir. The mkdirs result is ignored because
     * it returns false when the directory already exists.
     */
    fun transactionDirectory(): File = File(app.noBackupFilesDir.canonicalFile, "local_data_transaction_v1").apply { mkdirs() }

    /**
     * Maps a file-bearing domain and an owner key to that owner's directory. Any other domain gets
     * null, and callers skip it. Photos use AppSupport.userId for owners other than "guest:local".
     * Routes and maps replace ':' with '_', so "user:7" gives local_routes/user_7. Roadbooks use
     * parseOwnerId, so any key other than "user:<n>" with n > 0 lands in guest.
     */
    fun scopeDirectory(category: BackupCategory, owner: String): File? = when (category) {
        BackupCategory.ACTIVITIES -> File(app.noBackupFilesDir.canonicalFile, "run-photos/" + (if (owner != "guest:local") "u_" + AppSupport.userId(owner) else "guest"))
        BackupCategory.ROUTES -> File(app.noBackupFilesDir.canonicalFile, "local_routes/" + owner.replace(':', '_'))
        BackupCategory.ROADBOOKS -> File(app.noBackupFilesDir.canonicalFile, "roadbooks/" + (if (parseOwnerId(owner) > 0L) "u_" + parseOwnerId(owner) else "guest"))
        BackupCategory.MAPS -> File(app.noBackupFilesDir.canonicalFile, "offline_maps/" + owner.replace(':', '_'))
        else -> null
    }

    /**
     * Throws through require when a workout is recording or paused, when route navigation is
     * active, or when the current owner has a run row with no end time. A null current owner skips
     * only the last check.
     */
    fun assertNoActiveRun() {
        require(!CoachHelpers.isServiceRunning() && !CoachHelpers.isRecordingPaused()) { "请先结束并保存正在进行或暂停的运动" }
        require(RouteUtils.getActiveRoute(AppSupport.currentUserKey(storage())) == null) { "请先结束路线导航" }
        val s = AppSupport.currentUserKey(storage()) ?: return
        // COUNT(*) always returns one row. A failed moveToFirst is treated the same as a nonzero
        // count.
        database().query("SELECT COUNT(*) FROM runs WHERE ownerNamespace=? AND endedAtEpochMs IS NULL", arrayOf<Any>(s)).use { require(it.moveToFirst() && it.getInt(0) == 0) { "请先恢复并结束未完成的运动" } }
    }

    /**
     * Returns the current user key when it is a guest or local user and equals s. Passing null for
     * s accepts whichever such owner is current. A mismatch means the account changed after the
     * caller captured s.
     */
    fun requireCurrentOwner(s: String?): String { val current = AppSupport.currentUserKey(storage()); require(AppSupport.isGuestOrLocalUser(current) && (s == null || s == current)) { "账号已切换，请重新打开设置" }; return current!! }

    /**
     * Reads all of one owner's rows as JSON objects keyed by column name, ordered by primary key
     * (localId for runs, id otherwise). The query asks for limit + 1 rows so an oversized table is
     * caught instead of silently cut off. With limit 10000, row 10001 finds out already holding
     * 10000 rows and throws. The UTF-8 size of each row's JSON text is also summed, and more than
     * 8 MB throws.
     */
    fun readTableRows(limit: Int, table: String, owner: String): JSONArray {
        val out = JSONArray()
        val orderColumn = if (table == "runs") "localId" else "id"
        var loadedBytes = 0L
        database().query("SELECT * FROM $table WHERE ownerNamespace=? ORDER BY $orderColumn LIMIT ${limit + 1}", arrayOf<Any>(owner)).use {
            while (it.moveToNext()) {
                require(out.length() < limit) { "运动记录或轨迹点超过备份上限" }
                val row = JSONObject()
                val columnNames = it.columnNames
                // Column types map to JSON as follows: NULL to JSONObject.NULL, INTEGER to Long,
                // FLOAT to Double, TEXT to String. A BLOB value throws, so a row holding one
                // cannot be exported.
                for (x in columnNames.indices) row.put(columnNames[x], when (it.getType(x)) { Cursor.FIELD_TYPE_NULL -> JSONObject.NULL; Cursor.FIELD_TYPE_INTEGER -> it.getLong(x); Cursor.FIELD_TYPE_FLOAT -> it.getDouble(x); Cursor.FIELD_TYPE_STRING -> it.getString(x); else -> error("不支持的数据列") })
                loadedBytes += row.toString().toByteArray(Charsets.UTF_8).size
                require(loadedBytes <= 8388608L) { "记录超过 8 MB 清单上限，未导出截断数据" }
                out.put(row)
            }
        }
        return out
    }

    /**
     * Builds the manifest for owner s and the chosen domains. All reads happen inside one database
     * transaction, so runs and points come from a single state. The transaction is marked
     * successful only after the final size check. Sections of unselected domains are still
     * written, empty or null, because validateManifest requires the exact top-level key set.
     */
    fun createBackupJson(s: String, domains: Set<BackupCategory>): JSONObject {
        OwnerPreferences.prepare(app)
        database().beginTransaction()
        try {
            // installation is set only when parseOwnerId gives 0, which ties guest backups to this
            // install. Domain names are sorted by enum ordinal, so the same selection always
            // yields the same array. origin is compared through canonicalServiceOrigin on import.
            val json = JSONObject().put("format", "sport-master-local-backup").put("schema", 1).put("database_version", database().version).put("owner", s).put("origin", "https://coach.example/api/coach-svc").put("created_at", System.currentTimeMillis()).put("installation", if (parseOwnerId(s) == 0L) installationId() else JSONObject.NULL)
                .put("domains", JSONArray(domains.sortedBy { it.ordinal }.map { it.name })).put("excluded", JSONArray(EXCLUDED_SCOPES))
            val activity = domains.contains(BackupCategory.ACTIVITIES)
            // Activity tables are capped at 10000 runs and 50000 points, the same counts
            // validateManifest applies on restore.
            json.put("runs", if (activity) readTableRows(10000, "runs", s) else JSONArray()).put("points", if (activity) readTableRows(50000, "location_points", s) else JSONArray())
            val prefs = JSONObject()
            if (domains.contains(BackupCategory.PREFERENCES)) {
                for (bucket in OwnerPreferences.BUCKETS) {
                    val all = OwnerPreferences.forOwner(app, bucket, s).all
                    val values = LinkedHashMap<String, Any>()
                    // Null values are rejected before validation. A bucket that
                    // validatePreferences would refuse on restore therefore makes the export throw
                    // instead of producing an unrestorable backup.
                    for ((key, value) in all) values[key] = value ?: error("空设置值")
                    validatePreferences(values, bucket)
                    prefs.put(bucket, encodePreferences(all))
                }
            }
            if (domains.contains(BackupCategory.PREFERENCES)) {
                val all = prefs("outdoor_session_plans_v1").all
                val plans = LinkedHashMap<String, Any?>()
                // Only plan keys starting with u_2.L(s) are taken. The map then passes through
                // u_2.T with the owner, the same call that validateManifest and restoreBackup
                // make.
                for ((key, value) in all) if (key.startsWith(u_2.L(s))) plans[key] = value
                u_2.T(plans, s)
                prefs.put("outdoor_session_plans_v1", encodePreferences(plans))
            }
            // Route selections are keyed "<owner>:<type>", so the prefix filter keeps only this
            // owner's entries. The offline map selection is keyed by the owner key itself.
            if (domains.contains(BackupCategory.ROUTES)) prefs.put("sport_master_selected_routes_v1", encodePreferences(prefs("sport_master_selected_routes_v1").all.filterKeys { it.startsWith("$s:") }))
            if (domains.contains(BackupCategory.MAPS)) prefs.put("aisportagent_offline_maps", encodePreferences(prefs("aisportagent_offline_maps").all.filterKeys { it == s }))
            json.put("preferences", prefs)
            val queues = JSONObject()
            // Each queue is one JSON array in a single pref. The whole queue is validated first,
            // and then only entries whose user_id equals the owner's numeric id are kept. A guest
            // owner has id 0, so only entries with user_id 0 are exported.
            if (activity) QUEUE_NAMES.forEach { name ->
                val all = JSONArray(prefs(name).getString("entries_v1", "[]"))
                validateQueue(name, all, null)
                val entries = (0 until all.length()).map { all.getJSONObject(it) }
                queues.put(name, JSONArray(entries.filter { it.getLong("user_id") == parseOwnerId(s) }))
            }
            json.put("queues", queues)
            // Stays null unless THRESHOLDS is selected. The draft is keyed by the owner key and
            // the provenance by "owner:<numeric id>". Both are stored JSON strings, so a malformed
            // stored value throws here.
            var thresholds: Any = JSONObject.NULL
            if (domains.contains(BackupCategory.THRESHOLDS)) {
                val draft = prefs("sport_master_threshold_drafts_v1").getString(s, null)
                val provenance = prefs("fpsr_training_thresholds_v1").getString("owner:${parseOwnerId(s)}", null)
                thresholds = JSONObject().put("draft", if (draft != null) JSONObject(draft) else JSONObject.NULL).put("provenance", if (provenance != null) JSONObject(provenance) else JSONObject.NULL)
            }
            json.put("thresholds", thresholds)
            val files = JSONArray()
            // Only domains with a scope directory contribute files, and a missing directory simply
            // adds nothing. A symbolic link at the scope, or at its parent for photos, is refused.
            for (domain in domains) {
                val scope = scopeDirectory(domain, s)
                if (scope == null || !scope.exists()) continue
                require(!Files.isSymbolicLink(scope.toPath())) { "不支持符号链接目录" }
                if (domain == BackupCategory.ACTIVITIES) {
                    val parent = requireNotNull(scope.parentFile)
                    require(!Files.isSymbolicLink(parent.toPath())) { "不支持符号链接目录" }
                }
                val listed = scope.listFiles() ?: error("无法读取本地文件目录")
                // Only files with the domain's extension are picked up. Counts are capped at 10000
                // photos, 4 maps, and 100 each for routes and roadbooks, the same caps
                // importBackupStream enforces.
                val sources = listed.filter { it.name.endsWith(fileExtension(domain)) }
                require(sources.size <= when (domain) { BackupCategory.ACTIVITIES -> 10000; BackupCategory.MAPS -> 4; else -> 100 }) { "本地文件数量超过备份上限" }
                // Sorting by name keeps the file order stable across backups of the same data.
                // Each name must match MANIFEST_FILE_PATTERN, a lowercase UUID plus extension.
                for (file in sources.sortedBy(File::getName)) {
                    require(file.isFile && !Files.isSymbolicLink(file.toPath()) && MANIFEST_FILE_PATTERN.matches(file.name)) { "本地文件名称无效" }
                    // Each file must pass validateBackupFile before its size and SHA-256 are
                    // recorded. writeBackupZip hashes it again, so a change between the two points
                    // is caught.
                    validateBackupFile(domain, file, s, null)
                    val item = JSONObject().put("domain", domain.name).put("name", file.name).put("bytes", file.length()).put("sha256", sha256File(file))
                    // Route items also carry route_sport and route_draft from the route metadata,
                    // written together only when a sport is set. importBackupStream rejects an
                    // item whose route_sport is not a String or whose route_draft is not a
                    // Boolean.
                    if (domain == BackupCategory.ROUTES) {
                        val routeFiles = RouteStore(File(app.noBackupFilesDir, "local_routes"), s, null, null)
                        val sport = routeFiles.readRouteMeta(file.nameWithoutExtension).activity
                        if (sport != null) item.put("route_sport", sport).put("route_draft", routeFiles.readRouteMeta(file.nameWithoutExtension).draft)
                    }
                    files.put(item)
                }
            }
            json.put("files", files)
            // The finished manifest must fit in 8 MB, the same cap importBackupStream uses when
            // reading manifest.json.
            require(json.toString().toByteArray(Charsets.UTF_8).size <= 8388608) { "记录超过 8 MB 备份清单上限，请分范围备份" }
            database().setTransactionSuccessful()
            return json
        } finally { database().endTransaction() }
    }

    // 仅保留手机记录的跑步/越野跑、且轨迹点全部为有效高精度定位的伴练摘要
    fun clearInvalidPacerSummaries(owner: String, runs: JSONArray) {
        // Goes through each restored run by localId. A summary first has to pass the row checks:
        // source phone, indoorMode 0, sport running or trail_running, accepted by
        // sanitizePacerSummary for the run's duration, and within the run's distance. Only a
        // summary that passes these gets the point query below.
        for (i in 0 until runs.length()) {
            val id = runs.getJSONObject(i).getLong("localId")
            var hasSummary = false
            var keep = false
            database().query("SELECT virtualPacerSummaryJson,durationSeconds,distanceMeters,source,indoorMode,sportType FROM runs WHERE localId=? AND ownerNamespace=?", arrayOf<Any>(id, owner)).use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    val raw = it.getString(0)
                    keep = it.getString(3) == "phone" && it.getInt(4) == 0 && setOf("running", "trail_running").contains(it.getString(5)) && WorkoutAppointments.sanitizePacerSummary(it.getLong(1), raw) != null && WorkoutAppointments.isPacerSummaryWithinDistance(raw, it.getDouble(2))
                    hasSummary = true
                }
            }
            if (hasSummary) {
                // Counts accepted points in two groups: good ones (gps or fused, accuracy 0 to 30)
                // and every other accepted point. Keeping the summary needs at least two good
                // points and none of the other kind. For example, 500 good points plus 1 accepted
                // network point clears it. Points that are not accepted are ignored.
                if (keep) keep = database().query("SELECT\n                    SUM(CASE WHEN validity='accepted' AND locationSource IN ('gps','fused')\n                        AND accuracy BETWEEN 0 AND 30 THEN 1 ELSE 0 END),\n                    SUM(CASE WHEN validity='accepted' AND (locationSource NOT IN ('gps','fused')\n                        OR accuracy IS NULL OR accuracy NOT BETWEEN 0 AND 30) THEN 1 ELSE 0 END)\n                    FROM location_points WHERE runLocalId=? AND ownerNamespace=?", arrayOf<Any>(id, owner)).use { it.moveToFirst() && it.getInt(0) >= 2 && it.getInt(1) == 0 }
                // Only the summary column is cleared. The run itself stays.
                if (!keep) database().execSQL("UPDATE runs SET virtualPacerSummaryJson=NULL WHERE localId=? AND ownerNamespace=?", arrayOf<Any>(id, owner))
            }
        }
    }

    /**
     * Replaces the owner's data in each manifest domain with the staged backup under root. Table
     * deletes and inserts run in one transaction, but SharedPreferences commits and file copies
     * take effect at once. A throw after them therefore rolls back only the table changes.
     * progress receives database, preferences and files, then commit after the transaction ends.
     * replaceThreshold decides whether a missing draft is rebuilt from provenance.
     */
    fun restoreBackup(root: File, manifest: JSONObject, replaceThreshold: Boolean, progress: ((String) -> Unit)?) {
        val owner = manifest.getString("owner")
        val domains = domains(manifest)
        database().beginTransaction()
        try {
            if (domains.contains(BackupCategory.ACTIVITIES)) {
                // Points are deleted before runs and inserted after them, so a point's runLocalId
                // refers to a run present in the table at every step.
                database().execSQL("DELETE FROM location_points WHERE ownerNamespace=?", arrayOf(owner))
                database().execSQL("DELETE FROM runs WHERE ownerNamespace=?", arrayOf(owner))
                insertRows("runs", manifest.getJSONArray("runs"))
                insertRows("location_points", manifest.getJSONArray("points"))
                // Pacer summaries are rechecked only after both tables are filled, because the
                // check counts the restored points.
                clearInvalidPacerSummaries(owner, manifest.getJSONArray("runs"))
                val queues = manifest.getJSONObject("queues")
                // 恢复队列时保留其他账号的未完成记录；同账号旧条目由本备份快照整体替换。
                QUEUE_NAMES.forEach { name ->
                    val current = JSONArray(prefs(name).getString("entries_v1", "[]"))
                    validateQueue(name, current, null)
                    val entries = (0 until current.length()).map { current.getJSONObject(it) }
                    val merged = JSONArray(entries.filter { it.getLong("user_id") != parseOwnerId(owner) })
                    val backup = queues.optJSONArray(name) ?: JSONArray()
                    for (i in 0 until backup.length()) merged.put(backup.getJSONObject(i))
                    // The merged queue is validated again without an owner restriction, since it
                    // still holds other accounts' entries. A duplicate id between kept and
                    // restored entries throws here, before the commit.
                    validateQueue(name, merged, null)
                    check(prefs(name).edit().putString("entries_v1", merged.toString()).commit()) { "待同步队列写入失败" }
                }
            }
            progress?.invoke("database")
            val preferences = manifest.getJSONObject("preferences")
            if (domains.contains(BackupCategory.PREFERENCES)) {
                // restorePreferences clears each bucket and rewrites it, so a bucket missing from
                // the backup ends up empty.
                for (bucket in OwnerPreferences.BUCKETS) restorePreferences(OwnerPreferences.forOwner(app, bucket, owner), preferences.optJSONObject(bucket) ?: JSONObject())
            }
            if (domains.contains(BackupCategory.PREFERENCES) && preferences.has("outdoor_session_plans_v1")) {
                val values = preferenceValues(preferences.getJSONObject("outdoor_session_plans_v1"))
                u_2.T(values, owner)
                val plans = prefs("outdoor_session_plans_v1")
                val edit = plans.edit()
                // Only this owner's plan keys (the u_2.L prefix) are removed. Other owners' plans
                // in the shared file stay.
                plans.all.keys.filter { it.startsWith(u_2.L(owner)) }.forEach { edit.remove(it) }
                values.forEach { OwnerPreferences.put(edit, it.key, it.value) }
                check(edit.commit()) { "户外目标写入失败" }
            }
            listOf(BackupCategory.ROUTES to "sport_master_selected_routes_v1", BackupCategory.MAPS to "aisportagent_offline_maps").forEach { (domain, name) -> if (domain in domains) {
                // Route selections are removed by the "<owner>:" prefix and map selections by the
                // exact owner key. The backup values are then put back in the same commit.
                val file = prefs(name); val edit = file.edit(); file.all.keys.filter { if (domain == BackupCategory.ROUTES) it.startsWith("$owner:") else it == owner }.forEach { edit.remove(it) }
                preferenceValues(preferences.optJSONObject(name) ?: JSONObject()).forEach { OwnerPreferences.put(edit, it.key, it.value) }
                check(edit.commit()) { "路线选择写入失败" } } }
            if (domains.contains(BackupCategory.THRESHOLDS)) {
                val thresholds = manifest.optJSONObject("thresholds")
                // 备份未带草稿且不替换时，以来源阈值重建草稿
                val draft = thresholds?.optJSONObject("draft") ?: if (!replaceThreshold) thresholds?.optJSONObject("provenance")?.optJSONObject("thresholds")?.let { JSONObject().put("ftp_w", it.opt("ftp_w") ?: JSONObject.NULL).put("threshold_pace_s_per_km", it.opt("threshold_pace_s_per_km") ?: JSONObject.NULL).put("wheel_circumference_mm", it.opt("wheel_circumference_mm") ?: JSONObject.NULL) } else null
                draft?.let(RequestCallback::sanitizeDraft)
                // With replaceThreshold true and no draft in the backup, draft is null. putString
                // with null removes the key, so the owner's current draft is cleared.
                check(prefs("sport_master_threshold_drafts_v1").edit().putString(owner, draft?.toString()).commit())
            }
            progress?.invoke("preferences")
            // For each file domain, existing files with its extension are deleted, along with
            // .sport files for routes. Staged files from root/<DOMAIN> are then copied in and
            // fsynced. A domain with no staged directory ends up empty.
            for (domain in domains) {
                val target = scopeDirectory(domain, owner) ?: continue
                if (domain == BackupCategory.ACTIVITIES) {
                    val parent = requireNotNull(target.parentFile)
                    require(!Files.isSymbolicLink(parent.toPath()))
                }
                require(!Files.isSymbolicLink(target.toPath()))
                check(target.exists() || target.mkdirs())
                // check(delete) throws at the first file that cannot be removed, leaving earlier
                // deletions done.
                target.listFiles()?.filter { it.name.endsWith(fileExtension(domain)) || (domain == BackupCategory.ROUTES && it.name.endsWith(".sport")) }?.forEach { check(it.delete()) }
                File(root, domain.name).listFiles()?.forEach { stage ->
                    FileOutputStream(File(target, stage.name)).use { output -> FileInputStream(stage).use { input -> input.copyTo(output, 8192) }; output.fd.sync() }
                }
                // Route metadata is rebuilt from the manifest items. The id is the file name
                // without .gpx, the sport may be null, and draft defaults to false.
                if (domain == BackupCategory.ROUTES) {
                    val routeFiles = RouteStore(File(app.noBackupFilesDir, "local_routes"), owner, null, null)
                    val files = manifest.getJSONArray("files")
                    for (i in 0 until files.length()) {
                        val item = files.getJSONObject(i)
                        if (item.getString("domain") == "ROUTES") routeFiles.restoreRouteMeta(item.getString("name").removeSuffix(".gpx"), if (item.has("route_sport")) item.getString("route_sport") else null, item.optBoolean("route_draft", false))
                    }
                }
            }
            progress?.invoke("files")
            database().setTransactionSuccessful()
        } finally { database().endTransaction() }
        // Reached only when endTransaction returns normally, so commit means the table changes
        // were committed.
        progress?.invoke("commit")
    }

    /**
     * Writes manifest.json first, because importBackupStream requires it as the first entry. It
     * then writes one entry per files item, named "<DOMAIN>/<name>" and read from the owner's
     * scope directory. The running total of manifest plus file lengths is capped at 1 GB. Each
     * file is hashed again after copying, so a file changed since createBackupJson makes this
     * throw.
     */
    fun writeBackupZip(destination: File, manifest: JSONObject) {
        val manifestBytes = manifest.toString().toByteArray(Charsets.UTF_8)
        require(manifestBytes.size <= 8388608L)
        var totalBytes = manifestBytes.size.toLong()
        FileOutputStream(destination).use { out -> ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifestBytes); zip.closeEntry()
            val entries = manifest.getJSONArray("files")
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                val domain = BackupCategory.valueOf(entry.getString("domain"))
                val file = File(scopeDirectory(domain, manifest.getString("owner")), entry.getString("name"))
                totalBytes += file.length()
                require(totalBytes <= 1073741824L) { "备份超过 1 GB，请分范围备份" }
                zip.putNextEntry(ZipEntry("${domain.name}/${file.name}"))
                FileInputStream(file).use { it.copyTo(zip, 8192) }
                zip.closeEntry()
                require(sha256File(file) == entry.getString("sha256")) { "备份期间文件变化，请重试" }
            }
            // finish, flush and fd.sync push the archive to disk before the streams close.
            zip.finish(); zip.flush(); out.fd.sync() } }
    }

    /**
     * Unpacks a backup zip into a fresh import-<uuid> directory and returns that directory with
     * the parsed manifest. The header is checked first: format, schema 1, database version, owner,
     * service origin, and the installation id for guests. Every declared file is checked for
     * domain, name, hash form, size, and per-domain count and total before any file data is read.
     * The zip entries must then match the declarations one for one. Any failure deletes the
     * staging directory and rethrows.
     */
    fun importBackupStream(stream: InputStream, expectedOwner: String?): Pair<File, JSONObject> {
        val staging = File(transactionDirectory(), "import-${UUID.randomUUID()}")
        check(staging.mkdirs())
        try {
            return ZipInputStream(stream).use { zip ->
                require(zip.nextEntry?.name == "manifest.json") { "请选择运动大师本机备份，云端导出不可直接恢复" }
                val manifestOut = ByteArrayOutputStream(); val b = ByteArray(65536); var count = 0L
                // Reads the manifest in 64 KB chunks and rejects it once past 8 MB, instead of
                // loading it whole first.
                while (true) { val n = zip.read(b); if (n < 0) break; count += n; require(count <= 8388608L) { "备份清单过大" }; manifestOut.write(b, 0, n) }
                val manifestBytes = manifestOut.toByteArray()
                val json = JSONObject(String(manifestBytes, Charsets.UTF_8))
                // The opt type checks run first because getInt and getLong would also accept
                // numeric strings such as "1".
                require(json.opt("schema") is Int && json.opt("database_version") is Int && json.opt("created_at") is Number && json.getLong("created_at") > 0L) { "备份版本或时间类型无效" }
                require(json.getString("format") == "sport-master-local-backup" && json.getInt("schema") == 1) { "备份格式或版本不支持" }
                val backupDb = json.getInt("database_version")
                // A differing version is accepted only on a version-16 database with a backup from
                // 10 to 15. validateTableRows handles the missing columns.
                if (backupDb != database().version) require(database().version == 16 && backupDb in 10..15) { "请使用相同数据版本的应用恢复" }
                val owner = json.getString("owner")
                require(AppSupport.isGuestOrLocalUser(owner) && (expectedOwner == null || owner == expectedOwner)) { "备份属于其他账号" }
                require(CoachUtils.canonicalServiceOrigin(json.getString("origin")) == CoachUtils.canonicalServiceOrigin("https://coach.example/api/coach-svc")) { "备份服务环境不匹配" }
                // Guest backups restore only on the install whose installationId they carry.
                if (parseOwnerId(owner) == 0L) require(json.getString("installation") == installationId()) { "游客备份仅可恢复到原安装，请先用同一账号登录" }
                val domains = domains(json)
                val declared = json.getJSONArray("files")
                // 10204 is the sum of the per-domain count caps below: 10000 + 100 + 100 + 4.
                require(declared.length() <= 10204) { "备份文件过多" }
                val expected = LinkedHashMap<String, JSONObject>(); val fileCounts = LinkedHashMap<BackupCategory, Int>(); val fileBytes = LinkedHashMap<BackupCategory, Long>()
                for (i in 0 until declared.length()) {
                    val item = declared.getJSONObject(i)
                    val domain = BackupCategory.valueOf(item.getString("domain"))
                    val name = item.getString("name")
                    if (item.has("route_sport") || item.has("route_draft")) require(domain == BackupCategory.ROUTES && item.opt("route_sport") is String && item.getString("route_sport") in SportType.supportedSports && item.opt("route_draft") is Boolean) { "路线运动分类无效" }
                    // Only the four file domains are allowed, and each must also appear in
                    // domains. The name must match MANIFEST_FILE_PATTERN with its domain's
                    // extension, so it cannot contain a path separator.
                    require(domain in domains && domain in setOf(BackupCategory.ACTIVITIES, BackupCategory.ROUTES, BackupCategory.ROADBOOKS, BackupCategory.MAPS) && MANIFEST_FILE_PATTERN.matches(name) && name.endsWith(fileExtension(domain))) { "备份文件路径无效" }
                    require(Pattern.compile("[a-f0-9]{64}").matcher(item.getString("sha256")).matches()) { "备份校验和无效" }
                    // Photo files may be up to 12583936 bytes, maps 256 MB, and the rest 10 MB,
                    // the same limits as validateBackupFile.
                    val limit = when (domain) { BackupCategory.ACTIVITIES -> 12583936L; BackupCategory.MAPS -> 268435456L; else -> 10485760L }
                    require(item.getLong("bytes") in 1L..limit) { "备份文件过大" }
                    // Rejects a fractional bytes value that getLong would truncate. For example,
                    // 10.5 reads as 10 but is unequal as a double.
                    require(item.opt("bytes") is Number && item.getDouble("bytes") == item.getLong("bytes").toDouble())
                    fileCounts[domain] = (fileCounts[domain] ?: 0) + 1
                    fileBytes[domain] = (fileBytes[domain] ?: 0L) + item.getLong("bytes")
                    require(fileCounts.getValue(domain) <= when (domain) { BackupCategory.ACTIVITIES -> 10000; BackupCategory.MAPS -> 4; else -> 100 }) { "单范围文件过多" }
                    // Per-domain totals are capped at 1024 MB for photos, 100 for routes, 256 for
                    // roadbooks and 512 for maps.
                    val domainMegabytes = when (domain) { BackupCategory.ACTIVITIES -> 1024L; BackupCategory.ROUTES -> 100L; BackupCategory.ROADBOOKS -> 256L; BackupCategory.MAPS -> 512L; else -> error("非文件范围") }
                    require(fileBytes.getValue(domain) <= domainMegabytes * 1024L * 1024L) { "单范围文件总量超限" }
                    // Keys take the form "<DOMAIN>/<name>", the same as the entry names
                    // writeBackupZip writes.
                    require(expected.put("${domain.name}/$name", item) == null) { "备份存在重复文件" }
                }
                var total = manifestBytes.size.toLong()
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Each entry is removed from expected when read, so an undeclared or repeated
                    // entry fails the lookup.
                    val item = expected.remove(entry.name) ?: error("备份含未声明或重复文件")
                    require(!entry.isDirectory) { "备份目录项无效" }
                    val out = File(staging, entry.name)
                    // mkdirs returns false when the directory already exists, and the isDirectory
                    // check accepts that case.
                    if (!out.parentFile!!.mkdirs()) check(out.parentFile!!.isDirectory)
                    FileOutputStream(out).use { output ->
                        val chunk = ByteArray(65536); var bytes = 0L
                        // The declared length and the overall 1 GB total (which starts at the
                        // manifest size) are both enforced during copying. An oversized entry
                        // stops before it is fully written.
                        while (true) { val n = zip.read(chunk); if (n < 0) break; bytes += n; total += n; require(bytes <= item.getLong("bytes") && total <= 1073741824L) { "备份展开大小超限" }; output.write(chunk, 0, n) }
                        require(bytes == item.getLong("bytes")) { "备份文件长度不符" }
                        output.fd.sync()
                    }
                    require(sha256File(out) == item.getString("sha256")) { "备份文件损坏" }
                }
                // Every declared file must have appeared in the zip.
                require(expected.isEmpty()) { "备份缺少文件" }
                staging to json
            }
        } catch (error: Throwable) { staging.deleteRecursively(); throw error }
    }

    fun validateTableRows(table: String, rows: JSONArray, owner: String, maxRows: Int, backupVersion: Int) {
        require(rows.length() <= maxRows)
        val columns = LinkedHashMap<String, Pair<String, Boolean>>()
        database().query("PRAGMA table_info($table)").use { while (it.moveToNext()) columns[it.getString(1)] = it.getString(2) to (it.getInt(3) != 0) }
        // 当前版本 16 可接受 10 至 15 版本的运动记录，旧版本缺少的列不参与比对
        val fromVersion10 = table == "runs" && database().version == 16 && backupVersion == 10
        val fromVersion11 = table == "runs" && database().version == 16 && backupVersion == 11
        val fromVersion12 = table == "runs" && database().version == 16 && backupVersion == 12
        val fromVersion13 = table == "runs" && database().version == 16 && backupVersion == 13
        val fromVersion14 = table == "runs" && database().version == 16 && backupVersion == 14
        // beforeRowing covers every accepted older version, so the rowing columns are absent for
        // all of 10 to 15.
        val beforeRowing = table == "runs" && database().version == 16 && backupVersion in 10..15
        // Each older version lacks the column groups added after it. A version-12 backup, for
        // example, lacks the pacer, share-device and upload-share columns, plus the rowing ones.
        val missing: Set<String> = when {
            fromVersion10 -> RECORD_NAME_COLUMNS + NOTE_SYNC_COLUMNS + VIRTUAL_PACER_COLUMNS + SHARE_DEVICE_COLUMNS + UPLOAD_SHARE_COLUMNS
            fromVersion11 -> NOTE_SYNC_COLUMNS + VIRTUAL_PACER_COLUMNS + SHARE_DEVICE_COLUMNS + UPLOAD_SHARE_COLUMNS
            fromVersion12 -> VIRTUAL_PACER_COLUMNS + SHARE_DEVICE_COLUMNS + UPLOAD_SHARE_COLUMNS
            fromVersion13 -> SHARE_DEVICE_COLUMNS + UPLOAD_SHARE_COLUMNS
            fromVersion14 -> UPLOAD_SHARE_COLUMNS
            else -> emptySet()
        }
        val absent = missing + (if (beforeRowing) ROWING_COLUMNS else emptySet())
        // Pins each absent column's live type and notnull flag. uploadShareContextVersion is
        // expected to be not-null, and insertRows supplies 0 for it when a row lacks it.
        if (beforeRowing) for (column in ROWING_COLUMNS) require(columns[column] == ("INTEGER" to false))
        if (fromVersion10 || fromVersion11 || fromVersion12 || fromVersion13 || fromVersion14) require(columns["uploadShareContextVersion"] == ("INTEGER" to true))
        if (fromVersion10 || fromVersion11 || fromVersion12 || fromVersion13) require(columns["shareDeviceNamesJson"] == ("TEXT" to false))
        if (fromVersion10 || fromVersion11 || fromVersion12) require(columns["virtualPacerSummaryJson"] == ("TEXT" to false))
        if (fromVersion10) for (column in RECORD_NAME_COLUMNS) require(columns[column] == ("TEXT" to false))
        if (fromVersion10 || fromVersion11) require(columns["noteRevision"] == ("INTEGER" to true) && columns["noteSyncedRevision"] == ("INTEGER" to true) && columns["serverNoteRevision"] == ("INTEGER" to true) && columns["noteSyncError"] == ("TEXT" to false))
        val expectedKeys: Set<String> = if (absent.isEmpty()) columns.keys.toSet() else columns.keys.filterTo(LinkedHashSet()) { it !in absent }
        val idColumn = if (table == "runs") "localId" else "id"
        val seen = HashSet<Long>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            require(row.keys().asSequence().toSet() == expectedKeys) { "记录字段与当前数据版本不符" }
            // seen catches duplicate ids within this batch.
            require(row.getString("ownerNamespace") == owner && row.getLong(idColumn) > 0L && seen.add(row.getLong(idColumn))) { "记录账号或编号无效" }
            for ((key, column) in columns) {
                // virtualPacerSummaryJson and shareDeviceNamesJson skip the type check because
                // insertRows passes them through sanitizePacerSummary and normalizeDeviceNames.
                if (key in absent || (table == "runs" && key == "virtualPacerSummaryJson") || (table == "runs" && key == "shareDeviceNamesJson")) continue
                val value = row.get(key)
                // Must be a JSON integer of 0 or 1. This runs before the null branch, so a null
                // value fails here.
                if (table == "runs" && key == "uploadShareContextVersion") require((value is Int || value is Long) && (value as Number).toLong() in 0L..1L) { "分享上传版本无效" }
                if (value == JSONObject.NULL) {
                    require(!column.second) { "记录必填字段为空" }
                    continue
                }
                // INTEGER accepts any finite number whose double equals its long value, so 3.0
                // passes and 3.5 fails. TEXT is limited to 65536 characters, and any other
                // declared type throws.
                when (column.first) {
                    "INTEGER" -> require(value is Number && !value.toDouble().isInfinite() && !value.toDouble().isNaN() && value.toDouble() == value.toLong().toDouble()) { "记录整数类型无效" }
                    "TEXT" -> require(value is String && value.length <= 65536) { "记录文本类型或长度无效" }
                    "REAL" -> require(value is Number && !value.toDouble().isInfinite() && !value.toDouble().isNaN()) { "记录数值无效" }
                    else -> error("不支持的记录类型")
                }
            }
            // The owner's own existing ids are allowed because restoreBackup deletes them first.
            // An id held by another owner is refused.
            database().query("SELECT ownerNamespace FROM $table WHERE $idColumn=?", arrayOf<Any>(row.getLong(idColumn))).use {
                require(!it.moveToFirst() || it.getString(0) == owner) { "记录编号已被其他账号使用，不能覆盖" }
            }
            if (table != "runs") {
                // Point rows get only a coordinate range check beyond the common checks.
                require(row.getDouble("lat") in -90.0..90.0 && row.getDouble("lng") in -180.0..180.0) { "轨迹坐标无效" }
                continue
            }
            // Rowing fields must be null unless sportType is rowing. Stroke rate is capped at 120
            // and stroke count at 10000000. rowingDistanceKnown 0 is allowed only with
            // distanceMeters 0.0.
            if (!beforeRowing) {
                val rowing = row.optString("sportType") == "rowing"
                for ((key, max) in mapOf("avgRowingStrokeRateSpm" to 120L, "totalRowingStrokeCount" to 10000000L)) {
                    if (!row.isNull(key)) require(rowing && row.getLong(key) in 0L..max) { "划船数据类型或范围无效" }
                }
                if (!row.isNull("rowingDistanceKnown")) require(rowing && row.getLong("rowingDistanceKnown") in 0L..1L && (row.getLong("rowingDistanceKnown") == 1L || row.getDouble("distanceMeters") == 0.0)) { "划船距离状态无效" }
            }
            // Only finished runs pass: end time set and not before start, with non-negative
            // duration and distance.
            require(!row.isNull("endedAtEpochMs") && row.getLong("endedAtEpochMs") >= row.getLong("startedAtEpochMs") && row.getLong("durationSeconds") >= 0L && row.getDouble("distanceMeters") >= 0.0) { "不能恢复未完成或无效运动" }
            // recordName and manualLapsJson exist from version 11 on, so they are checked only for
            // those row formats.
            if (!fromVersion10) {
                if (!row.isNull("recordName")) {
                    val name = row.getString("recordName")
                    require(name.length in 1..80 && name == name.trim() && name.none { Character.isISOControl(it) }) { "记录名称无效" }
                }
                require(row.isNull("manualLapsJson") || AccountActions.parseManualLaps(row.getString("manualLapsJson")) != null) { "手动圈数据无效" }
            }
            // From version 12 on, synced may not exceed revision. An error text of up to 500
            // characters is allowed only while synced < revision, for example revision 3 with
            // synced 2.
            if (!fromVersion10 && !fromVersion11) {
                val revision = row.getLong("noteRevision")
                val synced = row.getLong("noteSyncedRevision")
                require(revision in 0L..Int.MAX_VALUE.toLong() && synced in 0L..revision && row.getLong("serverNoteRevision") in 0L..Int.MAX_VALUE.toLong()) { "备注同步版本无效" }
                require(row.isNull("noteSyncError") || (row.getString("noteSyncError").length <= 500 && synced < revision)) { "备注同步状态无效" }
            }
        }
    }

    /**
     * Inserts each JSON row as a parameterized INSERT, taking the column names straight from the
     * row keys. A run lacking uploadShareContextVersion gets 0 on a copy of the row, leaving the
     * manifest untouched. JSON null binds as SQL NULL. Pacer summaries and device names are
     * normalized on the way in.
     */
    fun insertRows(table: String, rows: JSONArray) {
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val record = if (table == "runs" && !row.has("uploadShareContextVersion")) JSONObject(row.toString()).put("uploadShareContextVersion", 0) else row
            val columns = record.keys().asSequence().toList()
            val db = database()
            val sql = "INSERT INTO $table (${columns.joinToString(",")}) VALUES (${columns.joinToString(",") { "?" }})"
            val args = columns.map { column ->
                val value = record.get(column)
                if (value == JSONObject.NULL) null
                else if (table == "runs" && column == "virtualPacerSummaryJson") WorkoutAppointments.sanitizePacerSummary(record.getLong("durationSeconds"), value as? String)
                else if (table == "runs" && column == "shareDeviceNamesJson") RunShareHelper.normalizeDeviceNames(value as? String)
                else value
            }
            db.execSQL(sql, args.toTypedArray())
        }
    }

    /**
     * Checks a parsed manifest for owner against the live database and the staged files under
     * root, throwing on the first problem. It checks the exact top-level key set and row validity,
     * and that every point's runLocalId is among the backup's runs. Preference buckets are allowed
     * only for selected domains and must hold valid values. Queues must belong to this owner,
     * thresholds must match the owner's id, and each declared file must parse as its domain type.
     */
    fun validateManifest(manifest: JSONObject, owner: String, root: File) {
        val domains = domains(manifest)
        require(manifest.keys().asSequence().toSet() == setOf("format", "schema", "database_version", "owner", "origin", "created_at", "installation", "domains", "excluded", "runs", "points", "preferences", "queues", "thresholds", "files")) { "备份含未知字段" }
        val runs = manifest.getJSONArray("runs")
        val points = manifest.getJSONArray("points")
        // Without ACTIVITIES, both row arrays must be empty.
        if (!domains.contains(BackupCategory.ACTIVITIES)) require(runs.length() + points.length() == 0)
        val backupVersion = manifest.getInt("database_version")
        validateTableRows("runs", runs, owner, 10000, backupVersion)
        validateTableRows("location_points", points, owner, 50000, backupVersion)
        val runIds = (0 until runs.length()).map { runs.getJSONObject(it).getLong("localId") }.toSet()
        require(runIds.size == runs.length()) { "重复运动记录" }
        for (i in 0 until points.length()) require(points.getJSONObject(i).getLong("runLocalId") in runIds) { "轨迹缺少所属运动" }
        val preferences = manifest.getJSONObject("preferences")
        val allowed = LinkedHashSet<String>()
        if (domains.contains(BackupCategory.PREFERENCES)) allowed.addAll(OwnerPreferences.BUCKETS)
        if (domains.contains(BackupCategory.PREFERENCES)) allowed.add("outdoor_session_plans_v1")
        if (domains.contains(BackupCategory.ROUTES)) allowed.add("sport_master_selected_routes_v1")
        if (domains.contains(BackupCategory.MAPS)) allowed.add("aisportagent_offline_maps")
        // Which buckets are allowed depends on domains: PREFERENCES allows the owner buckets and
        // plans, ROUTES the route selection, and MAPS the map selection.
        for (key in preferences.keys().asSequence()) require(key in allowed) { "不允许恢复此设置范围" }
        for (bucket in preferences.keys()) {
            val values = preferenceValues(preferences.getJSONObject(bucket))
            if (bucket in OwnerPreferences.BUCKETS) validatePreferences(values, bucket)
            if (bucket == "outdoor_session_plans_v1") u_2.T(values, owner)
            if (bucket == "sport_master_selected_routes_v1" && values.isNotEmpty()) {
                // Route selection keys are "<owner>:<activity type>". Each value is a file id that
                // forms a valid file name once .gpx is added.
                for ((key, value) in values) require(key.startsWith("$owner:") && key.removePrefix("$owner:") in ActivityTypes.supportedTypes && value is String && MANIFEST_FILE_PATTERN.matches("$value.gpx")) { "路线选择账号或类型无效" }
            }
            if (bucket == "aisportagent_offline_maps" && values.isNotEmpty()) {
                // The map selection holds only the owner key, with an empty value or an .mbtiles
                // file name.
                for ((key, value) in values) require(key == owner && value is String && (value.isEmpty() || (MANIFEST_FILE_PATTERN.matches(value) && value.endsWith(".mbtiles")))) { "地图选择账号或类型无效" }
            }
        }
        val queues = manifest.getJSONObject("queues")
        for (name in queues.keys().asSequence()) require(domains.contains(BackupCategory.ACTIVITIES) && name in QUEUE_NAMES) { "未知待同步范围" }
        // expectedOwner is the owner's numeric id here, so an entry for any other user fails.
        for (name in queues.keys()) validateQueue(name, queues.getJSONArray(name), parseOwnerId(owner))
        if (!manifest.isNull("thresholds")) {
            require(domains.contains(BackupCategory.THRESHOLDS))
            val thresholds = manifest.getJSONObject("thresholds")
            // The draft must pass sanitizeDraft. The provenance must carry the owner's numeric id
            // and parse through fromJson. Neither result is kept.
            if (!thresholds.isNull("draft")) RequestCallback.sanitizeDraft(thresholds.getJSONObject("draft"))
            if (!thresholds.isNull("provenance")) {
                val provenance = thresholds.getJSONObject("provenance")
                require(provenance.getLong("owner_id") == parseOwnerId(owner)) { "阈值属于其他账号" }
                RequestCallback.fromJson(provenance.getJSONObject("thresholds"))
            }
        }
        val files = manifest.getJSONArray("files")
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            val domain = BackupCategory.valueOf(item.getString("domain"))
            // Files are validated where they were staged, at root/<DOMAIN>/<name>, with root
            // passed as stagingRoot.
            validateBackupFile(domain, File(root, domain.name + "/" + item.getString("name")), owner, root)
        }
    }

    // stagingRoot 为空时按本机目录校验，否则在备份暂存目录下校验
    fun validateBackupFile(domain: BackupCategory, file: File, owner: String, stagingRoot: File?) {
        // The size caps match importBackupStream. Each domain is checked by reading the file:
        // photos need a guest or local owner, a UUID name and a readable PhotoStore record. Routes
        // must parse as GPX, and maps must open as MBTiles. The method returns nothing, so a
        // reader rejects a file only by throwing.
        val limit = when (domain) { BackupCategory.ACTIVITIES -> 12583936L; BackupCategory.MAPS -> 268435456L; else -> 10485760L }
        require(file.length() in 1L..limit) { "备份文件大小无效" }
        when (domain) {
            BackupCategory.ACTIVITIES -> {
                val name = file.nameWithoutExtension
                require(AppSupport.isGuestOrLocalUser(owner)) { "invalid_photo_owner" }
                if (!PhotoStore.isUuid(name)) throw IOException("invalid_photo_backup_entry")
                PhotoStore.readRecord(file.toPath(), owner, name, false, null)
            }
            BackupCategory.ROUTES -> FileInputStream(file).use { RouteUtils.parseGpx(it) }
            // Local roadbooks are read through the store at the owner's own directory. Staged ones
            // are first copied into a temporary validate-jalvenor/<u_id or guest> tree so
            // pathForId resolves them the same way, and that tree is deleted after the read
            // returns.
            BackupCategory.ROADBOOKS -> if (stagingRoot == null) {
                val store = JalvenorStore(File(app.noBackupFilesDir.canonicalFile, "roadbooks"), parseOwnerId(owner))
                val name = file.nameWithoutExtension
                JalvenorStore.readJalvenor(store.pathForId(name), name)
            } else {
                val validationDir = File(stagingRoot, "validate-jalvenor")
                val store = JalvenorStore(validationDir, parseOwnerId(owner))
                file.copyTo(File(validationDir, (if (parseOwnerId(owner) > 0L) "u_" + parseOwnerId(owner) else "guest") + "/" + file.name), overwrite = true)
                val name = file.nameWithoutExtension
                JalvenorStore.readJalvenor(store.pathForId(name), name)
                validationDir.deleteRecursively()
            }
            BackupCategory.MAPS -> RouteStore.openMbtiles(file, true)
            else -> error("未知文件范围")
        }
    }

    companion object {
        @JvmField val LOCK = Any()
        /**
         * A lowercase UUID plus one of four extensions. Because slashes cannot match, it also
         * guards zip entry names and staged file names.
         */
        @JvmField val MANIFEST_FILE_PATTERN = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.(gpx|jalvenor|mbtiles|runphoto)")
        @JvmField val QUEUE_NAMES = listOf("fpsr_training_completions", "fpsr_post_run_feedback")
        /**
         * Labels of excluded data, written into the manifest and listed by describe.
         */
        @JvmField val EXCLUDED_SCOPES = listOf("登录凭证", "支付与会员权益", "设备授权与绑定", "计划执行权限与计划动作队列", "云端营养/饮水/聊天/爱车（另用云端导出）", "安全疼痛限制（保留现值）", "未归属历史数据")
        /**
         * These column groups of runs were added after older backup versions, and
         * validateTableRows combines them per backup version.
         */
        @JvmField val RECORD_NAME_COLUMNS = setOf("recordName", "manualLapsJson")
        @JvmField val NOTE_SYNC_COLUMNS = setOf("noteRevision", "noteSyncedRevision", "serverNoteRevision", "noteSyncError")
        @JvmField val VIRTUAL_PACER_COLUMNS = setOf("virtualPacerSummaryJson")
        @JvmField val SHARE_DEVICE_COLUMNS = setOf("shareDeviceNamesJson")
        @JvmField val UPLOAD_SHARE_COLUMNS = setOf("uploadShareContextVersion")
        @JvmField val ROWING_COLUMNS = setOf("avgRowingStrokeRateSpm", "totalRowingStrokeCount", "rowingDistanceKnown")

        /**
         * Checks one owner preference bucket's values, whether read from SharedPreferences or
         * decoded by preferenceValues. The trainer and rower buckets allow only an address of six
         * colon-separated hex pairs. Achievements use families of keyed entries. The remaining
         * buckets use a fixed key-to-type schema plus range rules, and an unknown bucket throws.
         */
        @JvmStatic fun validatePreferences(values: LinkedHashMap<String, Any>, file: String) {
            if (file == "fpsr_indoor_trainer" || file == "fpsr_indoor_rower") {
                require(values.size <= 1) { "invalid trainer preferences" }
                for ((key, value) in values) require(key == "address" && value is String && value.matches(Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"))) { "invalid trainer selection" }
                return
            }
            if (file == "fpsr_achievements") {
                BackupChecks.require("个人设置条目过多", values.size <= 2000)
                // The feedback day and receipt must appear together or not at all.
                BackupChecks.require("签到反馈回执不完整", values.containsKey("growth_checkin_feedback_day") == values.containsKey("growth_checkin_feedback_receipt"))
                for ((key, value) in values) {
                    when {
                        key == "known_unlocked" -> {
                            BackupChecks.require("个人设置字段类型不符", value is Set<*>)
                            val set = value as Set<*>
                            BackupChecks.require("成就记录数量过多", set.size <= 2000)
                            for (item in set) BackupChecks.require("成就记录类型不符", item is String && item.length <= 1024)
                        }
                        key == "growth_checkin_feedback_day" -> {
                            BackupChecks.require("签到反馈日期无效", value is String && value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")))
                            // The regex accepts 2023-02-30, so LocalDate.parse is what rejects
                            // impossible dates.
                            try { LocalDate.parse(value as String) } catch (error: DateTimeException) { throw IllegalArgumentException("签到反馈日期无效", error) }
                        }
                        // The receipt must be a Long. preferenceValues yields Long only for the
                        // long type, so an int-typed receipt fails.
                        key == "growth_checkin_feedback_receipt" -> BackupChecks.require("签到反馈编号无效", value is Long && value > 0L)
                        key.startsWith("pending_trigger_v1:") -> {
                            val id = key.substring(19)
                            // The id must be a positive decimal of up to 19 digits that fits in a
                            // Long, and the value must be true. 9999999999999999999 matches the
                            // regex but overflows, so toLongOrNull gives null and it fails.
                            BackupChecks.require("成就待处理回执无效", id.matches(Regex("[1-9][0-9]{0,18}")) && (id.toLongOrNull() ?: 0L) > 0L && value == true)
                        }
                        key.startsWith("celebrated_v1:") -> {
                            val rest = key.substring(14)
                            val colon = rest.indexOf(':')
                            // The key form is celebrated_v1:<positive id>:<achievement id>, where
                            // the achievement id must be in ACHIEVEMENT_IDS and the value must be
                            // true.
                            val valid = colon > 0 && rest.substring(0, colon).let { id -> id.matches(Regex("[1-9][0-9]{0,18}")) && (id.toLongOrNull() ?: 0L) > 0L } && rest.substring(colon + 1) in AchievementSummary.ACHIEVEMENT_IDS && value == true
                            BackupChecks.require("成就反馈回执无效", valid)
                        }
                        else -> throw IllegalArgumentException("个人设置含未支持字段")
                    }
                }
                return
            }
            val schema: Map<String, String> = when (file) {
                "fpsr_metronome" -> mapOf("bpm" to "int", "enabled" to "boolean", "sound" to "string")
                "fpsr_shoes" -> mapOf("list" to "string", "active_id" to "long")
                "fpsr_theme" -> mapOf("id" to "string")
                "fpsr_workouts" -> mapOf("list" to "string")
                "fpsr_settings" -> listOf("auto_pause", "voice", "units_km", "notif", "hud_distance", "hud_time", "hud_heart", "hud_remaining", "hud_speed", "hud_coach").associateWith { "boolean" } + mapOf("virtual_pacer_mode" to "string", "virtual_pacer_level" to "string", "virtual_pacer_pace_sec" to "int", "virtual_pacer_trail_running_mode" to "string", "virtual_pacer_trail_running_level" to "string", "virtual_pacer_trail_running_pace_sec" to "int")
                "fpsr_newbie" -> mapOf("t_profile" to "boolean", "t_device" to "boolean", "t_run" to "boolean", "dismissed_at" to "long")
                else -> error("未知个人设置")
            }
            for (key in values.keys) if (!schema.containsKey(key)) throw IllegalArgumentException("个人设置含未支持字段")
            for ((key, value) in values) {
                // Types must match exactly: a bpm stored as Long instead of Int fails.
                val matches = when (schema[key]) { "strings" -> value is Set<*>; "int" -> value is Int; "long" -> value is Long; "boolean" -> value is Boolean; else -> value is String }
                if (!matches) throw IllegalArgumentException("个人设置字段类型不符")
            }
            if (file == "fpsr_theme" && values.containsKey("id")) require(setOf("orange", "green", "cyan", "pink", "yellow", "mono").contains(values["id"]))
            // The cast cannot fail because the type check above already required an Int.
            if (file == "fpsr_metronome" && values.containsKey("bpm")) require((values["bpm"] as Int) in 60..240)
            // Both pacer prefixes follow the same rules. The pace may be absent or 0, otherwise
            // 120 to 1800. Manual mode needs a pace in range, so manual with pace 0 fails.
            if (file == "fpsr_settings") listOf("virtual_pacer", "virtual_pacer_trail_running").forEach { p ->
                val m = values["${p}_mode"] as? String; val l = values["${p}_level"] as? String; val pace = values["${p}_pace_sec"] as? Int
                require(m == null || m in setOf("off", "manual", "history")) { "虚拟伴练模式无效" }
                require(l == null || l in setOf("easy", "steady", "hard")) { "虚拟伴练强度无效" }
                require(pace == null || pace == 0 || pace in 120..1800) { "虚拟伴练配速无效" }
                require(m != "manual" || (pace != null && pace in 120..1800)) { "手填伴练缺少有效配速" }
            }
            // The list is a JSON array of at most 1000 items with positive, unique ids and names
            // of 1 to 500 characters.
            if (file in setOf("fpsr_shoes", "fpsr_workouts") && values.containsKey("list")) {
                val rows = JSONArray(values["list"] as String); require(rows.length() <= 1000) { "个人装备或自定义训练数量过多" }; val ids = LinkedHashSet<Long>()
                for (i in 0 until rows.length()) {
                    val item = rows.getJSONObject(i)
                    require(item.opt("id") is Number && item.getLong("id") > 0L && ids.add(item.getLong("id"))) { "个人条目编号无效或重复" }
                    require(item.opt("name") is String && item.getString("name").length in 1..500) { "个人条目名称无效" }
                    // Custom workouts need 1 to 1000 segments with exactly six keys each. Shoes
                    // skip to the looser key check below.
                    if (file != "fpsr_shoes") {
                        require(item.keys().asSequence().all { it in setOf("id", "name", "created_ts", "segments") })
                        val segments = item.getJSONArray("segments"); require(segments.length() in 1..1000)
                        for (j in 0 until segments.length()) {
                            val segment = segments.getJSONObject(j)
                            require(segment.keys().asSequence().toSet() == setOf("type", "target_kind", "target_value", "pace_s", "hr_zone", "gps_free"))
                            require(segment.opt("type") is String && segment.getString("type").length in 1..50)
                            require(segment.optString("target_kind") in setOf("time", "distance"))
                            require(segment.opt("target_value") is Number && !segment.getDouble("target_value").isInfinite() && !segment.getDouble("target_value").isNaN() && segment.getDouble("target_value") in 0.0..1.0E7)
                            require(segment.opt("pace_s") is Number && segment.getInt("pace_s") in 0..7200 && segment.opt("hr_zone") is Number && segment.getInt("hr_zone") in 0..5 && segment.opt("gps_free") is Boolean)
                        }
                        continue
                    }
                    require(item.keys().asSequence().all { it in setOf("id", "name", "brand", "model", "retire_km", "current_km", "added_ts") })
                    listOf("brand", "model").forEach { key -> require(!item.has(key) || item.isNull(key) || (item.opt(key) is String && item.getString(key).length <= 500)) }
                    // Shoe numbers are optional, but any present must be finite and non-negative.
                    listOf("retire_km", "current_km", "added_ts").forEach { key -> if (item.has(key)) require(item.opt(key) is Number && !item.getDouble(key).isInfinite() && !item.getDouble(key).isNaN() && item.getDouble(key) >= 0.0) }
                }
            }
        }

        /**
         * Parses the queue with its outbox parser and keeps only entries of the ack type; a null
         * parse throws. Duplicate (userId, id) pairs throw. With expectedOwner set, every entry
         * must belong to that owner, while null checks structure only.
         */
        @JvmStatic fun validateQueue(queue: String, entries: JSONArray, expectedOwner: Long?) {
            val owners: List<Long>
            if (queue == "fpsr_training_completions") {
                val parsed = TrainingSessionOutbox.parseEntries(entries.toString())?.filterIsInstance<AckRequest>() ?: error("训练待同步队列损坏")
                require(parsed.map { it.userId to it.clientExecutionId }.toSet().size == parsed.size) { "训练队列重复编号" }
                owners = parsed.map { it.userId }
            } else {
                val parsed = PostRunFeedbackOutbox.parseEntries(entries.toString())?.filterIsInstance<SyncAck>() ?: error("反馈待同步队列损坏")
                require(parsed.map { it.userId to it.clientId }.toSet().size == parsed.size) { "反馈队列重复编号" }
                owners = parsed.map { it.userId }
            }
            if (expectedOwner != null) require(owners.all { it == expectedOwner }) { "待同步数据属于其他账号" }
        }

        /**
         * Decodes the encodePreferences format ({type, value} per key) back into Kotlin values.
         * Limits are 2000 keys, key length 1 to 200, string sets of up to 2000 entries of 1024
         * characters, and strings of 2097152 characters.
         */
        @JvmStatic fun preferenceValues(json: JSONObject): LinkedHashMap<String, Any> {
            require(json.length() <= 2000) { "设置条目过多" }
            val values = LinkedHashMap<String, Any>()
            for (key in json.keys()) {
                require(key.length in 1..200)
                val node = json.getJSONObject(key)
                require(node.keys().asSequence().toSet() == setOf("type", "value"))
                val value = node.get("value")
                values[key] = when (node.getString("type")) {
                    "strings" -> { require(value is JSONArray && value.length() <= 2000); (0 until value.length()).map { value.getString(it).also { s -> require(s.length <= 1024) } }.toSet() }
                    "string" -> { val text = value as? String ?: error("设置类型不符"); require(text.length <= 2097152); text }
                    "int", "long" -> {
                        require(value is Number)
                        // BigDecimal.longValueExact turns 5.0 into 5 but throws for 5.5 or a value
                        // beyond Long. An int must also fit in Int.
                        val exact = BigDecimal(value.toString()).longValueExact()
                        if (node.getString("type") == "int") { require(exact in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()); exact.toInt() } else exact
                    }
                    "boolean" -> value as? Boolean ?: error("设置类型不符")
                    "float" -> { require(value is Number && !value.toFloat().isInfinite() && !value.toFloat().isNaN()); value.toFloat() }
                    else -> error("不支持的设置类型")
                }
            }
            return values
        }

        /**
         * Builds the confirmation text: domain labels, counts of runs, points and files, the photo
         * count when ACTIVITIES is included, and a replacement note when replacing.
         */
        @JvmStatic fun describe(manifest: JSONObject, replacing: Boolean): String {
            val labels = domains(manifest).sortedBy { it.ordinal }.map { it.label }
            val photos = if (domains(manifest).contains(BackupCategory.ACTIVITIES)) " · 运动照片 ${photoCount(manifest)} 张" else ""
            val scopes = labels.joinToString("、")
            val runs = manifest.getJSONArray("runs").length()
            val points = manifest.getJSONArray("points").length()
            val files = manifest.getJSONArray("files").length()
            val note = if (replacing) "\n将替换所列范围的本机内容，同编号以备份为准；其他范围保持。" else ""
            val excluded = EXCLUDED_SCOPES.joinToString("、")
            return "$scopes\n运动 $runs 条 · 轨迹 $points 点 · 文件 $files 个$photos$note\n阈值恢复后需在阈值设置确认保存。\n不含：$excluded"
        }

        /**
         * The list must be non-empty with no repeats, and an unknown name makes valueOf throw.
         */
        @JvmStatic fun domains(manifest: JSONObject): Set<BackupCategory> {
            val array = manifest.getJSONArray("domains")
            val list = (0 until array.length()).map { BackupCategory.valueOf(array.getString(it)) }
            require(list.isNotEmpty() && list.size == list.toSet().size) { "备份范围无效" }
            return list.toSet()
        }

        /**
         * Keys are sorted through TreeMap and string sets are sorted, so equal values encode to
         * the same JSON. A null or unsupported type throws.
         */
        @JvmStatic fun encodePreferences(values: Map<String, *>): JSONObject = JSONObject().also { out -> TreeMap<String, Any?>(values).forEach { (key, value) -> val type = when (value) { is String -> "string"; is Boolean -> "boolean"; is Int -> "int"; is Long -> "long"; is Float -> "float"; is Set<*> -> "strings"; else -> error("不支持的设置类型") }; out.put(key, JSONObject().put("type", type).put("value", if (value is Set<*>) JSONArray(value.sortedBy { it as String }) else value)) } }

        @JvmStatic fun fileExtension(category: BackupCategory): String = when (category) {
            BackupCategory.ACTIVITIES -> ".runphoto"
            BackupCategory.ROUTES -> ".gpx"
            BackupCategory.ROADBOOKS -> ".jalvenor"
            BackupCategory.MAPS -> ".mbtiles"
            else -> error("非文件范围")
        }

        // 不含创建时间的清单摘要
        @JvmStatic fun manifestHash(manifest: JSONObject): String {
            // Works on a copy, so the caller's manifest keeps created_at.
            val copy = JSONObject(manifest.toString())
            copy.remove("created_at")
            return MessageDigest.getInstance("SHA-256").digest(copy.toString().toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }

        /**
         * Streams the file in 64 KB chunks and returns lowercase hex, the form
         * importBackupStream's pattern expects.
         */
        @JvmStatic fun sha256File(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Gives the number after "user:" and 0 for any other key. "user:abc" throws
         * NumberFormatException.
         */
        @JvmStatic fun parseOwnerId(owner: String): Long = if (owner.startsWith("user:")) owner.substringAfter(':').toLong() else 0L

        /**
         * Counts the files items in the ACTIVITIES domain, which are the photo files.
         */
        @JvmStatic fun photoCount(manifest: JSONObject): Int {
            val length = manifest.getJSONArray("files").length()
            return (0 until length).count { manifest.getJSONArray("files").getJSONObject(it).getString("domain") == "ACTIVITIES" }
        }

        /**
         * Clears the bucket and puts every value in one commit, so keys absent from json are
         * removed.
         */
        @JvmStatic fun restorePreferences(preferences: SharedPreferences, json: JSONObject) {
            val editor = preferences.edit().clear()
            for ((key, value) in preferenceValues(json)) OwnerPreferences.put(editor, key, value)
            check(editor.commit()) { "个人设置写入失败" }
        }
    }
}
