package com.example.relay_apk.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window insets of a screen, chosen by kind. Kind 2: the body-profile wizard's scroll view keeps
 * its content clear of the system bars and the keyboard.
 */
public final class DispatchingInsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;

    public DispatchingInsetsListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
