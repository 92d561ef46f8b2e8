package app.listeners

/** A listener that can be attached to the source that reports to it. */
interface AttachableListener
