package app.device

import com.qualerix.cxr.link.CXRLink

/**
 * Which link generation the glasses session counts as live. The gate holds the generation that the
 * glasses' Bluetooth is adopted under (a pending renewal starts the next one) and the last battery
 * report; callbacks act only for activeGeneration.
 */
class SessionTimer(private val session: HudSessionManager) {
    /** A battery report of the glasses, kept for the generation it came under. */
    class BatterySample(
        @JvmField val generation: Long,
        @JvmField val level: Int,
        @JvmField val charging: Boolean,
        @JvmField val atMs: Long,
    )

    class Gate {
        @JvmField var generation = 0L
        @JvmField var renewPending = false
        @JvmField var btReady = false
        @JvmField var lastBattery: BatterySample? = null

        /** Starts the next generation; the pending renewal is then done. */
        fun renew(now: Long): Long {
            generation += 1L
            renewPending = false
            return generation
        }

        /** Keeps the report when it is for the gate's generation; null otherwise. */
        fun recordBattery(generation: Long, level: Int, charging: Boolean, now: Long): BatterySample? =
            if (generation != this.generation) null
            else BatterySample(generation, level, charging, now).also { lastBattery = it }
    }

    @JvmField val lock = Any()
    @JvmField val gate = Gate()
    @Volatile @JvmField var activeGeneration = 0L

    /** A new link starts its generation: active, with the glasses' Bluetooth not yet up. */
    fun start(generation: Long) {
        synchronized(lock) {
            synchronized(gate) {
                gate.generation = generation
                gate.renewPending = false
                gate.btReady = false
                gate.lastBattery = null
            }
            activeGeneration = generation
        }
    }

    fun isActive(generation: Long): Boolean = generation > 0L && generation == activeGeneration

    fun clearGeneration(generation: Long) {
        synchronized(lock) {
            if (activeGeneration == generation) activeGeneration = 0L
            synchronized(gate) { if (gate.generation == generation) gate.btReady = false }
        }
    }

    /** A kept battery report changes the status the screens show and is reported for the account's glasses binding. */
    fun publish(sample: BatterySample?) {
        if (sample == null) return
        session.notifyStatusChanged()
        session.reportGlassesStatus(sample)
    }
}

/**
 * The watchdog of the glasses link: the link and generation it watches, its pending check and
 * timeout tasks, and how many checks in a row went unanswered. host.session is the HUD it posts on.
 */
class LinkStateMachine(@JvmField val session: HudSessionManager) {
    @JvmField val lock = Any()
    @JvmField var link: CXRLink? = null
    @JvmField var generation = 0L
    @JvmField var armSequence = 0L
    @JvmField var retryCount = 0
    @JvmField var expired = false
    @JvmField var checkTask: Runnable? = null
    @JvmField var timeoutTask: Runnable? = null

    val host: LinkStateMachine get() = this

    fun isCurrent(generation: Long, link: CXRLink): Boolean =
        synchronized(lock) { !expired && this.link === link && this.generation == generation }

    /** Stops watching when it still watches this link and generation. */
    fun cancelIfMatches(generation: Long, link: CXRLink) {
        synchronized(lock) {
            if (this.link !== link || this.generation != generation) return
            checkTask?.let { session.mainHandler.removeCallbacks(it) }
            timeoutTask?.let { session.mainHandler.removeCallbacks(it) }
            checkTask = null
            timeoutTask = null
            this.link = null
        }
    }
}

/** Forgets the glasses session the HUD awaited or showed on a link that went down. */
internal fun resetSession(session: HudSessionManager) {
    session.hudState.setAwaitingSession(false)
    session.activeView = null
    session.hintShown = false
    session.hintRequested = false
    session.routeReady = false
    session.recoveryScheduled = false
    session.timing.reset()
}
