/*
 * Runs a four-page intro pager. needsOnboarding decides from stored drafts whether the intro is
 * shown at all. onCreate resumes at the saved step, or forwards to OnboardingSetupActivity when
 * the draft stopped at the unfinished setup step. The adapter, page callback and nav listeners
 * receive this activity and work through its public fields. updateStep redraws indicators and
 * labels for a position, and updateMotion runs animation only on the visible page, between
 * onResume and onPause. Owner and draft keys captured in onCreate are checked again on restore and
 * on resume, and a mismatch finishes the activity.
 */
package com.example.relay_apk.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.example.relay_apk.R;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

import compat.ColorResolver;
import app.onboarding.OnboardingDrafts;
import app.session.Account;
import app.session.SessionManager;

public class OnboardingActivity extends AppCompatActivity {

    public static final int DEFAULT_PAGE = 0;
    public static final int START_STEP = 0;

    /**
     * Four pages, each with kicker, title, subtitle and detail strings, a scene icon and three
     * hint tiles; the indicator ids in onCreate, the min(3, step) clamp and updateStep's last-page
     * test all assume exactly this count.
     */
    public final OnboardingPage[] pages = {
            new OnboardingPage(R.string.onboarding_intro_kicker,
                    R.string.onboarding_intro_title,
                    R.string.onboarding_intro_subtitle,
                    R.string.onboarding_intro_detail,
                    R.drawable.ic_fpsr_vector,
                    new PageHint(R.drawable.ic_client,
                            R.string.onboarding_intro_hint_1_title,
                            R.string.onboarding_intro_hint_1_desc),
                    new PageHint(R.drawable.ic_walk,
                            R.string.onboarding_intro_hint_2_title,
                            R.string.onboarding_intro_hint_2_desc),
                    new PageHint(R.drawable.ic_graph,
                            R.string.onboarding_intro_hint_3_title,
                            R.string.onboarding_intro_hint_3_desc)),
            new OnboardingPage(R.string.onboarding_infra_kicker,
                    R.string.onboarding_infra_title,
                    R.string.onboarding_infra_subtitle,
                    R.string.onboarding_infra_detail,
                    R.drawable.ic_client,
                    new PageHint(R.drawable.ic_lock,
                            R.string.onboarding_infra_hint_1_title,
                            R.string.onboarding_infra_hint_1_desc),
                    new PageHint(R.drawable.ic_file_up,
                            R.string.onboarding_infra_hint_2_title,
                            R.string.onboarding_infra_hint_2_desc),
                    new PageHint(R.drawable.ic_share,
                            R.string.onboarding_infra_hint_3_title,
                            R.string.onboarding_infra_hint_3_desc)),
            new OnboardingPage(R.string.onboarding_ai_kicker,
                    R.string.onboarding_ai_title,
                    R.string.onboarding_ai_subtitle,
                    R.string.onboarding_ai_detail,
                    R.drawable.ic_walk,
                    new PageHint(R.drawable.ic_shield,
                            R.string.onboarding_ai_hint_1_title,
                            R.string.onboarding_ai_hint_1_desc),
                    new PageHint(R.drawable.ic_walk,
                            R.string.onboarding_ai_hint_2_title,
                            R.string.onboarding_ai_hint_2_desc),
                    new PageHint(R.drawable.ic_chart,
                            R.string.onboarding_ai_hint_3_title,
                            R.string.onboarding_ai_hint_3_desc)),
            new OnboardingPage(R.string.onboarding_start_kicker,
                    R.string.onboarding_start_title,
                    R.string.onboarding_start_subtitle,
                    R.string.onboarding_start_detail,
                    R.drawable.ic_graph,
                    new PageHint(R.drawable.ic_trend,
                            R.string.onboarding_start_hint_1_title,
                            R.string.onboarding_start_hint_1_desc),
                    new PageHint(R.drawable.ic_steps,
                            R.string.onboarding_start_hint_2_title,
                            R.string.onboarding_start_hint_2_desc),
                    new PageHint(R.drawable.ic_verified,
                            R.string.onboarding_start_hint_3_title,
                            R.string.onboarding_start_hint_3_desc))
    };
    /** The pages and their cached views under the names the pager adapter reads them by. */
    public final OnboardingPage[] pageSpecs = pages;
    /**
     * Sized from pages but filled from four fixed view ids in onCreate; updateStep indexes every
     * slot, so a page added here needs a matching indicator view in the layout and in onCreate.
     */
    public final View[] progressBars = new View[pages.length];
    public final View[] pageDots = new View[pages.length];

    public ViewPager2 pager;
    public TextView secondaryLabel;
    public TextView skipLabel;
    public MaterialButton nextButton;

    public AppCompatCheckBox shareCheckBox;
    public SwitchCompat medicalSwitch;

    // 缓存每页的根 View，运动动画只跑在当前可见的页面上。
    public final SparseArray<View> motionViews = new SparseArray<>();
    /**
     * Same SparseArray instance as motionViews, so a view stored under either name is the one
     * updateMotion animates and resets.
     */
    public final SparseArray<View> pageViews = motionViews;
    public String introOwner;
    public String introSession;
    /** 同意状态保存在 Activity 中，随 onSaveInstanceState 一起恢复。 */
    public boolean shareConsent;
    public boolean medicalConsent;
    /**
     * Read once in onCreate; isSessionValid later recomputes the keys from this same manager and
     * compares them with the ones taken then.
     */
    public SessionManager sessionSnapshot;
    public Account sessionSnapshotAccount;
    /** The signed-in account under the name the dialogs read it by; null for guests. */
    public Account sessionState;

    // 记录已播放入场效果的页面，同一页不重复触发。
    public boolean motionActive;
    /**
     * -1 means no page has had its entrance effect yet; onPause sets it back to -1 so the effect
     * replays on the visible page after resuming.
     */
    public int lastAnimatedPage = -1;

    /**
     * Returns true unless the owner's draft is marked complete, or, when no per-owner step is
     * saved, the legacy global seen flag is set and attributed to this same owner. Example: seen
     * is true and no owner is recorded yet, so the current owner claims it and the result is
     * false; if the claim fails the method returns true.
     */
    public static boolean needsOnboarding(Activity activity) {
        SessionManager session = new SessionManager(activity);
        boolean needed;
        // The read, the claim and the comparison run while holding the OnboardingDrafts class
        // lock, so they do not interleave with other blocks that lock the same class.
        synchronized (OnboardingDrafts.class) {
            String owner = OnboardingDrafts.getOwnerKey(session);
            JSONObject draft = OnboardingDrafts.loadDraft(activity, owner);
            needed = true;
            // A saved step lets the per-owner draft decide alone; a draft with a step but no
            // complete flag counts as not complete.
            if (draft.has("step")) {
                needed = !draft.optBoolean("complete", false);
            } else {
                // 没有 owner 级 draft 时，参考旧版全局 seen 标记及其归属的 owner
                boolean seen = activity.getSharedPreferences("fpsr_onboarding", Activity.MODE_PRIVATE)
                        .getBoolean("seen", false);
                String legacyOwner = activity.getSharedPreferences("sport_master_onboarding_drafts_v1",
                        Activity.MODE_PRIVATE).getString("legacy_seen_owner", null);
                // Only the first owner to meet an unclaimed legacy flag takes it over; once
                // legacy_seen_owner names another owner, the flag no longer exempts this one.
                if (seen && legacyOwner == null) {
                    if (!OnboardingDrafts.markLegacySeenOwner(activity, owner)) {
                        return needed;
                    }
                    legacyOwner = owner;
                }
                if (seen && owner.equals(legacyOwner)) {
                    needed = false;
                }
            }
        }
        return needed;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionSnapshot = new SessionManager(this);
        sessionSnapshotAccount = Account.current(sessionSnapshot);
        sessionState = sessionSnapshotAccount;
        introOwner = OnboardingDrafts.getOwnerKey(sessionSnapshot);
        // 旧版全局 seen 标记归属到当前 owner。
        OnboardingDrafts.markLegacySeenOwner(this, introOwner);
        introSession = OnboardingDrafts.getUserDraftKey(sessionSnapshot);
        if (savedInstanceState != null) {
            // 只恢复同一 owner 与同一会话保存的引导状态，否则关闭。
            if (!introOwner.equals(savedInstanceState.getString("intro_owner"))
                    || !introSession.equals(savedInstanceState.getString("intro_session"))) {
                finish();
                return;
            }
            // Consent is only read back once both keys match; a fresh launch leaves both flags
            // false.
            medicalConsent = savedInstanceState.getBoolean("intro_medical", false);
            shareConsent = savedInstanceState.getBoolean("intro_share", false);
        }

        JSONObject draft = OnboardingDrafts.loadDraft(this, introOwner);
        // Clamps the saved step to 0..4: 7 becomes 4, -2 becomes 0, and a missing step reads as 0.
        int step = Math.max(0, Math.min(4, draft.optInt("step", 0)));
        // 已进入设置步骤但尚未完成时，直接继续设置流程。
        if (step == 4 && !draft.optBoolean("complete", false)) {
            // Finishing here keeps this activity from staying on the back stack behind the setup
            // screen.
            startActivity(new Intent(this, OnboardingSetupActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_onboarding);
        pager = findViewById(R.id.onboarding_pager);
        progressBars[0] = findViewById(R.id.onboarding_progress_0);
        progressBars[1] = findViewById(R.id.onboarding_progress_1);
        progressBars[2] = findViewById(R.id.onboarding_progress_2);
        progressBars[3] = findViewById(R.id.onboarding_progress_3);
        pageDots[0] = findViewById(R.id.onboarding_dot_0);
        pageDots[1] = findViewById(R.id.onboarding_dot_1);
        pageDots[2] = findViewById(R.id.onboarding_dot_2);
        pageDots[3] = findViewById(R.id.onboarding_dot_3);
        secondaryLabel = findViewById(R.id.onboarding_secondary);
        skipLabel = findViewById(R.id.onboarding_skip);
        nextButton = findViewById(R.id.onboarding_next);

        pager.setAdapter(new OnboardingPageAdapter(this));
        pager.registerOnPageChangeCallback(new androidx.viewpager2.widget.b_2(this));
        // Each nav listener gets a distinct code, 0, 1 or 2, for the control it is attached to.
        secondaryLabel.setOnClickListener(new OnboardingNavListener(this, 0));
        skipLabel.setOnClickListener(new OnboardingNavListener(this, 1));
        nextButton.setOnClickListener(new OnboardingNavListener(this, 2));
        // There are four pages, so step 4 with setup already complete lands on the last page,
        // index 3; the jump is immediate, without smooth scrolling.
        pager.setCurrentItem(Math.min(3, step), false);
        // Called directly so the indicators match the restored page without waiting for a
        // page-change callback.
        updateStep(pager.getCurrentItem());
    }

    @Override public final void onResume() {
        super.onResume();
        // 会话在后台期间发生变化时关闭本页。
        if (sessionSnapshot != null && !isSessionValid()) { finish(); return; }
        motionActive = true;
        updateMotion();
    }

    @Override public final void onPause() {
        // Stops every scene and resets the pages; clearing lastAnimatedPage lets the entrance
        // effect run again when onResume next calls updateMotion.
        motionActive = false;
        lastAnimatedPage = -1;
        updateMotion();
        super.onPause();
    }

    /**
     * Example with position 1 of four pages: the progress text gets 2 and 4, bars 0 and 1 take the
     * accent color and bars 2 and 3 the line color, dot 1 is active, the secondary label reads
     * back and the next button reads next.
     */
    public final void updateStep(int position) {
        int active = ColorResolver.getColor(this, R.color.fpsr_accent);
        int inactive = ColorResolver.getColor(this, R.color.fpsr_line);
        TextView progress = findViewById(R.id.onboarding_progress);
        progress.setText(getString(R.string.onboarding_progress, position + 1, pages.length));
        for (int i = 0; i < pages.length; i++) {
            progressBars[i].setBackgroundColor(i <= position ? active : inactive);
            // 当前页与其余页使用不同的指示 drawable
            pageDots[i].setBackgroundResource(
                    i == position ? R.drawable.bg_onboarding_tab_active
                            : R.drawable.bg_onboarding_tab_inactive);
        }
        secondaryLabel.setText(position == 0 ? getString(R.string.onboarding_skip)
                : getString(R.string.onboarding_back));
        nextButton.setText(getString(position == pages.length - 1
                ? R.string.onboarding_done : R.string.onboarding_next));
        // The last page turns the skip label into a setup prompt in the accent color; the other
        // pages show the dim skip text.
        if (position == pages.length - 1) {
            skipLabel.setText(getString(R.string.onboarding_setup));
            skipLabel.setTextColor(ColorResolver.getColor(this, R.color.fpsr_accent));
        } else if (position == 0) {
            // 第一页：没有账号时显示另一段提示文字。
            skipLabel.setText(sessionSnapshotAccount == null
                    ? getString(R.string.onboarding_skip_to_login)
                    : getString(R.string.onboarding_skip));
            skipLabel.setTextColor(ColorResolver.getColor(this, R.color.fpsr_lavender_dim));
        } else {
            skipLabel.setText(getString(R.string.onboarding_skip));
            skipLabel.setTextColor(ColorResolver.getColor(this, R.color.fpsr_lavender_dim));
        }
        skipLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Pages not yet cached are skipped; each cached page runs its scene only if it is current and
     * motion is active, and is otherwise reset to its static look.
     */
    public final void updateMotion() {
        if (pager == null) return;
        int active = pager.getCurrentItem();
        for (int i = 0; i < pages.length; i++) {
            View view = motionViews.get(i);
            if (view == null) continue;
            OnboardingMotionView motion = view.findViewById(R.id.onboardingSceneStage);
            motion.setMotionActive(motionActive && i == active);
            // Also resets the current page when system animators are off, so views left mid-fade
            // are not stuck transparent or offset.
            if (!motionActive || i != active || !ValueAnimator.areAnimatorsEnabled()) resetAnimations(view);
        }
        View activeView = motionViews.get(active);
        // lastAnimatedPage limits the entrance runnable to one post per visit to a page; posting
        // queues it on the view's message queue to run later on the UI thread.
        if (motionActive && activeView != null && lastAnimatedPage != active
                && ValueAnimator.areAnimatorsEnabled()) {
            lastAnimatedPage = active;
            activeView.post(new OnboardingRunnable(active, 2, this, activeView));
        }
    }

    /**
     * Every page view must contain all these ids and the hint-tile container, because the lookups
     * are used without null checks. Restores full opacity, zero offset and unit scale, which is
     * the resting state that fadeInView animates toward.
     */
    public static void resetAnimations(View view) {
        int[] ids = {R.id.onboarding_slogan_character, R.id.onboarding_pulse_text,
                R.id.onboarding_dashboard_title, R.id.onboarding_page_icon, R.id.onboarding_status_dot};
        for (int id : ids) {
            View child = view.findViewById(id);
            child.animate().cancel();
            child.setAlpha(1f);
            child.setTranslationY(0f);
        }
        View stamp = view.findViewById(R.id.onboarding_brand_stamp);
        stamp.animate().cancel();
        stamp.setScaleX(1f);
        stamp.setScaleY(1f);
        LinearLayout hints = view.findViewById(R.id.onboarding_hint_tiles);
        for (int j = 0; j < hints.getChildCount(); j++) {
            View tile = hints.getChildAt(j);
            tile.animate().cancel();
            tile.setAlpha(1f);
            tile.setTranslationY(0f);
        }
    }

    /**
     * Starts the view transparent and 12dp lower, which is 36px on a density 3.0 screen, then
     * animates it back to opacity 1 and offset 0 over 500 ms after the given delay, slowing toward
     * the end. Cancelling first stops a running animation from overwriting the new start values.
     */
    public final void fadeInView(View view, long delay) {
        // 入场效果：从下方 12dp 处淡入上移。
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(getResources().getDisplayMetrics().density * 12f);
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay)
                .setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // Consent values are stored with the owner and session they belong to; onCreate drops them if either changed.
        outState.putString("intro_owner", introOwner);
        outState.putString("intro_session", introSession);
        outState.putBoolean("intro_medical", medicalConsent);
        outState.putBoolean("intro_share", shareConsent);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recomputes both keys from the SessionManager captured in onCreate and compares them with the
     * keys stored then; a finishing or destroyed activity also counts as invalid, so onResume does
     * not restart animation for it.
     */
    public final boolean isSessionValid() {
        return !isFinishing() && !isDestroyed()
                && introOwner.equals(OnboardingDrafts.getOwnerKey(sessionSnapshot))
                && introSession.equals(OnboardingDrafts.getUserDraftKey(sessionSnapshot));
    }
}
