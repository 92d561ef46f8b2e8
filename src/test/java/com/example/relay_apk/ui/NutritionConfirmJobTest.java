package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** The nutrition log: a meal filled in by hand is confirmed and kept in today's log of the coach service. */
@RunWith(RobolectricTestRunner.class)
public class NutritionConfirmJobTest {
    @Test
    public void aConfirmedMealIsCountedForToday() throws Exception {
        Launcher.signIn(6301L, "meal-token");
        Launcher.launch();
        SubScreenActivity nutrition = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", "nutrition")).setup().get();
        JobSteps.click(nutrition, "手动填写");
        NutritionConfirmActivity meal = JobSteps.follow(nutrition);
        meal.descriptionInput.setText("米饭一碗、青菜");
        meal.kcalInput.setText("420");
        meal.proteinInput.setText("12");
        meal.carbInput.setText("80");
        meal.fatInput.setText("6");
        meal.retryButton.performClick();
        JobSteps.await(meal::isFinishing);
        assertTrue(meal.hintView.getText().toString(), meal.isFinishing());

        JSONObject today = JobSteps.get("/nutrition/today", "meal-token");
        assertEquals(1, today.getInt("count"));
        assertEquals(420, today.getInt("total_kcal"));
    }
}
