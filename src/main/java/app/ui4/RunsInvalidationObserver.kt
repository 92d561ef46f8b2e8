/*
 * On any change Room reports for runs or the passed tables, bumps the repository's generation and
 * posts a main-thread runnable.
 */
package app.ui4

import androidx.room.InvalidationTracker
import app.workout.SwitchRunnable

class RunsInvalidationObserver(
    private val repository: RunHistoryRepository,
    tables: Array<String>,
) : InvalidationTracker.Observer("runs", *tables) {
    override fun onInvalidated(tables: Set<String>) {
        repository.generation.incrementAndGet()
        repository.mainHandler.post(SwitchRunnable(3, repository))
    }
}
