package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import com.example.relay_apk.shoes.ShoeStore$Shoe;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.CoachService;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class BikesAndShoesTest {
    @Test
    public void bikesOfTheAccountAreListed() throws Exception {
        Launcher.signIn(5301L, "bikes-token");
        String list = "[" + jsonOf("id", 7, "name", "Road bike", "status", "active", "current_m", 12345) + "]";
        CoachService.override("GET", "/me/bikes", body -> list);
        try {
            BikesActivity bikes = Robolectric.buildActivity(BikesActivity.class).setup().get();
            for (int i = 0; i < 50 && bikes.listContainer.getChildCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(1, bikes.listContainer.getChildCount());
            assertTrue(text(bikes.listContainer).contains("Road bike"));
            assertTrue(text(bikes.listContainer).contains("12.345"));
        } finally {
            CoachService.override("GET", "/me/bikes", null);
        }
    }

    @Test
    public void aNewShoeIsListedAndRunsAddToItsDistance() {
        Launcher.signIn(5302L, "shoes-token");
        SubScreenActivity screen = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), SubScreenActivity.class).putExtra("screen", "shoes"))
                .setup().get();
        Context ctx = screen;
        ShoeStore$Shoe shoe = new ShoeStore$Shoe();
        shoe.id = 11L;
        shoe.name = "Daily trainer";
        shoe.retireKm = 800;
        ArrayList<ShoeStore$Shoe> list = new ArrayList<>();
        list.add(shoe);
        AppSupport.saveShoes(ctx, list);

        AppUtils.addShoeDistance(ctx, 5200.0);

        ShoeStore$Shoe stored = AppSupport.loadShoes(ctx).get(0);
        assertEquals(5.2, stored.currentKm, 1e-9);
        assertEquals(11L, AppSupport.loadActiveShoeId(ctx));
        app.ui4.ShoeListFragment shoes = (app.ui4.ShoeListFragment) screen.getSupportFragmentManager()
                .findFragmentById(com.example.relay_apk.R.id.sub_fragment_container);
        shoes.renderShoes();
        assertTrue(text(shoes.shoeContainer).contains("Daily trainer"));
        assertTrue(text(shoes.shoeContainer).contains("5.2 / 800 km"));
    }

    private static String jsonOf(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o.toString();
    }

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
