package app.widget

/** Something that produces preview frames; its state is 0 when idle. */
fun interface FrameSource {
    fun setState(state: Int)
}
