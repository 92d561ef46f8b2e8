/*
 * Ties a result callback to a lifecycle under one registry key. On start it registers the contract
 * and callback in registry.observers, then delivers any pending value and any saved ActivityResult
 * for the key, removing each before the callback runs so it is handled once; a saved result is
 * first converted through contract.onResultReceived. On stop only the observer entry is dropped,
 * and on destroy the key is unregistered.
 */
package app.results

import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.bundles.getActivityResult
import app.di.StorageLocationUtils
import app.relay.support.ExperienceRenderer
import app.status.ResultRegistry

class ResultLifecycleObserver<O>(
    val registry: ResultRegistry,
    val key: String,
    val callback: ResultCallback2<O>,
    val contract: StorageLocationUtils,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (Lifecycle.Event.ON_START == event) {
            registry.observers[key] = ResultEntry(contract, callback)
            // A pending value is delivered before the saved state is checked, so both can arrive
            // in one start.
            if (registry.pendingValues.containsKey(key)) {
                @Suppress("DEPRECATION") val entry = registry.pendingValues[key]
                registry.pendingValues.remove(key)
                @Suppress("DEPRECATION", "UNCHECKED_CAST") callback.onResult(entry as O)
            }
            val result: ActivityResult? = registry.savedState.getActivityResult(key) as ActivityResult?
            if (result != null) {
                registry.savedState.remove(key)
                @Suppress("DEPRECATION", "UNCHECKED_CAST") callback.onResult(contract.onResultReceived(result.resultCode, result.data) as O)
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            registry.observers.remove(key)
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key)
        }
    }
}
