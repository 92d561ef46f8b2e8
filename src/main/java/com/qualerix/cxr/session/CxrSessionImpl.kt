package com.qualerix.cxr.session

import com.qualerix.cxr.link.utils.GlassInfo

/**
 * Converts link-layer device info into the session-level [GlassesInfo].
 */
private fun GlassInfo.toGlassesInfo(): GlassesInfo =
    GlassesInfo(systemVersion ?: "unknown", batteryLevel, 0L, ischarging, 640, 480, screenOn)
