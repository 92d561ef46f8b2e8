package app.ui;

import com.example.relay_apk.ui.SaveRunActivity;

/** Screen updates posted to the UI thread, chosen by mode. 19: the save screen shows its load error text. */
public final class ScreenTask implements Runnable {
    public final Object target;
    public final Object argument;
    public final int mode;

    public ScreenTask(Object target, Object argument, int mode) {
        this.target = target;
        this.argument = argument;
        this.mode = mode;
    }

    @Override
    public void run() {
        SaveRunActivity activity = (SaveRunActivity) target;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.showLoadError((String) argument);
    }
}
