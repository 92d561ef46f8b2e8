/*
 * Callback interface registered on the link client through setCXRLinkCbk for link and glasses
 * events: link and Bluetooth state, AI assist, device info, launcher resume and wearing status.
 */
package com.qualerix.cxr.link.callbacks

import com.qualerix.cxr.link.utils.GlassInfo

interface ICXRLinkCbk {
    fun onCXRLConnected(isConnected: Boolean)

    fun onGlassAiAssistStart()

    fun onGlassAiAssistStop()

    fun onGlassAiInterrupt(interruptWake: Boolean)

    fun onGlassBtConnected(isConnected: Boolean)

    fun onGlassDeviceInfo(deviceInfo: GlassInfo)

    fun onGlassLauncherResume()

    fun onGlassWearingStatus(wearing: Boolean)
}
