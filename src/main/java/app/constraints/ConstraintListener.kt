package app.constraints

/** Told when the state of a work constraint changes. */
fun interface ConstraintListener<T> {
    fun onConstraintChanged(state: T)
}
