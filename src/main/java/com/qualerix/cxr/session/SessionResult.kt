/*
 * Wraps a result code with optional data and message; success means the code is OK.
 */
package com.qualerix.cxr.session

/**
 * 统一返回结果模型
 */
data class SessionResult<T>(
    val code: SessionErrorCode,
    val data: T? = null,
    val message: String? = null,
) {
    fun isSuccess(): Boolean = code == SessionErrorCode.OK
}
