/*
 * Plain holder of dialog settings filled in before the dialog is shown; b_2, c_2 and d_2 keep a
 * reference to it and read or write its fields on each row draw and click.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

/** What an alert dialog builder has collected, under its shrunk name; {@link h} and {@link i} show it. */
public class e_2 {
    public final ContextThemeWrapper a;
    public final LayoutInflater b;
    public Drawable c;
    public CharSequence d;
    public View e;
    public CharSequence f;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    public CharSequence k;
    public DialogInterface.OnClickListener l;
    public boolean m = true;
    public DialogInterface.OnCancelListener n;
    public DialogInterface.OnDismissListener o;
    public DialogInterface.OnKeyListener p;
    public CharSequence[] q;
    public ListAdapter r;
    public DialogInterface.OnClickListener s;
    public View t;
    /**
     * One entry per list item; d_2 writes clicks into it and b_2 reads it back when rows redraw.
     */
    public boolean[] u;
    public boolean v;
    /**
     * When false, c_2 dismisses the dialog after an item click.
     */
    public boolean w;
    public int x = -1;
    public DialogInterface.OnMultiChoiceClickListener y;

    public e_2(ContextThemeWrapper context) {
        this.a = context;
        this.b = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
