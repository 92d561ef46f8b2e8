package androidx.appcompat.app;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The content of an {@link i} dialog under its shrunk name: title, icon, message, list and custom
 * views are set here and passed to the served AlertController when the dialog is created.
 */
public final class h {
    public final i a;
    final AlertController alert;
    public CharSequence d;
    public CharSequence e;
    public ListView f;
    public View g_3;
    public boolean h;
    public Drawable s;
    public ImageView t;
    public TextView u;
    public TextView v;
    public View w;
    public ListAdapter x;
    public int y = -1;
    public final int A;
    public final int B;
    public final int C;
    public final int D;

    h(i dialog, AlertController alert) {
        this.a = dialog;
        this.alert = alert;
        this.A = alert.mListLayout;
        this.B = alert.mMultiChoiceItemLayout;
        this.C = alert.mSingleChoiceItemLayout;
        this.D = alert.mListItemLayout;
    }

    /** Sets the text and listener of button -1 (positive), -2 (negative) or -3 (neutral). */
    public void c(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        alert.setButton(whichButton, text, listener, null, null);
    }

    void apply() {
        if (w != null) alert.setCustomTitle(w);
        if (d != null) alert.setTitle(d);
        if (s != null) alert.setIcon(s);
        if (e != null) alert.setMessage(e);
        if (f != null) alert.mListView = f;
        if (x != null) alert.mAdapter = x;
        alert.mCheckedItem = y;
        if (g_3 != null) alert.setView(g_3);
    }
}
