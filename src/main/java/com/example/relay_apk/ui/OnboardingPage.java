package com.example.relay_apk.ui;

/** One onboarding page: its step label, title, body, next-goal text and icon, and three hints. */
public final class OnboardingPage {
    public final int stepLabel;
    public final int title;
    public final int body;
    public final int nextGoal;
    public final int iconRes;
    public final PageHint[] highlights;

    public OnboardingPage(int stepLabel, int title, int body, int nextGoal, int iconRes, PageHint... highlights) {
        this.stepLabel = stepLabel;
        this.title = title;
        this.body = body;
        this.nextGoal = nextGoal;
        this.iconRes = iconRes;
        this.highlights = highlights;
    }
}
