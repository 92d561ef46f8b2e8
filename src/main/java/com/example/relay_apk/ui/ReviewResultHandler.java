/*
 * Receives results for one saved run, identified by runId, and renders them into SaveRunActivity.
 * onResult drops anything that does not match the host's current agent task and run, then either
 * fills and animates the review card from the JSON result (status ordinal 0) or shows a post-run
 * banner whose title, message and optional follow-up SaveRunStepRunnable depend on the status.
 * onNoteSaved moves note results onto the UI thread through a ResultTask carrying the same runId.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ble.ResultTask;
import app.plan.ResultCallback2;
import app.plan.TrainingPlanUtils;
import app.task.ActionRunnable;
import app.journey.TextJoiner;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReviewResultHandler implements RunNoteListener, ResultCallback2 {

    public final SaveRunActivity activity;
    public final long runId;

    public ReviewResultHandler(SaveRunActivity activity, long runId) {
        this.activity = activity;
        this.runId = runId;
    }

    @Override
    public void onResult(int status, JSONObject result) {
        int[] stageTitleIds = SaveRunActivity.STAGE_TITLE_IDS;
        SaveRunActivity host = activity;
        // Results that belong to another run, or arrive after the task was cleared, are ignored.
        if (!host.isSessionActive() || host.agentTask == null || host.agentRunId != runId) {
            return;
        }

        // Branches on the value TextJoiner.ordinal returns for status; 0 is the only branch that
        // renders the review itself.
        switch (TextJoiner.ordinal(status)) {
            case 0: {
                View reviewCard = host.findViewById(R.id.review_card);
                // Without the card nothing at all is updated, not even the banner.
                if (reviewCard == null) {
                    return;
                }
                String review = result.optString("review", "");
                View banner;
                // An empty or missing review hides only the banner; the card keeps its current
                // content and visibility.
                if (review.isEmpty()) {
                    banner = host.findViewById(2131231861);
                    if (banner != null) {
                        banner.setVisibility(View.GONE);
                    }
                } else {
                    // Trimmed so a whitespace-only hint counts as empty and hides its view.
                    String nextHint = result.optString("next_hint", "").trim();
                    String source = TrainingPlanUtils.getResponseSource(result);
                    TextView sourceView = host.findViewById(R.id.review_source);
                    if (sourceView != null) {
                        // When isNotChinese is true the label comes from TrainingPlanUtils;
                        // otherwise a string resource is chosen by exact match on the source, with
                        // a fallback for unrecognized values.
                        String displaySource = host.isNotChinese()
                            ? TrainingPlanUtils.getSourceLabel(source)
                            : host.getString("model".equals(source) ? 2131823908 :
                                "rule_service_unavailable".equals(source) ? 2131823914 :
                                "rule_safety".equals(source) ? 2131823915 :
                                "rule_guardrail".equals(source) ? 2131823916 :
                                "rule".equals(source) ? 2131823917 :
                                "device_reported".equals(source) ? 2131823910 :
                                "system".equals(source) ? 2131823919 :
                                2131823921);
                        sourceView.setText(displaySource);
                    }
                    TextView sourceHintView = host.findViewById(R.id.review_source_hint);
                    if (sourceHintView != null) {
                        // Three hint texts: exact "model", any source starting with "rule" (so
                        // every rule_ variant shares one hint), and all others.
                        sourceHintView.setText("model".equals(source)
                            ? host.getString(2131823964)
                            : (source.startsWith("rule")
                                ? host.getString(2131824214)
                                : host.getString(2131824206)));
                    }
                    TextView reviewView = host.findViewById(R.id.review_text);
                    if (reviewView != null) {
                        reviewView.setText(review);
                    }
                    TextView nextHintView = host.findViewById(R.id.review_next_hint);
                    if (nextHintView != null) {
                        // A non-empty hint is shown after the prefix string; an empty one clears
                        // the text and hides the view.
                        nextHintView.setText(!nextHint.isEmpty()
                            ? host.getString(2131824155) + nextHint
                            : "");
                        nextHintView.setVisibility(nextHint.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    JSONArray highlights = result.optJSONArray("highlights");
                    TextView highlightsView = host.findViewById(R.id.review_highlights);
                    if (highlightsView != null && highlights != null && highlights.length() > 0) {
                        StringBuilder highlightsText = new StringBuilder();
                        // Items are prefixed with a check mark and separated by two spaces, e.g.
                        // ["pace", "cadence"] becomes "✓ pace  ✓ cadence"; a missing or empty
                        // array hides the view.
                        for (int i = 0; i < highlights.length(); i++) {
                            if (i > 0) {
                                highlightsText.append("  ");
                            }
                            highlightsText.append("✓ ").append(highlights.optString(i));
                        }
                        highlightsView.setText(highlightsText.toString());
                        highlightsView.setVisibility(View.VISIBLE);
                    } else if (highlightsView != null) {
                        highlightsView.setVisibility(View.GONE);
                    }
                    JSONArray improvements = result.optJSONArray("improvements");
                    TextView improvementsView = host.findViewById(R.id.review_improvements);
                    if (improvementsView != null && improvements != null && improvements.length() > 0) {
                        StringBuilder improvementsText = new StringBuilder();
                        for (int i = 0; i < improvements.length(); i++) {
                            if (i > 0) {
                                improvementsText.append("  ");
                            }
                            // Same joining as highlights, with an arrow prefix for each item.
                            improvementsText.append("→ ").append(improvements.optString(i));
                        }
                        improvementsView.setText(improvementsText.toString());
                        improvementsView.setVisibility(View.VISIBLE);
                    } else if (improvementsView != null) {
                        improvementsView.setVisibility(View.GONE);
                    }
                    reviewCard.setVisibility(View.VISIBLE);
                    View postRunBanner = host.findViewById(2131231861);
                    RunEntity run = host.run;
                    // A missing run is checked as sport type "unknown".
                    String sportType = run == null ? "unknown" : run.getSportType();
                    // A domain fallback shows a banner with follow-up step 16; otherwise any
                    // existing banner is hidden.
                    if (TrainingPlanUtils.isDomainFallback(sportType, result)) {
                        host.showPostRunBanner(
                            host.getString(2131824316),
                            host.getString(2131824258),
                            new SaveRunStepRunnable(host, 16));
                    } else if (postRunBanner != null) {
                        postRunBanner.setVisibility(View.GONE);
                    }
                    // The card starts fully transparent and 24dp lower, then fades and slides into
                    // place over 450 ms with deceleration.
                    reviewCard.setAlpha(0.0F);
                    reviewCard.setTranslationY(host.dpToPx(24.0F));
                    reviewCard.animate()
                        .alpha(1.0F)
                        .translationY(0.0F)
                        .setDuration(450L)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                    ScrollView scrollView = host.findViewById(2131231923);
                    if (scrollView != null) {
                        // Posted 150 ms later with both the scroll view and the card, so it runs
                        // after the card has become visible.
                        scrollView.postDelayed(new ActionRunnable(host, scrollView, reviewCard, 21), 150L);
                    }
                }
                return;
            }
            // Every non-zero ordinal shows a banner; ordinals 2, 6 and 7 pass no follow-up action,
            // the rest each carry their own SaveRunStepRunnable step.
            case 1:
                host.showPostRunBanner(
                    host.getString(2131824156),
                    host.getString(2131824254),
                    new SaveRunStepRunnable(host, 10));
                return;
            case 2:
                host.showPostRunBanner(
                    host.getString(2131823965),
                    host.getString(2131824266),
                    null);
                return;
            case 3:
                host.showPostRunBanner(
                    host.getString(2131824209),
                    host.getString(2131824256),
                    new SaveRunStepRunnable(host, 11));
                return;
            case 4:
                host.showPostRunBanner(
                    host.getString(2131824270),
                    host.getString(2131824255),
                    new SaveRunStepRunnable(host, 13));
                return;
            case 5:
                host.showPostRunBanner(
                    host.getString(2131823993),
                    host.getString(2131824228),
                    new SaveRunStepRunnable(host, 14));
                return;
            case 6:
                host.showPostRunBanner(
                    host.getString(2131823928),
                    host.getString(2131824275),
                    null);
                return;
            case 7:
                host.showPostRunBanner(
                    host.getString(2131824007),
                    host.getString(2131824262),
                    null);
                return;
            case 8:
                host.showPostRunBanner(
                    host.getString(2131823797),
                    host.getString(2131823801),
                    new SaveRunStepRunnable(host, 12));
                return;
            default:
                host.showPostRunBanner(
                    host.getString(2131824210),
                    host.getString(2131824257),
                    new SaveRunStepRunnable(host, 15));
        }
    }

    @Override
    public void onNoteSaved(RunEntity runEntity, String text) {
        int[] stageTitleIds = SaveRunActivity.STAGE_TITLE_IDS;
        Activity host = this.activity;
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise;
        // runId lets the task tie the note to this run.
        host.runOnUiThread(new ResultTask(host, runId, runEntity, text, 27));
    }
}
