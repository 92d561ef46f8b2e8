/*
 * Starts a plan from the preset list. The preset's title is clicked, the intake screen's two Next
 * clicks and its generate button answer the questions, and the test checks the toast that gives
 * the plan's length and the jump to the shell.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Launcher;

/** A plan from a template: a preset is picked, its three questions answered, and the coach service starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlanPresetJobTest {
    @Test
    public void aPresetPlanIsStartedFromItsAnswers() throws Exception {
        Launcher.signIn(6901L, "preset-token");
        // The app is launched signed in before the preset screen is built on its own.
        Launcher.launch();
        PlanPresetActivity presets = Robolectric.buildActivity(PlanPresetActivity.class).setup().get();
        JobSteps.click(presets, "5 公里入门");
        PlanIntakeActivity intake = JobSteps.follow(presets);
        JobSteps.click(intake, "Next");
        JobSteps.click(intake, "Next");
        JobSteps.click(intake, "生成计划");
        JobSteps.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The expected toast is the prefix, then 8, then the weeks suffix; the whole screen's text
        // is the failure message.
        assertEquals(JobSteps.text(intake.getWindow().getDecorView()), intake.getString(com.example.relay_apk.R.string.plan_preset_created_prefix) + 8
                + intake.getString(com.example.relay_apk.R.string.plan_preset_weeks_suffix), ShadowToast.getTextOfLatestToast());
        // After the toast, the next started activity must be the shell.
        Intent home = shadowOf(intake).getNextStartedActivity();
        assertEquals(MainShellActivity.class.getName(), home.getComponent().getClassName());
    }
}
