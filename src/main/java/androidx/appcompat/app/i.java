package androidx.appcompat.app;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

/**
 * The app's alert dialog under its shrunk name. Its settings are gathered in {@link #f} and handed
 * to the served AlertController when the dialog is created.
 */
public class i extends F_2 {
    final AlertController alert;
    public final h f;

    public i(Context context, int themeResId) {
        super(context, resolve(context, themeResId));
        alert = new AlertController(getContext(), this, getWindow());
        f = new h(this, alert);
    }

    private static int resolve(Context context, int themeResId) {
        return AlertDialog.resolveDialogTheme(context, themeResId);
    }

    /** The theme a dialog of this theme id uses (0 means the theme's alertDialogTheme). */
    public static int i(Context context, int themeResId) {
        return AlertDialog.resolveDialogTheme(context, themeResId);
    }

    /** The button of DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public Button h(int whichButton) {
        return alert.getButton(whichButton);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        f.d = title;
        alert.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        f.apply();
        super.onCreate(savedInstanceState);
        alert.installContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return alert.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return alert.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }
}
