/*
 * Plain value holder: the constructor copies its nine arguments into public final fields with no
 * checks, so nulls and empty strings pass through unchanged. Payload and context are kept by
 * reference, so a later change to the caller's JSON objects shows in this request too.
 */
package app.session;

import org.json.JSONObject;

/** What an agent session request carries as its tag: the operation, its sport, scope and data. */
public final class AgentSessionRequest {
    public final String operation;
    public final String sport;
    public final String scope;
    public final JSONObject payload;
    public final JSONObject context;
    public final Confirmation confirmation;
    public final String locale;
    public final boolean resumed;
    /**
     * Nothing here ties locale to responseLocale; each keeps whatever the caller passed.
     */
    public final String responseLocale;

    public AgentSessionRequest(String operation, String sport, String scope, JSONObject payload,
                               JSONObject context, Confirmation confirmation, String locale,
                               boolean resumed, String responseLocale) {
        this.operation = operation;
        this.sport = sport;
        this.scope = scope;
        this.payload = payload;
        this.context = context;
        this.confirmation = confirmation;
        this.locale = locale;
        this.resumed = resumed;
        this.responseLocale = responseLocale;
    }
}
