package com.qualerix.cxr.session

/**
 * 超时配置
 */
data class SessionTimeouts(
    val connectTimeoutMs: Long = 30000L,
    val takePhotoTimeoutMs: Long = 10000L,
    val customCmdTimeoutMs: Long = 5000L,
)
