package com.qualerix.cxr.session

/**
 * Authorization result.
 * Carries the token on success; errorCode and message on failure.
 */
data class AuthResult(
    val isSuccess: Boolean,
    val token: String? = null,
    val errorCode: SessionErrorCode? = null,
    val message: String? = null
)
