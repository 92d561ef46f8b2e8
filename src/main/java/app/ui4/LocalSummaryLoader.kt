package app.ui4

import android.content.Context
import app.data.StatsHelper
import kotlinx.coroutines.CoroutineScope

/** Reads a guest's local activity summary on an IO coroutine and hands it to the profile callback. */
class LocalSummaryLoader(
    val owner: String,
    val sport: String?,
    val context: Context,
    val callback: ButtonActionListener
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val summary = try {
            StatsHelper.local(context, owner, sport)
        } catch (e: Exception) {
            null
        }
        callback.onSummary(summary, if (summary == null) "local_summary_failed" else null)
    }
}
