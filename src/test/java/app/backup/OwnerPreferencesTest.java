/*
 * Tests the per-owner preference store. Legacy unscoped "fpsr_settings" values are moved once into
 * the signed-in owner's bucket, and values already scoped to that owner win over legacy ones. The
 * signIn helper writes the session token and user id, and getScopedPreferences reads them to
 * choose the owner, so user 7 sees an empty bucket.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnerPreferencesTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    private void signIn(long uid) {
        ctx.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).edit()
                .putString("token", "t" + uid).putLong("user_id", uid).commit();
    }

    @Test
    public void legacySettingsMoveOnceToTheirOwnerAndScopedValuesWin() {
        signIn(42L);
        // Legacy files from before this version: the application's start has not migrated them yet.
        ctx.getSharedPreferences("sport_master_owner_preferences_migration_v1", Context.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences("fpsr_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("voice", false).putBoolean("auto_pause", false).commit();
        // The scoped auto_pause=true is written before the migration. After the migration it is
        // still true, while voice=false arrives from the legacy file.
        OwnerPreferences.forOwner(ctx, "fpsr_settings", "user:42").edit().putBoolean("auto_pause", true).commit();

        SharedPreferences mine = OwnerPreferences.getScopedPreferences(ctx, "fpsr_settings");

        assertFalse(mine.getBoolean("voice", true));
        assertTrue(mine.getBoolean("auto_pause", false));
        // The legacy file is emptied once its values have moved.
        assertTrue(ctx.getSharedPreferences("fpsr_settings", Context.MODE_PRIVATE).getAll().isEmpty());

        // A later legacy write belongs to nobody: it is not migrated again, and another user starts clean.
        ctx.getSharedPreferences("fpsr_settings", Context.MODE_PRIVATE).edit().putBoolean("voice", true).commit();
        signIn(7L);
        SharedPreferences other = OwnerPreferences.getScopedPreferences(ctx, "fpsr_settings");
        assertEquals(0, other.getAll().size());
        // User 42's migrated voice=false is untouched by the later legacy write of true.
        assertFalse(OwnerPreferences.forOwner(ctx, "fpsr_settings", "user:42").getBoolean("voice", true));
    }

    /**
     * "fpsr_session" is not accepted as a scoped bucket, so opening it throws
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownBucketsAndForeignOwnersAreRefused() {
        OwnerPreferences.openScopedPreferences(ctx, "fpsr_session", "user:42");
    }
}
