/*
 * Tests the local backup manager through objects that are each built and then invoked. A
 * RestoreJob fills a temporary zip for the chosen categories. A BackupCall in mode 1 reads such a
 * zip into a BackupPreview, and a RestoreCall applies that preview. Every test starts signed in as
 * user 42, and settings are read back from the owner-scoped "fpsr_settings" store for "user:42".
 * The tests also cover the manifest hash, owner and format refusals, and preference schema checks.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import app.jalvenor.Jalvenor;
import app.jalvenor.JalvenorStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupManagerTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private LocalBackupManager manager;

    /**
     * commit() writes synchronously, so the token and user id are stored before the manager is
     * built and before any backup or restore runs.
     */
    @Before
    public void signIn() {
        ctx.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).edit()
                .putString("token", "backup-token").putLong("user_id", 42L).commit();
        manager = new LocalBackupManager(ctx);
    }

    private SharedPreferences settings() {
        return OwnerPreferences.forOwner(ctx, "fpsr_settings", "user:42");
    }

    /**
     * Backs up only PREFERENCES into a fresh temp file, then reopens that file and reads it in
     * mode 1. The input stream is closed once invoke returns.
     */
    private BackupPreview backupAndPreview() throws Exception {
        File zip = File.createTempFile("backup", ".zip");
        new RestoreJob(manager, Collections.singleton(BackupCategory.PREFERENCES), zip, 0).invoke();
        try (FileInputStream in = new FileInputStream(zip)) {
            return (BackupPreview) new BackupCall(manager, 1, in).invoke();
        }
    }

    @Test
    public void backupRestoresAndClearsTheChosenRange() throws Exception {
        settings().edit().putBoolean("voice", false).commit();
        BackupPreview preview = backupAndPreview();
        assertFalse(preview.clearLocal);
        // These changes come after the backup. Restoring must bring voice back to false and drop
        // notif, which the backup never held, so restore replaces the stored set instead of
        // merging into it.
        settings().edit().putBoolean("voice", true).putBoolean("notif", false).commit();

        new RestoreCall(preview, manager, null).invoke();

        assertFalse(settings().getBoolean("voice", true));
        assertFalse(settings().contains("notif"));
        // The preview's unpacked directory is gone once the restore has finished.
        assertFalse(preview.directory.exists());

        // Mode 0 takes a category set instead of a stream and yields a preview marked clearLocal.
        // Restoring that preview leaves the settings empty.
        BackupPreview clear = (BackupPreview) new BackupCall(manager, 0,
                Collections.singleton(BackupCategory.PREFERENCES)).invoke();
        assertTrue(clear.clearLocal);
        new RestoreCall(clear, manager, null).invoke();
        assertTrue(settings().getAll().isEmpty());
    }

    @Test
    public void roadbooksAreBackedUp() throws Exception {
        new JalvenorStore(new File(ctx.getNoBackupFilesDir(), "roadbooks"), 42L).saveJalvenor(new Jalvenor(
                UUID.randomUUID().toString(), "Loop", 0L, 1L, 2L, null, 10, 10, Collections.emptyList()), 0L);
        File zip = File.createTempFile("backup", ".zip");
        new RestoreJob(manager, Collections.singleton(BackupCategory.ROADBOOKS), zip, 0).invoke();
        try (FileInputStream in = new FileInputStream(zip)) {
            BackupPreview preview = (BackupPreview) new BackupCall(manager, 1, in).invoke();
            assertEquals(1, preview.manifest.getJSONArray("files").length());
        }
    }

    @Test
    public void manifestHashIgnoresOnlyTheCreationTime() throws Exception {
        JSONObject manifest = new JSONObject().put("owner", "user:42").put("created_at", 1L).put("runs", 1);
        String hash = LocalBackupManager.manifestHash(manifest);
        // The copy through toString keeps the original manifest unchanged between the two checks.
        // Changing created_at from 1 to 2 keeps the hash, while changing runs from 1 to 2 alters
        // it.
        assertEquals(hash, LocalBackupManager.manifestHash(new JSONObject(manifest.toString()).put("created_at", 2L)));
        assertNotEquals(hash, LocalBackupManager.manifestHash(new JSONObject(manifest.toString()).put("runs", 2)));
    }

    @Test
    public void restoreRefusesChangedPreviewsOtherAccountsAndForeignFiles() throws Exception {
        BackupPreview preview = backupAndPreview();
        // Same directory, manifest and owner, but the hash is replaced with "0", so the restore
        // must refuse with the changed-content message.
        BackupPreview tampered = new BackupPreview(preview.directory, preview.manifest, "0", preview.owner, false, "");
        refused(() -> new RestoreCall(tampered, manager, null).invoke(), "备份内容已变化");

        BackupPreview again = backupAndPreview();
        // Switching the session to user 7 makes a preview owned by user 42 fail. The id is then
        // set back to 42 so the remaining steps run as the backup's owner.
        ctx.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).edit().putLong("user_id", 7L).commit();
        refused(() -> new RestoreCall(again, manager, null).invoke(), "账号已切换");
        ctx.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).edit().putLong("user_id", 42L).commit();

        // Builds a zip in memory holding only export.json with "{}". Reading it in mode 1 is
        // refused with the expected format message.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("export.json"));
            zip.write("{}".getBytes());
        }
        refused(() -> new BackupCall(manager, 1, new ByteArrayInputStream(bytes.toByteArray())).invoke(), "运动大师本机备份");
    }

    @Test
    public void preferencesAreCheckedAgainstTheirSchema() throws Exception {
        LinkedHashMap<String, Object> unknown = new LinkedHashMap<>();
        unknown.put("voice_volume", 3);
        refused(() -> { LocalBackupManager.validatePreferences(unknown, "fpsr_settings"); return null; }, "未支持字段");
        LinkedHashMap<String, Object> wrongType = new LinkedHashMap<>();
        wrongType.put("voice", "yes");
        refused(() -> { LocalBackupManager.validatePreferences(wrongType, "fpsr_settings"); return null; }, "类型不符");
        // An entry typed "int" whose value is 5.5 is not a whole number and is refused. Only the
        // failure is checked, not its message.
        JSONObject fractional = new JSONObject().put("bpm", new JSONObject().put("type", "int").put("value", 5.5));
        refused(() -> LocalBackupManager.preferenceValues(fractional), null);
    }

    private interface Step {
        Object run() throws Exception;
    }

    /**
     * Passes when the step throws any Exception. fail() throws an AssertionError, which is not an
     * Exception, so an accepted step escapes the catch and fails the test. With a non-null
     * message, the error text must contain that fragment, and String.valueOf turns a null message
     * into "null".
     */
    private static void refused(Step step, String message) {
        try {
            step.run();
            fail("accepted");
        } catch (Exception e) {
            if (message != null) assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains(message));
        }
    }
}
