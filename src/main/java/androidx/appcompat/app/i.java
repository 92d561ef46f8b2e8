package androidx.appcompat.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

/**
 * The app's alert dialog under its shrunk name: the served AlertDialog. Its settings are gathered
 * in {@link #f} and handed to the dialog's AlertController when the dialog is created.
 */
public class i extends AlertDialog {
    final AlertController alert;
    public final h f;

    public i(Context context, int themeResId) {
        super(context, themeResId);
        alert = mAlert;
        f = new h(this, alert);
    }

    /** The theme a dialog of this theme id uses (0 means the theme's alertDialogTheme). */
    public static int i(Context context, int themeResId) {
        return AlertDialog.resolveDialogTheme(context, themeResId);
    }

    /** The button of DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public Button h(int whichButton) {
        return getButton(whichButton);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (f != null) f.d = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        f.apply();
        super.onCreate(savedInstanceState);
    }
}
