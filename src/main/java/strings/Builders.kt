package strings

/** StringBuilder helpers for text assembled piece by piece. */
object Builders {
    @JvmStatic fun of(text: String): StringBuilder = StringBuilder(text)

    @JvmStatic fun concat(builder: StringBuilder, text: String): StringBuilder = builder.append(text)

    @JvmStatic fun concat(text: String, more: String): StringBuilder = StringBuilder(text).append(more)
}
