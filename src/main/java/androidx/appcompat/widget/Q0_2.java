package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.example.relay_apk.ui.OnboardingSetupActivity;

/**
 * A text watcher under its shrunk name, chosen by kind: 3 keeps the onboarding setup draft in step
 * with its fields. b is the screen it serves. Other screens add their kinds here.
 */
public class Q0_2 implements TextWatcher {
    public final int a;
    public final Object b;

    public Q0_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        if (a == 3) ((OnboardingSetupActivity) b).saveDraft();
    }
}
