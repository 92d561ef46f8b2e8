package androidx.appcompat.app;

import android.content.Context;

/** The app's dialog base under its shrunk name: the served AppCompatDialog does the work. */
public class F_2 extends AppCompatDialog {
    private boolean cancelable = true;

    public F_2(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    /** The default back action: a cancelable dialog is cancelled. */
    public static void b(F_2 dialog) {
        if (dialog.cancelable) {
            dialog.cancel();
        }
    }
}
