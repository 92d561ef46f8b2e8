package com.example.relay_apk.ui;

import android.view.View;

/**
 * Setting it makes a view clickable while doing nothing.
 */
public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Only reads the flag; the click has no other effect.
        boolean shown = RunActivity.authPromptShown;
    }
}
