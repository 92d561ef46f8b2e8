/*
 * Sound entry: key, display label and the raw resource name to load.
 */
package app.workout

data class SoundSpec(
    @JvmField val key: String,
    @JvmField val label: String,
    @JvmField val resName: String
)
