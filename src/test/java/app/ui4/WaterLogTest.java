package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.SubScreenActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.CoachService;
import testsupport.Launcher;

/** The hydration log: a glass added on the phone is kept by the coach service and counted. */
@RunWith(RobolectricTestRunner.class)
public class WaterLogTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anAddedGlassIsCountedForToday() throws Exception {
        Launcher.signIn(5601L, "water-token");
        CoachService.start();
        SubScreenActivity screen = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), SubScreenActivity.class).putExtra("screen", "hydration"))
                .setup().get();
        WaterLogFragment water = (WaterLogFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.sub_fragment_container);
        await(() -> water.summaryText.getText().toString().startsWith("0 /"));
        assertEquals("0 / 2000 ml", water.summaryText.getText().toString());

        withText(water.getView(), "＋100").performClick();
        await(() -> water.summaryText.getText().toString().startsWith("100 /"));
        assertEquals("100 / 2000 ml", water.summaryText.getText().toString());
    }
}
