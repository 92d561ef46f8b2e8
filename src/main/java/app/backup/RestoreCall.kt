package app.backup

/**
 * Applies a confirmed preview under the local data lock: it is refused when the account changed,
 * a run or navigation is active, or the staged manifest no longer matches what was shown. The
 * staged files are removed afterwards, whatever the outcome.
 */
class RestoreCall(val preview: BackupPreview, val manager: LocalBackupManager, val progress: ((String) -> Unit)?) : () -> Any? {
    override fun invoke(): Any? {
        try {
            val owner = manager.requireCurrentOwner(preview.owner)
            manager.assertNoActiveRun()
            require(LocalBackupManager.manifestHash(preview.manifest) == preview.hash) { "备份内容已变化，请重新选择" }
            manager.validateManifest(preview.manifest, owner, preview.directory)
            manager.restoreBackup(preview.directory, preview.manifest, preview.clearLocal, progress)
        } finally {
            preview.directory.deleteRecursively()
        }
        return null
    }
}
