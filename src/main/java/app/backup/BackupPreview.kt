package app.backup

import org.json.JSONObject
import java.io.File

/**
 * A checked restore (or, with clearLocal, a clear) waiting for the user's confirmation: the staged
 * files in directory, the manifest with its hash, the owner it was made for and the text shown.
 */
class BackupPreview(
    @JvmField val directory: File,
    @JvmField val manifest: JSONObject,
    @JvmField val hash: String,
    @JvmField val owner: String,
    @JvmField val clearLocal: Boolean,
    @JvmField val summary: String
)
