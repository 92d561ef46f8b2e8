package app.achievements

import android.content.Context
import app.session.Account

/** Reads the badges that a server achievement summary says were just earned. */
object DeviceCompat {
    /**
     * The badges the summary lists as newly earned and unlocked, in the summary's order, for the
     * account the run was uploaded under; a summary for a run without a server id gives none.
     */
    @JvmStatic
    fun getTrustedSegments(context: Context, account: Account, serverRunId: Long, summary: AchievementSummary): List<AchievementBadge> {
        if (serverRunId <= 0L || account.userId <= 0L) return emptyList()
        return summary.badges.filter { it.unlocked && summary.newlyEarnedIds.contains(it.id) }
    }
}
