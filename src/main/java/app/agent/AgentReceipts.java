package app.agent;

import java.io.IOException;

import org.json.JSONObject;

/** Checks of an agent receipt against the command that it answers. */
public final class AgentReceipts {
    private AgentReceipts() { }

    /**
     * A command sent with a response locale needs a receipt that names the same locale; a command
     * without one accepts any receipt.
     */
    public static void checkLocale(String locale, JSONObject receipt) throws IOException {
        if (locale != null && !locale.equals(receipt.optString("response_locale", null))) {
            throw new IOException("agent_response_locale_mismatch");
        }
    }
}
