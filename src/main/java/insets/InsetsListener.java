package insets;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a view so its content clears the system bars, the display cutout and the keyboard. Built
 * with a kind it pads by the insets alone; built with a base margin every side gets that margin
 * too.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    private final int basePx;
    private final Activity activity;

    public InsetsListener(int kind) {
        this.basePx = 0;
        this.activity = null;
    }

    public InsetsListener(int basePx, Activity activity) {
        this.basePx = basePx;
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        view.setPadding(basePx + bars.left, basePx + bars.top, basePx + bars.right,
                basePx + Math.max(bars.bottom, ime.bottom));
        return insets;
    }
}
