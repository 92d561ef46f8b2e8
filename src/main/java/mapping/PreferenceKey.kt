package mapping

/** The name of a stored preference value. */
data class PreferenceKey(val name: String)
