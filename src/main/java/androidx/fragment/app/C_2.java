package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.example.relay_apk.ui.BodyProfileWizardActivity;
import com.example.relay_apk.ui.OnboardingSetupActivity;

/**
 * A screen's back handling under its shrunk name, chosen by kind: 1 the body-profile wizard steps
 * back as its back button does, 4 the onboarding setup returns to the onboarding pages. Other
 * screens add their kinds here.
 */
public class C_2 extends OnBackPressedCallback {
    public final Object target;
    public final int kind;

    public C_2(Object target, int kind) {
        super(true);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 1 -> ((BodyProfileWizardActivity) target).backButton.performClick();
            case 4 -> ((OnboardingSetupActivity) target).goBackToOnboarding();
            default -> {
                // A kind without its own handling leaves the screen as back would.
                setEnabled(false);
                ((androidx.activity.ComponentActivity) target).getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }
}
