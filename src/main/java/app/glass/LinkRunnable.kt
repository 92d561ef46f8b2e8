package app.glass

import app.device.LinkStateMachine
import com.qualerix.cxr.link.CXRLink

/**
 * A step of the glasses link watchdog. Kind 8 is the check of a watched link: it asks the glasses
 * for their device info (the answer re-arms the watchdog) and asks again every 30 s; after three
 * checks in a row without an answer the link counts as expired.
 */
class LinkRunnable(
    private val machine: LinkStateMachine,
    private val link: CXRLink,
    private val generation: Long,
    private val sequence: Long,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind != 8) return
        val session = machine.host.session
        val ask = synchronized(machine.lock) {
            // A re-arm or a cancel since this check was posted makes it stale.
            if (!machine.isCurrent(generation, link) || machine.armSequence != sequence || machine.checkTask !== this) return
            machine.retryCount += 1
            if (machine.retryCount > 3) {
                machine.expired = true
                machine.checkTask = null
            }
            !machine.expired
        }
        if (!ask) {
            session.statusMessage = "眼镜长时间无状态回报，请重连"
            session.notifyStatusChanged()
            return
        }
        link.getGlassDeviceInfo()
        session.mainHandler.postDelayed(this, 30_000L)
    }
}
