package service

/** Names a service in a container: the qualifier it was registered under and its type. */
data class ServiceKey<T>(val qualifier: Class<*>, val type: Class<T>)
