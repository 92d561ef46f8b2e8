package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The date picker's typed-date check under its shrunk name: the field it marks (a) and the
 * out-of-range message template (e); a() hands the focus back to the field for a correction.
 */
public final class g_2 {
    public final TextInputLayout a;
    public final String e;

    public g_2(TextInputLayout a, String e) {
        this.a = a;
        this.e = e;
    }

    public void a() {
        if (a.getEditText() != null) a.getEditText().requestFocus();
    }
}
