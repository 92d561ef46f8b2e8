package app.backup

import java.io.File

/**
 * Jobs run under the local data lock. Mode 0 writes the current owner's backup of the chosen
 * ranges to file and returns the text shown when it is saved.
 */
class RestoreJob(
    val manager: LocalBackupManager,
    val domains: Set<*>,
    val file: File,
    val mode: Int
) : () -> Any? {
    override fun invoke(): Any? {
        val owner = manager.requireCurrentOwner(null)
        manager.assertNoActiveRun()
        val ranges = domains.map { it as BackupCategory }.toSet()
        require(ranges.isNotEmpty()) { "请选择至少一个范围" }
        val manifest = manager.createBackupJson(owner, ranges)
        manager.writeBackupZip(file, manifest)
        return LocalBackupManager.describe(manifest, false) + "\n校验码 " + LocalBackupManager.manifestHash(manifest).substring(0, 12)
    }
}
