/*
 * Holds the settings for one session and checks them as it is built: a CUSTOM_APP session must
 * name a glasses package, and the terminating grace period must lie in 1000..30000 ms inclusive,
 * or construction throws IllegalArgumentException.
 */
package com.qualerix.cxr.session

/**
 * 会话配置
 */
data class SessionConfig(
    val sessionType: SessionType,
    val glassesPackageName: String? = null,
    val aiInterceptMode: AiInterceptMode = AiInterceptMode.ALLOW_WITH_PAUSE,
    /** 眼镜侧 terminating 宽限期（毫秒），默认 5000 */
    val terminatingGracePeriodMs: Long = 5000L,
    val timeouts: SessionTimeouts = SessionTimeouts(),
    val viewData: String? = null,
    val viewIconData: String? = null,
    val glassesActivityName: String? = null,
    val glassesApkPath: String? = null,
) {
    init {
        // CUSTOM_APP 必须指定 packageName
        if (sessionType == SessionType.CUSTOM_APP) {
            // Null, empty and whitespace-only names all fail this check.
            require(!glassesPackageName.isNullOrBlank()) {
                "CUSTOM_APP 必须指定 glassesPackageName"
            }
        }
        // terminating grace period 需在 1000~30000ms 之间
        require(terminatingGracePeriodMs in 1000..30000) {
            "terminatingGracePeriodMs 必须在 1000~30000ms 之间"
        }
    }
}
