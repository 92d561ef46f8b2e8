/*
 * Builds the preview the user confirms before local data changes. Both modes resolve the current
 * owner and refuse while a run is active. Each then checks a manifest against that owner and a
 * staging directory. The manifest's hash is kept in the preview so the later apply can tell
 * whether the manifest changed.
 */
package app.backup

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Builds the preview the user confirms, under the local data lock. Mode 1 stages and checks a
 * chosen backup (argument: its stream) for a restore; mode 0 prepares clearing the chosen ranges
 * (argument: the set), as the restore of an empty backup of those ranges.
 */
class BackupCall(val manager: LocalBackupManager, val mode: Int, val argument: Any?) : () -> Any? {
    override fun invoke(): Any? {
        val owner = manager.requireCurrentOwner(null)
        manager.assertNoActiveRun()
        if (mode == 1) {
            val (root, manifest) = manager.importBackupStream(argument as InputStream, owner)
            try {
                manager.validateManifest(manifest, owner, root)
            } catch (error: Throwable) {
                // An import that fails validation has its staged directory removed before the
                // error is rethrown, so half-checked files do not linger.
                root.deleteRecursively()
                throw error
            }
            return BackupPreview(root, manifest, LocalBackupManager.manifestHash(manifest), owner, false, LocalBackupManager.describe(manifest, true))
        }
        // Sorting by ordinal lists the domains and the summary in the scope dialog's order. An
        // empty set is refused.
        val ranges = (argument as Set<*>).map { it as BackupCategory }.sortedBy { it.ordinal }
        require(ranges.isNotEmpty()) { "请选择至少一个范围" }
        val preferences = JSONObject()
        if (BackupCategory.PREFERENCES in ranges) {
            // Clearing preferences gives each bucket and the outdoor plans key an empty object, so
            // the manifest names them with no entries.
            for (bucket in OwnerPreferences.BUCKETS) preferences.put(bucket, JSONObject())
            preferences.put("outdoor_session_plans_v1", JSONObject())
        }
        val manifest = JSONObject().put("format", "sport-master-local-backup").put("schema", 1)
            .put("database_version", manager.database().version).put("owner", owner)
            .put("origin", "https://coach.example/api/coach-svc").put("created_at", System.currentTimeMillis())
            .put("installation", if (LocalBackupManager.parseOwnerId(owner) == 0L) manager.installationId() else JSONObject.NULL)
            .put("domains", JSONArray(ranges.map { it.name })).put("excluded", JSONArray(LocalBackupManager.EXCLUDED_SCOPES))
            .put("runs", JSONArray()).put("points", JSONArray()).put("preferences", preferences)
            .put("queues", JSONObject()).put("thresholds", JSONObject.NULL).put("files", JSONArray())
        // A clear still gets a uniquely named, empty staging directory, because validateManifest
        // and the apply work on one. A failed mkdirs stops the call.
        val root = File(manager.transactionDirectory(), "clear-${UUID.randomUUID()}")
        check(root.mkdirs())
        manager.validateManifest(manifest, owner, root)
        val summary = ranges.joinToString("、") { it.label } + "\n将删除本机所选范围的数据，其他范围保持。此操作不可撤销。"
        return BackupPreview(root, manifest, LocalBackupManager.manifestHash(manifest), owner, true, summary)
    }
}
