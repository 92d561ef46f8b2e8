package app.plan;

/**
 * Today's plan as last accepted on this phone: the session and when the acceptance ran out. The
 * plan screen shows it until the server answers.
 */
public final class TodayDecision {
    public final PlanSession session;
    public final long acceptedAtMs;
    public final long expiresAtMs;

    public TodayDecision(PlanSession session, long acceptedAtMs, long expiresAtMs) {
        this.session = session;
        this.acceptedAtMs = acceptedAtMs;
        this.expiresAtMs = expiresAtMs;
    }
}
