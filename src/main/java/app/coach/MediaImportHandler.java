package app.coach;

import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * A small task or listener of several screens, chosen by kind. Kinds 25 (onboarding setup) and 27
 * (sketch library): the root view keeps its content clear of the system bars. Kind 12: shows a
 * profile's nickname.
 */
public final class MediaImportHandler implements OnApplyWindowInsetsListener, Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MediaImportHandler(int kind) {
        this(null, null, null, null, kind);
    }

    public MediaImportHandler(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public void run() {
        switch (kind) {
            case 12:
                // (name view, nickname, detail view, card): the nickname replaces the placeholder name.
                ((TextView) first).setText((String) second);
                return;
            default:
                throw new IllegalStateException("MediaImportHandler kind " + kind);
        }
    }
}
