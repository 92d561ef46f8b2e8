package views

import java.util.function.Function

/** Small mapping functions for stream pipelines; kind 4 maps a route summary to its id. */
class Mappers(val kind: Int) : Function<Any?, Any?> {
    override fun apply(value: Any?): Any? = when (kind) {
        4 -> (value as app.route.RouteSummary).id
        else -> value
    }
}
