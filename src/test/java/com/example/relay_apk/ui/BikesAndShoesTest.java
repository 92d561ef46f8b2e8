/*
 * Covers two gear flows. A bike added through the bikes form is listed with its name and distance,
 * and a tyre entry logged from its row shows 80 psi in the next dialog. A shoe added on the shoes
 * sub-screen gets a run's distance through AppUtils.addShoeDistance and becomes the active shoe.
 * The helpers walk view trees depth-first: edits gathers inputs, button finds an exact label, text
 * joins all text, and await polls a Check.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import com.example.relay_apk.shoes.ShoeStore$Shoe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class BikesAndShoesTest {
    @Test
    public void aBikeIsAddedAndItsTyreRecordListed() throws Exception {
        Launcher.signIn(5301L, "bikes-token");
        BikesActivity bikes = Robolectric.buildActivity(BikesActivity.class).setup().get();
        // The add control is found by its tag, not its label.
        bikes.getWindow().getDecorView().findViewWithTag("bikes_add").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.i form = (androidx.appcompat.app.i) ShadowDialog.getLatestDialog();
        List<EditText> inputs = edits(form.getWindow().getDecorView(), new ArrayList<>());
        // Inputs are picked by their position in depth-first order, so indexes 0 and 3 depend on
        // the order of the form's fields.
        inputs.get(0).setText("Road bike");
        inputs.get(3).setText("12.345");
        form.h(DialogInterface.BUTTON_POSITIVE).performClick();
        // await is used because the new row may appear only after more looper turns and real time.
        await(() -> bikes.listContainer.getChildCount() == 1);
        assertTrue(text(bikes.listContainer).contains("Road bike"));
        assertTrue(text(bikes.listContainer).contains("12.345 km"));

        // button matches the label exactly, so the row's control must read Log tyres with no extra
        // spacing.
        button(bikes.listContainer, "Log tyres").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog tyre = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        inputs = edits(tyre.getWindow().getDecorView(), new ArrayList<>());
        inputs.get(0).setText("80");
        inputs.get(2).setText("12.400");
        tyre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved tyre record shows in a newer dialog, so the check first requires that the
        // latest dialog is no longer the tyre form.
        await(() -> ShadowDialog.getLatestDialog() != tyre
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("80 psi"));
    }

    private interface Check {
        boolean done();
    }

    /**
     * Runs up to 50 rounds of a 100 ms sleep plus 100 ms of looper time, about five seconds. It
     * ends with an assertion failure if the check never turns true.
     */
    private static void await(Check check) throws InterruptedException {
        for (int i = 0; i < 50 && !check.done(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(check.done());
    }

    /**
     * Appends to found and returns that same list, so callers can chain get(n) on the result.
     */
    private static List<EditText> edits(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) edits(group.getChildAt(i), found);
        }
        return found;
    }

    /**
     * Returns the first match in depth-first order, or null. Any TextView counts, so a Button with
     * that text matches as well.
     */
    private static View button(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = button(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anAddedShoeIsListedAndARunAddsToItsDistance() {
        Launcher.signIn(5302L, "shoes-token");
        SubScreenActivity screen = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), SubScreenActivity.class).putExtra("screen", "shoes"))
                .setup().get();
        app.ui4.ShoeListFragment shoes = (app.ui4.ShoeListFragment) screen.getSupportFragmentManager()
                .findFragmentById(com.example.relay_apk.R.id.sub_fragment_container);
        button(shoes.shoeContainer, "+  Add shoes").performClick();
        androidx.appcompat.app.AlertDialog form = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        edits(form.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Daily trainer");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // What a saved run hands on (RunRecordingService): its distance goes to the active shoe.
        AppUtils.addShoeDistance(screen, 5200.0);

        ShoeStore$Shoe stored = AppSupport.loadShoes(screen).get(0);
        // The 5200.0 passed in is stored as 5.2 in currentKm, a division by 1000. The tolerance
        // absorbs floating-point rounding.
        assertEquals(5.2, stored.currentKm, 1e-9);
        assertEquals(stored.id, AppSupport.loadActiveShoeId(screen));
        // renderShoes is called directly so that the list reflects distance added from outside the
        // screen.
        shoes.renderShoes();
        assertTrue(text(shoes.shoeContainer).contains("Daily trainer"));
        assertTrue(text(shoes.shoeContainer).contains("5.2 / 800 km"));
    }

    /**
     * A TextView gives its own text. A group joins its children's text, each followed by a
     * newline, so contains checks can span rows.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(text(group.getChildAt(i))).append('\n');
        }
        return all.toString();
    }
}
