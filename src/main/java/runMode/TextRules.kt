@file:JvmName("TextRules")

package runMode

/** Empty or only whitespace. */
fun isBlankString(text: CharSequence): Boolean = text.isBlank()
