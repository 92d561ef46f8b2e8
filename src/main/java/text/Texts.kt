package text

/** Text builders of the live run screen. */
object Texts {
    /** A builder that starts with [first] (nothing for null) followed by [rest]. */
    @JvmStatic
    fun builderOf(first: String?, vararg rest: String): StringBuilder {
        val builder = StringBuilder()
        if (first != null) builder.append(first)
        for (part in rest) builder.append(part)
        return builder
    }
}
