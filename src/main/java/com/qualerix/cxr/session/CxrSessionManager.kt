/*
 * Entry point for authorizing glasses permissions, parsing the authorization result, creating a
 * CxrSession from a SessionConfig and two app checks; getInstance returns the instance from
 * CxrSessionManagerImpl.getInstance.
 */
package com.qualerix.cxr.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import java.io.IOException

/**
 * 承認と[CxrSession]インスタンスの作成・取得を扱う
 */
interface CxrSessionManager {

    @Throws(IOException::class)
    fun requestAuthorization(activity: Activity, permissions: List<GlassPermission>, callback: (AuthResult) -> Unit)

    /**
     * Turns the result code and Intent data delivered back to the Activity into an AuthResult.
     */
    fun parseAuthorizationResult(resultCode: Int, data: Intent?): AuthResult

    fun create(config: SessionConfig): CxrSession

    val session: CxrSession

    val isGlassesBtConnected: Boolean

    companion object {
        fun getInstance(context: Context): CxrSessionManager =
            CxrSessionManagerImpl.getInstance(context)
    }

    fun isQualerixAppInstalled(context: Context): Boolean
    fun checkQualerixAppCompatibility(context: Context): QualerixAppStatus
}
