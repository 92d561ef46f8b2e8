/*
 * Receives connection and device callbacks from one CXRLink and applies them to the shared
 * HudSessionManager, ignoring events once the session holds a different link. The link callback
 * and the Bluetooth callback each keep their own flag. postRefresh re-arms the state machine with
 * a fresh LinkRunnable only when both flags are up, the link is current and the session timer
 * still treats this generation as active. A disconnect clears view state, the battery fields,
 * pending posts and the timer generation. Device info pushes the state machine's check task 30
 * seconds out and records the battery sample in the timer gate.
 */
package app.device

import android.os.SystemClock
import app.glass.LinkRunnable
import com.qualerix.cxr.link.CXRLink
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.utils.GlassInfo

/**
 * generation starts at the constructor value and is replaced when a Bluetooth connect adopts the
 * timer gate's generation; postRefresh requires it to be positive.
 */
internal class GlassLinkCallback(
    private val link: CXRLink,
    private val session: HudSessionManager,
    @Volatile private var generation: Long,
) : ICXRLinkCbk {
    /**
     * Set by onCXRLConnected; together with btConnected it gates refreshes, the view-ready restore
     * and device info handling.
     */
    @Volatile private var connected = false
    @Volatile private var btConnected = false

    /**
     * Reference identity: true only while the session still holds this exact link object, so
     * callbacks from a replaced link are dropped.
     */
    fun isCurrentLink(): Boolean = session.link === link

    private fun postRefresh() {
        // All four conditions must hold, otherwise the refresh is skipped.
        if (connected && btConnected && isCurrentLink() && session.sessionTimer.isActive(generation)) {
            val machine = session.stateMachine
            val current = generation
            // A non-positive generation throws IllegalArgumentException instead of arming a task.
            if (current <= 0L) {
                throw IllegalArgumentException("generation must be positive")
            }
            // Re-arm the state machine for this link and generation unless it already tracks them.
            val task = synchronized(machine.lock) {
                // This return leaves postRefresh entirely when the machine already tracks this
                // generation and link, so no duplicate runnable is posted.
                if (machine.isCurrent(current, link)) return
                val pendingCheck = machine.checkTask
                val host = machine.host
                // Pending check and timeout runnables are both removed before re-arming, so only
                // the new check task stays queued from this arm.
                if (pendingCheck != null) {
                    host.session.mainHandler.removeCallbacks(pendingCheck)
                    machine.checkTask = null
                }
                val pendingTimeout = machine.timeoutTask
                if (pendingTimeout != null) {
                    host.session.mainHandler.removeCallbacks(pendingTimeout)
                    machine.timeoutTask = null
                }
                machine.expired = false
                machine.link = link
                machine.generation = current
                machine.retryCount = 0
                // armSequence grows by one per arm, for example from 3 to 4, and the new value is
                // passed to the runnable.
                val sequence = machine.armSequence + 1L
                machine.armSequence = sequence
                LinkRunnable(machine, link, current, sequence, 8).also { machine.checkTask = it }
            }
            // The post is made after the machine lock is released.
            machine.host.session.mainHandler.post(task)
        }
    }

    override fun onCXRLConnected(connected: Boolean) {
        // A callback from a stale link only cancels state-machine work tagged with its own
        // generation and link.
        if (!isCurrentLink()) {
            session.stateMachine.cancelIfMatches(generation, link)
            return
        }
        // Read before linkConnected is overwritten, so it is true only on a false-to-true
        // transition.
        val wasConnected = !session.linkConnected && connected
        this.connected = connected
        session.linkConnected = connected
        val viewState = session.viewState
        // viewState changes only while it is still bound to this link; a disconnect bumps its
        // generation and clears started, active, stopped and its flags.
        synchronized(viewState) {
            if (viewState.isCurrentLink(link)) {
                viewState.linked = connected
                if (!connected) {
                    viewState.generation += 1L
                    viewState.started = false; viewState.active = false; viewState.stopped = false
                    viewState.resetFlags()
                }
            }
        }
        if (connected) {
            // A restore is reported only for reconnects after the initial connect.
            if (wasConnected && !session.initialConnect) {
                session.hudState.onLinkRestored()
            }
            session.tryStartHud()
            postRefresh()
        } else {
            // The hudState reset is posted and rechecks the link on the main thread, because a
            // newer link may have replaced this one before the post runs.
            session.mainHandler.post {
                if (session.link === link) {
                    session.hudState.reset()
                }
            }
            // Losing the link also drops the Bluetooth flag, so a later link-up alone cannot pass
            // the postRefresh check.
            btConnected = false
            session.viewReady = false; session.customViewOpened = false
            resetSession(session)
            session.heartRate = -1; session.boosted = false; session.heartRateAtMs = -1L
            session.cancelPending(); session.cancelRefresh()
            session.cancelPowerPost(); session.stateMachine.cancelIfMatches(generation, link)
            session.sessionTimer.clearGeneration(generation)
        }
        session.notifyStatusChanged()
    }

    override fun onGlassAiAssistStart() {
        if (!isCurrentLink()) return
        session.mainHandler.post { session.viewReady = false }
    }

    override fun onGlassAiAssistStop() {
        if (!isCurrentLink()) return
        session.mainHandler.post {
            if (isCurrentLink() && connected && btConnected) {
                session.viewReady = true
            }
        }
    }

    override fun onGlassAiInterrupt(interrupted: Boolean) {
        if (!isCurrentLink()) return
        session.mainHandler.post { session.aiInterrupted = interrupted }
    }

    override fun onGlassBtConnected(connected: Boolean) {
        if (!isCurrentLink()) {
            session.stateMachine.cancelIfMatches(generation, link)
            return
        }
        // Read before viewReady is overwritten: true only when it flips from false to true.
        val wasConnected = !session.viewReady && connected
        btConnected = connected
        session.viewReady = connected
        val viewState = session.viewState
        synchronized(viewState) {
            if (viewState.isCurrentLink(link)) {
                viewState.started = connected
                if (!connected) {
                    viewState.generation += 1L
                    viewState.active = false; viewState.stopped = false
                    viewState.resetFlags()
                }
            }
        }
        // Stays -1 unless this callback's generation equals the gate's; then it becomes the gate
        // generation or the renewed one.
        var nextGeneration = -1L
        if (connected) {
            if (wasConnected && !session.initialConnect) {
                session.hudState.onLinkRestored()
            }
            session.tryStartHud()
            // Adopt the timer's generation once Bluetooth is up, renewing it if the timer asks for that.
            val timer = session.sessionTimer
            val current = generation
            // Locks are taken as timer.lock then gate; onGlassDeviceInfo also takes timer.lock
            // before touching the gate.
            synchronized(timer.lock) {
                val gate = timer.gate
                val now = System.currentTimeMillis()
                synchronized(gate) {
                    val gateGeneration = gate.generation
                    if (current == gateGeneration) {
                        // When a renewal is pending, renew(now) supplies the next generation;
                        // btReady is set on both branches.
                        if (gate.renewPending) {
                            nextGeneration = gate.renew(now)
                            gate.btReady = true
                        } else {
                            gate.btReady = true
                            nextGeneration = gateGeneration
                        }
                    }
                }
                // Only a positive generation becomes the timer's active one and is adopted here
                // before refreshing.
                if (nextGeneration > 0L) {
                    timer.activeGeneration = nextGeneration
                }
            }
            if (nextGeneration > 0L) {
                generation = nextGeneration
                postRefresh()
            }
        } else {
            session.mainHandler.post {
                if (session.link === link) {
                    session.hudState.reset()
                }
            }
            // viewReady was already set false above, and the link-level connected flag stays as it
            // is.
            session.customViewOpened = false
            resetSession(session)
            session.heartRate = -1; session.boosted = false; session.heartRateAtMs = -1L
            session.cancelPending(); session.cancelRefresh()
            session.cancelPowerPost(); session.stateMachine.cancelIfMatches(generation, link)
            session.sessionTimer.clearGeneration(generation)
        }
        session.notifyStatusChanged()
    }

    override fun onGlassDeviceInfo(info: GlassInfo) {
        if (!isCurrentLink() || !connected || !btConnected) return
        info.toString()
        // Samples are ignored once the timer no longer treats this generation as active.
        if (!session.sessionTimer.isActive(generation)) return
        // Only levels 0 to 100 are accepted; for example -1 or 101 skip the whole update.
        if (info.batteryLevel in 0..100) {
            val machine = session.stateMachine
            val current = generation
            val task = synchronized(machine.lock) {
                // Unlike postRefresh, this proceeds only if the machine already tracks this
                // generation and link.
                if (!machine.isCurrent(current, link)) return
                val pendingTimeout = machine.timeoutTask
                if (pendingTimeout != null) {
                    machine.host.session.mainHandler.removeCallbacks(pendingTimeout)
                    machine.timeoutTask = null
                }
                val pendingCheck = machine.checkTask
                if (pendingCheck != null) {
                    machine.host.session.mainHandler.removeCallbacks(pendingCheck)
                    machine.checkTask = null
                }
                machine.expired = false
                machine.retryCount = 0
                // The check is re-armed with the existing armSequence and posted 30000 ms later,
                // so each accepted sample pushes the check back 30 seconds.
                LinkRunnable(machine, link, current, machine.armSequence, 8).also { machine.checkTask = it }
            }
            machine.host.session.mainHandler.postDelayed(task, 30000L)
            // The battery level and charging state are stored in heartRate and boosted, stamped
            // with elapsed realtime.
            session.heartRate = info.batteryLevel
            session.boosted = info.ischarging
            session.heartRateAtMs = SystemClock.elapsedRealtime()
            val timer = session.sessionTimer
            val sampleGeneration = generation
            val batteryLevel = info.batteryLevel
            val charging = info.ischarging
            // The gate records the sample under the timer lock using wall-clock time, and it is
            // published after the lock is released.
            val sample = synchronized(timer.lock) {
                timer.gate.recordBattery(sampleGeneration, batteryLevel, charging, System.currentTimeMillis())
            }
            timer.publish(sample)
        }
    }

    override fun onGlassLauncherResume() {
        if (!isCurrentLink()) return
        session.mainHandler.post {
            // Returning to the launcher clears the active view and the hint flag on the main
            // thread.
            session.activeView = null
            session.hintShown = false
        }
    }

    override fun onGlassWearingStatus(status: Boolean) {
        if (!isCurrentLink()) return
        session.mainHandler.post { session.wearing = status }
    }
}
