package app.fragment

/** Where a plan edit shows its outcome text. */
fun interface PlanView {
    fun showMessage(text: String)
}
