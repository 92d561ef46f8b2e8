package com.example.relay_apk.ui;

import android.widget.Toast;

import com.example.relay_apk.R;

/**
 * A save screen's GPX export result, shown on its UI thread: kind 5 the run's GPX was written to
 * the chosen document, 6 writing it failed.
 */
public final class SaveRunUiAction implements Runnable {
    public final SaveRunActivity activity;
    public final int kind;

    public SaveRunUiAction(SaveRunActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        Toast.makeText(activity, activity.getString(kind == 5 ? R.string.string_0e22 : R.string.string_0d8e),
                Toast.LENGTH_SHORT).show();
    }
}
