package app.ui4

import android.view.View
import android.widget.TextView
import app.data.StatsHelper

/**
 * Carries one profile summary load (view, sequence, account, token, sport) and posts its result to
 * the profile on the UI thread, where RouteLoadTask2 drops it if the view has moved on.
 */
class ButtonActionListener(
    val fragment: ProfileFragment,
    val view: View,
    val seq: Long,
    val accountId: Long,
    val token: String?,
    val sport: String?,
    val labelView: TextView,
    val labelText: String
) {
    fun onSummary(summary: StatsHelper.Summary?, error: String?) {
        fragment.safeUiRun(RouteLoadTask2(fragment, view, seq, accountId, token, sport, summary, error, labelView, labelText))
    }
}
