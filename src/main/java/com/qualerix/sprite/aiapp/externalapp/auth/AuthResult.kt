/*
 * The three outcomes of an authorization request; only success carries a token.
 */
package com.qualerix.sprite.aiapp.externalapp.auth

sealed class AuthResult {
    data class AuthSuccess(val token: String) : AuthResult()
    object AuthFail : AuthResult()
    object AuthCancel : AuthResult()
}
