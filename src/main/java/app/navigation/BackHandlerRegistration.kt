package app.navigation

/** A back handler registered with its owner (an activity); removed with remove(). */
class BackHandlerRegistration(val handler: BackHandler, val owner: Any) {
    var removed = false

    fun remove() {
        removed = true
    }
}
