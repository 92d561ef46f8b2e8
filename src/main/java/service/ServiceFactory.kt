package service

import request.RequestBuilder

/** Makes a service from the services a container already holds. */
interface ServiceFactory {
    fun provide(context: RequestBuilder): Any
}
