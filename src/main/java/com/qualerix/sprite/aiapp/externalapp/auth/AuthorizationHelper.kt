/*
 * Gets a token from one of two companion apps so that this app can use glasses permissions.
 * requestAuthorization first asks the companion's content provider for a token. If one comes back,
 * it returns the token at once; if not, it opens the companion's authorization screen, and the
 * caller later passes the activity result to parseAuthorizationResult. Both calls share state held
 * in this object: the requested permissions, which provider was chosen, and the authorized flag
 * that hasGlassPermission reads. Each new request clears any grant that an earlier one gave.
 */
package com.qualerix.sprite.aiapp.externalapp.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Pair

import java.io.IOException

object AuthorizationHelper {

    /**
     * Set only by parseAuthorizationResult on a 2001 result with a non-empty token.
     */
    private var authorized = false
    /**
     * A request made without permissions stores null, and hasGlassPermission then returns false
     * for every permission.
     */
    private var requestedPermissions: Array<GlassPermission>? = arrayOf()
    private var connectHiQualerix = false

    const val minQualerixAppRequired = 10110000

    /**
     * Kotlin callers who leave out permissions must name requestCode. A non-null return is a
     * result code and Intent ready for parseAuthorizationResult. A null return means the screen
     * was started, or the query or launch threw.
     */
    @JvmOverloads
    @Throws(IOException::class)
    fun requestAuthorization(
        activity: Activity, permissions: Array<GlassPermission>? = null, requestCode: Int
    ): Pair<Int, Intent?>? {
        val packageName = activity.getPackageName()
        val key = "key_permission"
        // Reset the per-request state before anything can fail, so an earlier grant does not carry
        // over.
        authorized = false
        connectHiQualerix = false
        requestedPermissions = permissions

        // The global provider is used only when the standard app fails its version check and the
        // global one passes. In every other case the standard provider is used, even when neither
        // app is installed.
        val THIRD_PARTY_AUTHORIZATION = if (!isRequiredQualerixAppInstalled(activity) &&
            isRequiredHiQualerixInstalled(activity)
        ) {
            connectHiQualerix = true
            "content://com.qualerix.sprite.global.aiapp.cxrl.provider/thirdAuth"
        } else "content://com.qualerix.sprite.aiapp.cxrl.provider/thirdAuth"
        try {
            val resolver = activity.getContentResolver()
            val uri = Uri.parse(THIRD_PARTY_AUTHORIZATION)
            // The permission strings are sent as the projection and this app's package name as the
            // selection. The reply is read from a "token" column.
            resolver.query(uri,
                permissions?.map { it.permission }?.toTypedArray(),
                packageName,
                null,
                null)?.use { cursor ->
                try {
                    val columnIndex = cursor.getColumnIndex("token")
                    // If the column is missing or the cursor is empty, the code falls through and
                    // launches the screen.
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        val token = cursor.getString(columnIndex)
                        if (token != null) {
                            val it = Intent()
                            // A LOGIN token becomes 2002, which parses to AuthFail. Any other
                            // value becomes 2001 with the token attached.
                            if (token == "LOGIN") {
                                it.putExtra("auth_result", 2002)
                            } else {
                                it.putExtra("auth_result", 2001)
                                it.putExtra("auth_token", token)
                            }
                            // -1 equals Activity.RESULT_OK. For example, Pair(-1, intent carrying
                            // 2001 and a token) passed to parseAuthorizationResult gives
                            // AuthSuccess.
                            return Pair(-1, it)
                        }
                    }
                } catch (e: Exception) {
                    // 查询失败时改为拉起授权页面
                }
            }
        } catch (e: Exception) {
            // A failure of the query itself, not of reading the cursor, ends the request without
            // launching the screen.
            return null
        }

        try {
            val it = Intent()
            // Unlike the provider choice, the standard app is preferred here whenever it passes
            // its version check, whatever the state of the global one.
            if (isRequiredQualerixAppInstalled(activity)) {
                it.setComponent(
                    ComponentName(
                        "com.qualerix.sprite.aiapp",
                        "com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationActivity"
                    )
                )
            } else if (isRequiredHiQualerixInstalled(activity)) {
                it.setComponent(
                    ComponentName(
                        "com.qualerix.sprite.global.aiapp",
                        "com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationActivity"
                    )
                )
            }
            // Sends the stored list, with null sent as an empty array.
            it.putExtra(key, requestedPermissions?.map { it.permission }?.toTypedArray() ?: arrayOf())
            // The outcome arrives in the caller's onActivityResult under requestCode.
            activity.startActivityForResult(it, requestCode)
        } catch (e: Exception) {
            return null
        }
        return null
    }


    /**
     * A non-OK result code or a null Intent counts as cancel. If auth_result is missing, it
     * defaults to 2002, which fails. Any exception gives AuthFail.
     */
    fun parseAuthorizationResult(resultCode: Int, data: Intent?): AuthResult {
        return try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                when (data.getIntExtra("auth_result", 2002)) {
                    2001 -> {
                        val token = data.getStringExtra("auth_token")
                        if (!token.isNullOrEmpty()) {
                            authorized = true
                            AuthResult.AuthSuccess(token)
                        } else AuthResult.AuthFail
                    }
                    2002 -> {
                        AuthResult.AuthFail
                    }
                    2003 -> {
                        AuthResult.AuthCancel
                    }
                    else -> {
                        AuthResult.AuthFail
                    }
                }
            } else {
                AuthResult.AuthCancel
            }
        } catch (e: Exception) {
            AuthResult.AuthFail
        }
    }

    fun hasGlassPermission(permission: GlassPermission): Boolean {
        // Returns false for a permission that was not requested, even after a successful
        // authorization.
        val queried = requestedPermissions?.contains(permission) == true
        return queried && authorized
    }

    fun isConnectHiQualerix(): Boolean = connectHiQualerix

    /**
     * True when the package has a launch intent; any exception counts as false.
     */
    fun canLaunchApp(activity: Activity, packageName: String): Boolean {
        return try {
            val packageManager = activity.getPackageManager()
            packageManager.getLaunchIntentForPackage(packageName) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Needs versionCode at or above minQualerixAppRequired; a missing package counts as not
     * installed.
     */
    fun isRequiredHiQualerixInstalled(activity: Activity): Boolean {
        return try {
            val appInfo =
                activity.packageManager.getPackageInfo(
                    "com.qualerix.sprite.global.aiapp",
                    0
                )
            (appInfo.versionCode >= minQualerixAppRequired)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Needs versionCode at or above minQualerixAppRequired; a missing package counts as not
     * installed.
     */
    fun isRequiredQualerixAppInstalled(activity: Activity): Boolean {
        return try {
            val appInfo =
                activity.packageManager.getPackageInfo(
                    "com.qualerix.sprite.aiapp",
                    0
                )
            (appInfo.versionCode >= minQualerixAppRequired)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Any installed version counts here, unlike isRequiredQualerixAppInstalled.
     */
    fun isQualerixAppInstalled(activity: Activity): Boolean {
        return try {
            // A missing package throws NameNotFoundException, which leads to the false result
            // below.
            activity.packageManager.getPackageInfo("com.qualerix.sprite.aiapp", 0)
            true
        } catch (e: Exception) {
            false
        }
    }
}
