/*
 * Mutable per-application-context record of the current account and sport keys, a cached session
 * token with its fallback result, and a version that increases on each identity or token change.
 */
package app.route;

import app.plan.AdaptationRequest;

import java.util.LinkedHashSet;

public final class ContextState {
    public final LinkedHashSet<Runnable> listeners = new LinkedHashSet<>();
    public String accountId;
    public String sportType;
    public long version;

    public String token;

    public AdaptationRequest tokenResult;

    public ContextState() {
    }
}
