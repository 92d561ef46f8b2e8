// Stand-in for the glasses SDK's CxrSessionManagerImpl: authorization through AuthorizationHelper and one session at a time.
package com.qualerix.cxr.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import com.qualerix.sprite.aiapp.externalapp.auth.AuthResult as LinkAuthResult

class CxrSessionManagerImpl private constructor(private val context: Context) : CxrSessionManager {
    private var current: CxrSessionImpl? = null

    override fun requestAuthorization(activity: Activity, permissions: List<GlassPermission>, callback: (AuthResult) -> Unit) {
        val answer = AuthorizationHelper.requestAuthorization(activity, permissions.toTypedArray(), REQUEST_CODE) ?: return
        callback(parseAuthorizationResult(answer.first, answer.second))
    }

    override fun parseAuthorizationResult(resultCode: Int, data: Intent?): AuthResult =
        when (val result = AuthorizationHelper.parseAuthorizationResult(resultCode, data)) {
            is LinkAuthResult.AuthSuccess -> AuthResult(true, result.token)
            LinkAuthResult.AuthCancel -> AuthResult(false, null, SessionErrorCode.CONNECT_FAILED, "cancelled")
            else -> AuthResult(false, null, SessionErrorCode.CONNECT_FAILED, "failed")
        }

    override fun create(config: SessionConfig): CxrSession {
        current?.close()
        return CxrSessionImpl(context, config).also { it.managerRef = this; current = it }
    }

    override val session: CxrSession get() = current ?: throw IllegalStateException("no session")

    override val isGlassesBtConnected: Boolean get() = current?.isGlassesBtConnected() == true

    override fun isQualerixAppInstalled(context: Context): Boolean =
        try { context.packageManager.getPackageInfo("com.qualerix.sprite.aiapp", 0); true } catch (e: Exception) { false }

    override fun checkQualerixAppCompatibility(context: Context): QualerixAppStatus = try {
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo("com.qualerix.sprite.aiapp", 0).versionCode
        if (version >= AuthorizationHelper.minQualerixAppRequired) QualerixAppStatus.COMPATIBLE else QualerixAppStatus.VERSION_TOO_LOW
    } catch (e: Exception) {
        QualerixAppStatus.NOT_INSTALLED
    }

    /** A closed session leaves the manager. */
    fun onSessionClosed() {
        current = null
    }

    companion object {
        private const val REQUEST_CODE = 0x5158
        @Volatile private var instance: CxrSessionManagerImpl? = null

        fun getInstance(context: Context): CxrSessionManager =
            instance ?: synchronized(this) { instance ?: CxrSessionManagerImpl(context.applicationContext).also { instance = it } }
    }
}
