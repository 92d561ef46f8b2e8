package lazyinit

/** A DAO built on first use by its factory and kept from then on. */
class LazyDao(factory: () -> Any?) {
    val value: Any? by lazy(factory)
}
