package androidx.appcompat.widget;

import android.view.View;
import android.widget.AdapterView;

import com.example.relay_apk.ui.OnboardingSetupActivity;

/** A spinner listener under its shrunk name, chosen by kind: 2 saves the onboarding setup draft. */
public class z0 implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public z0(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (kind == 2) ((OnboardingSetupActivity) target).saveDraft();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
