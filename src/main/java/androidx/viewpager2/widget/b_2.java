package androidx.viewpager2.widget;

import com.example.relay_apk.ui.OnboardingActivity;

/** The onboarding pager's page callback under its shrunk name: a new page updates the step and motion. */
public class b_2 extends ViewPager2.OnPageChangeCallback {
    public final OnboardingActivity activity;

    public b_2(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.updateStep(position);
        activity.updateMotion();
    }
}
