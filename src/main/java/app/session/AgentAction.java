/*
 * Validated, immutable description of one agent action: the constructor checks the name format,
 * the scope and the phase, passes the note to AccountActions.checkLocale, then stores every value
 * under two sets of field names.
 */
package app.session;

import app.account.AccountActions;

import org.json.JSONObject;

/** An agent action; its name, scope and phase are validated on construction. */
public final class AgentAction {
    public final String name;
    public final String scope;
    public final String phase;
    public final JSONObject payload;
    public final JSONObject extras;
    public final Confirmation confirmation;
    public final String description;
    public final boolean requiresConfirmation; public final String note;
    // The same values under the names the session manager reads them by.
    public final String action, domain, requestId, locale;
    public final boolean event;
    public AgentAction(String name, String scope, String phase, JSONObject payload, JSONObject extras,
                       Confirmation confirmation, String description,
                       boolean requiresConfirmation, String note) {
        // The name needs at least two dot-separated parts, lowercase with underscores allowed
        // after the first, so "route.start_run" passes while "route" or "Route.start" fail; phase
        // must be exactly one of the four strings, and a null name throws NullPointerException.
        if (!name.matches("[a-z]+(?:\\.[a-z_]+)+") || !AgentSessionManager.isActivityType(scope)
                || !"before".equals(phase) && !"during".equals(phase) && !"after".equals(phase) && !"chat".equals(phase))
            throw new IllegalArgumentException("agent_action_unsupported");
        this.name = name; this.scope = scope; this.phase = phase; this.payload = payload; this.extras = extras;
        this.confirmation = confirmation; this.description = description;
        this.requiresConfirmation = requiresConfirmation; AccountActions.checkLocale(note); this.note = note;
        action = name; domain = scope; requestId = description; locale = note; event = requiresConfirmation;
    }
}
