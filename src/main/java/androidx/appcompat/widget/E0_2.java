package androidx.appcompat.widget;

import android.widget.PopupWindow;

/** A list popup under its shrunk name: D is its window, c() lays it out again while it shows. */
public class E0_2 {
    public final PopupWindow D;

    public E0_2(PopupWindow window) {
        D = window;
    }

    public void c() {
        D.update();
    }

    public void dismiss() {
        D.dismiss();
    }
}
