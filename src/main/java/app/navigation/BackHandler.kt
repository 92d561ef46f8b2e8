package app.navigation

/** Handles the back button while enabled. */
fun interface BackHandler {
    fun handleBack()
}
