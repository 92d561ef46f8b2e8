/*
 * Exercises CoachApiClient together with a SessionManager. ownerFor and ownerMatching return an
 * OwnerSession only for the signed-in account and its token, and a new login of the same account
 * invalidates the old owner. An HTTP 401 on a request signs the session out.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.CoachService;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class CoachApiClientTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Test
    public void ownerIsOnlyTheStoredSignedInAccountAndGoesStaleOnANewSignIn() {
        CoachService.start();
        SessionManager session = new SessionManager(ctx);
        CoachApiClient api = CoachApiClient.getInstance(session);
        session.saveAccount("guest-local", 0L, "guest");
        // A guest account with id 0 yields no owner.
        assertNull(api.ownerFor(0L));
        Launcher.signIn(77L, "owner-token");
        OwnerSession owner = api.ownerFor(77L);
        assertNotNull(owner);
        assertNull(api.ownerFor(78L));
        // The right account with the wrong token yields no owner either.
        assertNull(api.ownerMatching(77L, "another-token"));
        assertTrue(api.isOwnerValid(owner));
        // The same account signing in again starts a new epoch: requests of the old one are refused.
        session.login("owner-token", 77L, "13800000000");
        assertFalse(api.isOwnerValid(owner));
        assertFalse(api.canRetainOwner(owner, 200));
        // canRetainOwner answers true for a null owner with the same 200.
        assertTrue(api.canRetainOwner(null, 200));
    }

    @Test
    public void aRejectedTokenSignsTheSessionOut() throws Exception {
        CoachService.start();
        SessionManager session = new SessionManager(ctx);
        CoachApiClient api = CoachApiClient.getInstance(session);
        // A token the service never issued: its 401 ends the session, as an expired one would.
        session.login("unknown-token", 91L, "13800000091");
        // A one-slot array lets the anonymous callback hand back its outcome; await polls until it
        // is set.
        String[] result = new String[1];
        api.getWithOwner("/me", 91L, "unknown-token", new JsonCallback2() {
            @Override public void onSuccess(JSONObject data) { result[0] = "ok"; }
            @Override public void onError(String reason) { result[0] = reason; }
        });
        com.example.relay_apk.ui.LoginActivityTest.await(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("HTTP 401"));
        // The 401 clears the stored token and sets expired_account in the recovery preferences.
        assertNull(session.getToken());
        assertEquals(true, ctx.getSharedPreferences("sport_master_local_data_recovery_v1", 0).getBoolean("expired_account", false));
    }
}
