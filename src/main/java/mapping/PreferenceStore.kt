package mapping

/** Preference values by key. */
class PreferenceStore {
    val values: MutableMap<PreferenceKey, Any?> = LinkedHashMap()
}
