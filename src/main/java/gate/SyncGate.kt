package gate

import app.backup.AppUtils

/**
 * Uploads and note syncs hold the local data lease while they read and write runs, so a backup,
 * restore or clear never runs under them.
 */
object SyncGate {
    @JvmStatic fun tryAcquire(): Boolean = AppUtils.tryAcquireDataLease()

    @JvmStatic fun release() = AppUtils.releaseDataLease()
}
