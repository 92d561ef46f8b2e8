package app.tags

/** The objects kept on a view under its binding tag. */
class ViewTagHolder {
    @JvmField
    val items: ArrayList<Any?> = ArrayList()
}
