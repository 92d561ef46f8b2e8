/*
 * Starts the app through Launcher, first storing a signed-in session when asked, then prints the
 * visible view tree of the activity on screen. It then lays that activity's window out at a fixed
 * phone size and saves a PNG of it. Sign-in has to come before launch so the session exists when
 * the first activity is created.
 */
package testsupport;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app from its launcher intent, with a stored session when
 * -Dstart.signedIn=true, prints the activity on screen with the ids and texts of its views and
 * writes a PNG of the screen (-Dstart.png, default target/app-start.png).
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.signedIn=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.signedIn")) Launcher.signIn(1001L, "start-token");
        Activity activity = Launcher.launch();
        System.out.println("On screen: " + (activity == null ? "nothing" : activity.getClass().getName()));
        // Launcher gives null when every launched activity has finished, so nothing is printed or
        // drawn.
        if (activity == null) return;
        View root = activity.getWindow().getDecorView();
        print(root, 0);

        int width = 1080, height = 2340;
        // EXACTLY specs force the decor view to this size, and layout must follow measure, or draw
        // would paint nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/app-start.png"));
        if (png.getAbsoluteFile().getParentFile() != null) png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(View view, int depth) {
        // INVISIBLE and GONE views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each level indents by two spaces.
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // An id with no resource entry, such as one made at runtime, prints in hex: id 26
                // becomes "#1a".
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children print in index order, one level deeper.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}
