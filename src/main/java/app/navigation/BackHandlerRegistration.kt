package app.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** A back handler registered with its owner's lifecycle; it is dropped when the owner is destroyed. */
class BackHandlerRegistration(val handler: BackHandler, val owner: Any) : LifecycleEventObserver {
    var removed = false

    fun remove() {
        removed = true
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) remove()
    }
}
