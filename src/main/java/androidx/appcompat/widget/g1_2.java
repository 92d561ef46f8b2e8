package androidx.appcompat.widget;

import android.graphics.Rect;
import android.util.Property;
import android.view.View;

/**
 * A view property under its shrunk name, chosen by kind: 6 the transition alpha, 7 the clip
 * bounds.
 */
public class g1_2 extends Property<View, Object> {
    public final int kind;

    public g1_2(String name, int kind, Class type) {
        super(type, name);
        this.kind = kind;
    }

    @Override
    public Object get(View view) {
        return kind == 6 ? (Object) view.getTransitionAlpha() : view.getClipBounds();
    }

    @Override
    public void set(View view, Object value) {
        if (kind == 6) view.setTransitionAlpha((Float) value);
        else view.setClipBounds((Rect) value);
    }
}
