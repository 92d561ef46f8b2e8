package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/** A view that shows a pressed-state drawable under its shrunk name; p is the drawable shown. */
public class t0_2 extends View {
    public Drawable p;

    public t0_2(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
