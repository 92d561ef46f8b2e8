/*
 * Covers two nutrition-log flows on a SubScreenActivity opened with the "nutrition" screen extra:
 * a meal typed into the confirm screen, and a meal estimated from a picked photo. Each flow clicks
 * the confirm screen's retryButton, waits for the screen to finish and reads the day's totals back
 * from the coach service with the account's token. The photo flow answers the picker through
 * Robolectric's content resolver. It also overrides the entitlement reply for a time and restores
 * it in a finally block.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.CoachService;
import testsupport.Launcher;

/** The nutrition log: a meal filled in by hand, or estimated from a photo, is confirmed and kept in today's log until deleted. */
@RunWith(RobolectricTestRunner.class)
public class NutritionConfirmJobTest {
    @Test
    public void aConfirmedMealIsCountedForToday() throws Exception {
        Launcher.signIn(6301L, "meal-token");
        Launcher.launch();
        SubScreenActivity nutrition = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", "nutrition")).setup().get();
        JobSteps.click(nutrition, "Enter it yourself");
        NutritionConfirmActivity meal = JobSteps.follow(nutrition);
        meal.descriptionInput.setText("米饭一碗、青菜");
        meal.kcalInput.setText("420");
        meal.proteinInput.setText("12");
        meal.carbInput.setText("80");
        meal.fatInput.setText("6");
        // Here retryButton saves the meal; the test then waits for the screen to finish.
        meal.retryButton.performClick();
        JobSteps.await(meal::isFinishing);
        // The hint text is the failure message, so a refused save shows what the screen reported.
        assertTrue(meal.hintView.getText().toString(), meal.isFinishing());

        JSONObject today = JobSteps.get("/nutrition/today", "meal-token");
        assertEquals(1, today.getInt("count"));
        // One meal is counted, and its total is the 420 kcal typed above.
        assertEquals(420, today.getInt("total_kcal"));

        // Back on the nutrition page, a long press on the meal deletes it.
        SubScreenActivity again = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", "nutrition")).setup().get();
        android.widget.LinearLayout meals = ((app.ui4.NutritionFragment) again.getSupportFragmentManager()
                .findFragmentById(com.example.relay_apk.R.id.sub_fragment_container)).listLayout;
        JobSteps.await(() -> JobSteps.text(meals).contains("米饭一碗"));
        // The only meal is child 0; the long press opens a dialog, and its positive button
        // confirms the delete.
        meals.getChildAt(0).performLongClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        JobSteps.await(() -> meals.getChildCount() == 0);
        // The service's count drops to 0, so the delete reached the service and not only the list.
        assertEquals(0, JobSteps.get("/nutrition/today", "meal-token").getInt("count"));
    }

    @Test
    public void aMealPhotoIsEstimatedAndConfirmed() throws Exception {
        Launcher.signIn(6302L, "photo-token");
        Launcher.launch();
        SubScreenActivity nutrition = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", "nutrition")).setup().get();
        // A plate photo: a red dish covering a fifth of a white picture.
        BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 80; y++)
            image.setRGB(x, y, x > 30 && x < 70 && y > 20 && y < 60 ? 0xC03020 : 0xF0F0F0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri photo = Uri.parse("content://media/meal/1");
        // The PNG bytes are registered under the content URI, so the screen can open the picked
        // photo through its content resolver.
        shadowOf(nutrition.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));

        // The photo estimate is paid AI, and its data goes to the AI services the account allowed.
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6302L));
        JobSteps.allowAiSharing("photo-token");
        // One slot is reused: first for the GET_CONTENT picker intent, later for the explicit
        // intent that opens the confirm screen.
        Intent[] picker = new Intent[1]; // the picker's intent, then the confirm screen's
        try {
            JobSteps.click(nutrition, "📷");
            JobSteps.await(() -> {
                // Drains every started-for-result intent and keeps the one whose action is
                // GET_CONTENT, since other launches may be queued ahead of it.
                for (ShadowActivity.IntentForResult r; (r = shadowOf(nutrition).getNextStartedActivityForResult()) != null; )
                    if (Intent.ACTION_GET_CONTENT.equals(r.intent.getAction())) picker[0] = r.intent;
                return picker[0] != null;
            });
            // Answers the picker with RESULT_OK and the photo's URI as data, as if the photo had
            // been chosen.
            shadowOf(nutrition).receiveResult(picker[0], Activity.RESULT_OK, new Intent().setData(photo));
            // The picker was started too; the estimate opens the confirm screen.
            JobSteps.await(() -> {
                // Intents without a component are skipped; the wait ends once an explicit intent
                // has replaced the picker intent.
                for (Intent i; (i = shadowOf(nutrition).getNextStartedActivity()) != null; )
                    if (i.getComponent() != null) picker[0] = i;
                return picker[0].getComponent() != null;
            });
        } finally {
            // Passing null restores the default entitlement reply even when the flow above failed.
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
        // The confirm screen is built from the captured intent, so its fields start from the
        // estimate that the intent carries.
        NutritionConfirmActivity meal = Robolectric.buildActivity(NutritionConfirmActivity.class, picker[0]).setup().get();
        // The photo goes as a JPEG, whose edges blur a little: about 252 kcal.
        int kcal = Integer.parseInt(meal.kcalInput.getText().toString());
        assertTrue("kcal " + kcal, Math.abs(kcal - 252) <= 3);
        meal.retryButton.performClick();
        JobSteps.await(meal::isFinishing);

        JSONObject today = JobSteps.get("/nutrition/today", "photo-token");
        assertEquals(1, today.getInt("count"));
        // The saved total must equal the estimate shown on the screen, whatever value it took
        // within the tolerance.
        assertEquals(kcal, today.getInt("total_kcal"));
    }
}
