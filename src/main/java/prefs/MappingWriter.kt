package prefs

/** A writable key-value mapping. */
interface MappingWriter {
    operator fun set(key: String, value: String)
}
