package app.status

/** Something a status function calls back without arguments. */
fun interface CallbackTarget {
    fun onInvoke()
}
