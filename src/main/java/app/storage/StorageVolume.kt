package app.storage

/**
 * A storage directory found on the device: id (-1 when it is not a numbered mount), path, whether
 * it is built in (not removable) and whether it is mounted read-only. Built-in storage is preferred.
 */
data class StorageVolume(val id: Int, val path: String, val builtIn: Boolean, val readOnly: Boolean) {
    val priority: Int
        get() = if (builtIn) 1 else 0
}
