package androidx.appcompat.widget;

import android.content.Context;

/** The app's edit text under its shrunk name: the served AppCompatEditText does the work. */
public class w_2 extends AppCompatEditText {
    public w_2(Context context) {
        super(context);
    }
}
