package app.plan

/** One requested change of a plan, kept until the service answers. */
class PlanChange(val request: PlanRequest) {
    var failure: String? = null
}
