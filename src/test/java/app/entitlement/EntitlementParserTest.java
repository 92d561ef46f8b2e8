/*
 * Tests EntitlementParser.parse against a built server reply. A grant needs the user id, feature
 * name, integer schema version and reason to agree, and any mismatch yields "unconfirmed" instead
 * of an allowance. It also checks isPaidRequired on HTTP 402 error text.
 */
package app.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitlementParserTest {

    /**
     * Builds a reply for user 7 with three features. Only ai_coach can be allowed, and only it
     * carries the given reason, while the others are denied with "paid_required".
     */
    private static JSONObject reply(String coachReason, boolean coachAllowed) throws Exception {
        JSONObject features = new JSONObject();
        for (String f : new String[] {"ai_coach", "ai_training", "realtime_companion"}) {
            boolean allowed = f.equals("ai_coach") && coachAllowed;
            features.put(f, new JSONObject().put("allowed", allowed).put("available", allowed)
                .put("reason", f.equals("ai_coach") ? coachReason : "paid_required").put("expires_at", JSONObject.NULL));
        }
        return new JSONObject().put("schema_version", 1).put("user_id", 7).put("token_version", 1)
            .put("server_time", "2026-01-01T00:00:00Z").put("expires_at", JSONObject.NULL).put("features", features);
    }

    @Test
    public void unpaidReplyDeniesWithTheServersReason() throws Exception {
        EntitlementResult result = EntitlementParser.parse(7, "ai_coach", reply("paid_required", false));
        assertFalse(result.allowed);
        assertEquals("paid_required", result.reason);
    }

    @Test
    public void mismatchesAreUnconfirmedNeverGranted() throws Exception {
        // The reply is for user 7 but the query names user 8.
        assertEquals("unconfirmed", EntitlementParser.parse(8, "ai_coach", reply("allowed", true)).reason);
        assertEquals("unconfirmed", EntitlementParser.parse(7, "unknown", reply("allowed", true)).reason);
        // A schema_version sent as the string "1" is not accepted in place of the integer 1.
        JSONObject stringSchema = reply("allowed", true).put("schema_version", "1");
        assertEquals("unconfirmed", EntitlementParser.parse(7, "ai_coach", stringSchema).reason);
        // allowed=true paired with reason "paid_required" contradicts itself, so it is not
        // granted.
        assertEquals("unconfirmed", EntitlementParser.parse(7, "ai_coach", reply("paid_required", true)).reason);
        EntitlementResult granted = EntitlementParser.parse(7, "ai_coach", reply("allowed", true));
        assertTrue(granted.allowed);
        // The 402 body must parse as JSON with a detail code of "paid_ai_required". A body that is
        // not JSON gives false.
        assertTrue(EntitlementParser.isPaidRequired("HTTP 402: {\"detail\":{\"code\":\"paid_ai_required\",\"feature\":\"ai_coach\"}}"));
        assertFalse(EntitlementParser.isPaidRequired("HTTP 402: {not json"));
    }
}
