/*
 * Robolectric tests that drive the profile screens through the app's own navigation and check that
 * edits survive reopening the editor. Each test signs in its own account through Launcher.
 * openEditor then walks from the launched shell to a freshly loaded EditProfileActivity. Values
 * saved by one editor, or by the body profile wizard, are read back from a second editor instance.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.relay_apk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    /** From the launcher: the profile tab, then its account row opens the profile editor. */
    private static EditProfileActivity openEditor() throws Exception {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        // Runs the work posted by the tab click so the account row exists before it is looked up
        // and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_connection_status_dot).performClick();
        EditProfileActivity edit = (EditProfileActivity) Launcher.follow();
        // Returns only once the editor reports its data as loaded, so callers never type into
        // fields that a late load would overwrite.
        LoginActivityTest.await(() -> edit.loaded);
        return edit;
    }

    @Test
    public void savedProfileIsShownAgainAfterARestart() throws Exception {
        Launcher.signIn(4201L, "edit-profile-token");
        EditProfileActivity edit = openEditor();
        edit.nicknameInput.setText("Runner Li");
        edit.heightInput.setText("178");
        edit.cityInput.setText("Hangzhou");
        edit.findViewById(2131231006).performClick();
        // Saving is asynchronous: the flag is already set right after the click, before any answer
        // arrives.
        assertTrue(edit.saving);
        // The stand-in's answer closes the editor.
        LoginActivityTest.await(edit::isFinishing);

        // A new editor instance must load the values again, so matching text proves they were
        // stored for the account and not just kept in the old views.
        EditProfileActivity again = openEditor();
        assertEquals("Runner Li", again.nicknameInput.getText().toString());
        assertEquals("178", again.heightInput.getText().toString());
        assertEquals("Hangzhou", again.cityInput.getText().toString());
    }

    @Test
    public void theBodyProfileWizardSavesHeightAndWeightToTheAccount() throws Exception {
        Launcher.signIn(4202L, "body-profile-token");
        openEditor().findViewById(2131230997).performClick();
        BodyProfileWizardActivity wizard = (BodyProfileWizardActivity) Launcher.follow();
        LoginActivityTest.await(() -> wizard.profile != null && !wizard.loading);
        // The expected text goes through the wizard's own localize, so the check holds in whatever
        // language the wizard shows.
        assertEquals(wizard.localize("已读取当前账号；未填资料保持未知。"), wizard.statusText.getText().toString());
        // The first press moves from the opening page to the height entry, and the second moves on
        // to weight.
        wizard.nextButton.performClick();
        wizard.valueInput.setText("176");
        wizard.nextButton.performClick();
        wizard.valueInput.setText("68.5");
        // Weight, then past the birth date and the training intent to the summary, and save.
        for (int step = 2; step <= 5; step++) wizard.nextButton.performClick();
        LoginActivityTest.await(() -> wizard.saved);
        assertTrue(wizard.cloudConfirmed);

        EditProfileActivity edit = openEditor();
        assertEquals("176", edit.heightInput.getText().toString());
        assertEquals("68.5", edit.weightInput.getText().toString());
    }
}
