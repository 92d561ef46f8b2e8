package app.backup

/** The backup's rule checks: a broken rule is refused with its message. */
object BackupChecks {
    @JvmStatic
    fun require(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}
