package app.plan

/** A change of a training plan session sent to the coach service. */
class PlanRequest(val sessionId: String, val action: String)
