package app.gmsbridge

/** A queued request of a Play services client connection; execute sends it on the client. */
class ApiClientConnection(val client: Any, private val request: Runnable) {
    fun execute() = request.run()
}
