package app.metrics

/** A push delivery metric: who sent which message to whom, and how it was delivered. */
data class ClientEvent(
    val projectNumber: Long,
    val messageId: String,
    val instanceId: String?,
    val messageType: MessageType,
    val packageName: String,
    val collapseKey: String,
    val priority: Int,
    val ttl: Int,
    val topic: String,
    val analyticsLabel: String,
    val composerLabel: String,
)
