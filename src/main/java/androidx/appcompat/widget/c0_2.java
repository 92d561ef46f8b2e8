package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The app's text view base under its shrunk name: the served AppCompatTextView does the work. */
public class c0_2 extends AppCompatTextView {
    public c0_2(Context context) {
        super(context);
    }

    public c0_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public c0_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
