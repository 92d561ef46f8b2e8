/*
 * Applies the window's system bar insets as padding on a scroll view, so its content stays clear
 * of the bars. Both mode values take the same path, and the insets are returned unchanged.
 */
package push;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;
import android.widget.ScrollView;

import com.example.relay_apk.push.PushOpenActivity;
import com.example.relay_apk.push.PushSettingsActivity;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    /**
     * Any value other than 0 takes the default branch, which does the same padding work as case 0.
     */
    public final int mode;
    public final ScrollView scrollView;

    public InsetsPaddingListener(ScrollView view, int mode) {
        this.mode = mode;
        this.scrollView = view;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (mode) {
            default: {
                int insetsType = PushSettingsActivity.NO_REQUEST;
                // Type mask 7 combines status bars, navigation bars and the caption bar, the same
                // set that WindowInsetsCompat.Type.systemBars() returns.
                Insets bars =
                        windowInsetsCompat.getInsets(7);
                scrollView.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return windowInsetsCompat;
            }
            case 0: {
                int padding = PushOpenActivity.NO_REQUEST;
                Insets bars =
                        windowInsetsCompat.getInsets(7);
                scrollView.setPadding(bars.left, bars.top, bars.right,  bars.bottom);
                return windowInsetsCompat;
            }
        }
    }

}
