package request

import service.ServiceKey

/** A container of services, looked up by key. */
class RequestBuilder(private val services: Map<ServiceKey<*>, Any>) {
    fun get(key: ServiceKey<*>): Any? = services[key]
}
