/*
 * An androidx lifecycle Observer for ShareCardActivity whose behaviour depends on variant. Variant
 * 0 takes an ActionRequest that describes the run-loading state, and any other variant takes a
 * PublicationState. Both branches first check that the session is valid and otherwise dismiss the
 * activity. Variant 0 shows or hides the status and poster views by state. When a JourneyStep is
 * attached, it either opens the indoor game result screen or fills the poster from intent extras.
 * The other branch shows the level and invite text, stores the link and publish flags on the
 * activity and renders the link as a QR code.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.relay_apk.ui.widget.RouteMapView;
import com.example.relay_apk.ui.widget.ShareRecapView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import app.geo.ActivityRecap;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.JourneyStep;
import app.plan.PosterEditorStore;
import app.journey.TextJoiner;
import app.workout.CoachHelpers;
import app.workout.VirtualRunReport;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;

public final class ShareCardObserver implements androidx.lifecycle.Observer<Object> {
    public final int variant;
    public final ShareCardActivity activity;

    public ShareCardObserver(ShareCardActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        // Stays null unless QR encoding succeeds; a null bitmap keeps the QR container hidden.
        Bitmap bitmap = null;
        switch (this.variant) {
            case 0: {
                ShareCardActivity arg0 = this.activity;
                ActionRequest v1 = (ActionRequest) o;
                // Both the activity and its poster view model must report a valid session;
                // otherwise the screen closes and no view is updated.
                if (!arg0.isSessionValid() || !arg0.posterViewModel.isSessionValid()) {
                    arg0.dismissAndFinish();
                    return;
                }

                // "ready" and "legacy" both count as loaded, while "validating" is tracked on its
                // own so the poster can stay visible during that state.
                boolean ready = "ready".equals(v1.title) || "legacy".equals(v1.title);
                boolean v4 = "validating".equals(v1.title);
                // 8 and 0 are View.GONE and View.VISIBLE, so the status line disappears only once
                // the run is loaded.
                arg0.statusView.setVisibility(ready ? 8 : 0);
                TextView v3 = arg0.statusView;
                String v5;
                // The error text is the request's subtitle when present, otherwise a translated
                // default, and TextJoiner then appends a localized suffix.
                if ("error".equals(v1.title)) {
                    StringBuilder errorText = new StringBuilder();
                    String message = v1.subtitle;
                    errorText.append(message == null
                            ? LanguageText.translate(LanguageStrings.app, "\u8fd0\u52a8\u8bfb\u53d6\u5931\u8d25") : message);
                    v5 = TextJoiner.appendLocalized(LanguageStrings.app, " \u00b7 \u70b9\u51fb\u91cd\u8bd5", errorText);
                } else {
                    v5 = LanguageText.translate(LanguageStrings.app,
                            v4 ? "\u6b63\u5728\u6838\u5bf9\u8fd0\u52a8\u8bb0\u5f55\u2026" : "\u6b63\u5728\u8bfb\u53d6\u8fd0\u52a8\u6570\u636e\u2026");
                }
                v3.setText(v5);
                // The status view is enabled only in the error state, which is the only state
                // whose text carries that suffix.
                arg0.statusView.setEnabled("error".equals(v1.title));
                // 4 is View.INVISIBLE, so the poster keeps its layout space but is not drawn; e.g.
                // "error" gives a visible status line and an invisible poster.
                arg0.posterView.setVisibility(!ready && !v4 ? 4 : 0);
                JourneyStep step = v1.extra;
                if (step != null) {
                    String v0_1 = arg0.ownerNamespace;
                    // A stored game report for this local run id (0 when the extra is absent) and
                    // step id takes precedence; a non-null report leads to the branch that
                    // replaces this screen.
                    VirtualRunReport report = CoachHelpers.loadGameReport(
                            arg0.getIntent().getLongExtra("share_local_run_id", 0L), step.id, arg0, v0_1);
                    if (report == null) {
                        TextView v3_2 = (TextView) arg0.findViewById(2131232042);
                        StringBuilder v4_1 = new StringBuilder();
                        v4_1.append(step.enabled
                                ? "\u5b8c\u6574\u8f68\u8ff9 \u00b7 \u5305\u542b\u771f\u5b9e\u8d77\u7ec8\u70b9\uff0c\u8f6c\u53d1\u524d\u8bf7\u786e\u8ba4"
                                : "\u5df2\u9690\u85cf\u8d77\u7ec8\u70b9\u9644\u8fd1 500 \u7c73 \u00b7 \u7ed5\u5708\u8def\u7ebf\u53ef\u80fd\u51fa\u73b0\u7f3a\u53e3");
                        v4_1.append(LanguageStrings.localize(LanguageStrings.app,
                                "\n\u8f68\u8ff9\u4e0d\u8db3\u65f6\u4ec5\u5c55\u793a\u8fd0\u52a8\u6570\u636e"));
                        v3_2.setText(v4_1);
                        // These six keys are removed before the step's extras are merged in, so a
                        // value from an earlier load cannot remain when the new extras lack that
                        // key.
                        String[] v5_2 = new String[]{"devices", "ride_fast_speed_kmh", "ride_fast_line", "ride_effort_line", "ride_measured_power_w", "track"};
                        int v7;
                        for (v7 = 0; v7 < 6; ++v7) {
                            arg0.getIntent().removeExtra(v5_2[v7]);
                        }

                        arg0.getIntent().putExtras((Intent) step.name);
                        Double v5_3 = ((ActivityRecap) step.steps).kcal;
                        // Holds the recap kcal rounded to an int only when it is positive and no
                        // larger than Integer.MAX_VALUE, so the cast cannot overflow; e.g. 412.6
                        // gives 413, and null or 0 gives null.
                        arg0.cachedPower = (v5_3 != null && v5_3.doubleValue() > 0.0 && v5_3.doubleValue() <= 2147483647.0
                                ? Integer.valueOf((int) Math.round(v5_3.doubleValue())) : null);
                        String v8 = arg0.getIntent().getStringExtra("share_template");
                        // NaN marks a missing speed; the isFinite checks below turn it into null
                        // before it reaches the helper methods.
                        double v10 = arg0.getIntent().getDoubleExtra("ride_fast_speed_kmh", Double.NaN);
                        Integer v4_2 = RunShareHelper.estimatePowerWatts(v10, arg0.shareModel.getMassKg());
                        // When the chosen template cannot be shown with these inputs (route of at
                        // least two points, photos, kcal, speed, estimated watts), the template
                        // falls back to "km" if that is the primary unit and to "time" otherwise.
                        // It is then written back to the intent, and shareModel is rebuilt from
                        // that intent.
                        if (!RunShareHelper.isMetricAvailable(v8, arg0.getIntent().getStringExtra("km"),
                                arg0.getIntent().getStringExtra("primary_unit"),
                                arg0.getIntent().getStringExtra("time"), arg0.cachedPower,
                                ((ArrayList) step.entries).size() >= 2, !arg0.photoUris.isEmpty(),
                                Double.isFinite(v10) ? Double.valueOf(v10) : null, v4_2)) {
                            if ("km".equals(arg0.getIntent().getStringExtra("primary_unit"))) {
                                v8 = "km";
                            } else {
                                v8 = "time";
                            }
                            arg0.getIntent().putExtra("share_template", v8);
                            Intent intent = arg0.getIntent();
                            arg0.shareModel = PosterEditorStore.fromIntent(arg0, arg0.ownerNamespace, intent);
                            // The offset controls are bound again because shareModel was just
                            // replaced; the boolean is true for the x keys and false for the y
                            // keys.
                            arg0.bindOffsetControl(2131232015, "hero_x", 2131232013, true, 36f);
                            arg0.bindOffsetControl(2131232016, "hero_y", 2131232013, false, 28f);
                            arg0.bindOffsetControl(2131232048, "tag_x", 2131232050, true, 30f);
                            arg0.bindOffsetControl(2131232049, "tag_y", 2131232050, false, 24f);
                            if (!arg0.photoUris.isEmpty()) {
                                // Photos reload only if any were picked, after the model rebuild.
                                arg0.loadPhotos(false);
                            }
                        }

                        // Uses the template as it now stands, which may be the fallback chosen
                        // above.
                        NamePair v5_4 = RunShareHelper.buildMetricValue(v8, arg0.getIntent().getStringExtra("km"),
                                arg0.getIntent().getStringExtra("primary_unit"),
                                arg0.getIntent().getStringExtra("time"), arg0.cachedPower,
                                Double.isFinite(v10) ? Double.valueOf(v10) : null, v4_2);
                        ((TextView) arg0.findViewById(2131232020)).setText(v5_4.primary);
                        ((TextView) arg0.findViewById(2131232033)).setText(v5_4.secondary);
                        ((TextView) arg0.findViewById(2131232051)).setText(RunShareHelper.metricLabel(v8));
                        ((TextView) arg0.findViewById(2131232052)).setText(arg0.getIntent().getStringExtra("time"));
                        ((TextView) arg0.findViewById(2131232025)).setText(arg0.getIntent().getStringExtra("pace"));
                        ((TextView) arg0.findViewById(2131232026)).setText(arg0.getIntent().getStringExtra("pace_label"));
                        ((TextView) arg0.findViewById(2131232017)).setText(ShareCardActivity.nonEmptyOrDash(arg0.getIntent().getStringExtra("hr")));
                        String v5_5 = arg0.getIntent().getStringExtra("date");
                        ((TextView) arg0.findViewById(2131232007)).setText((v5_5 == null ? "\u2014"
                                : v5_5.substring(0, Math.min(10, v5_5.length())).replace('-', '/')) + "\n"
                                + RunShareHelper.formatEndTime(arg0.getIntent().getLongExtra("record_started_at_ms", 0L),
                                arg0.getIntent().getLongExtra("record_ended_at_ms", 0L), ZoneId.systemDefault()));
                        RouteMapView v8_1 = (RouteMapView) arg0.findViewById(2131232023);
                        v8_1.setPosterBasemapEnabled(true);
                        v8_1.setShareMode(true);
                        v8_1.setWaypoints((ArrayList) step.entries);
                        // The map is shown only with at least two waypoints, the same test passed
                        // to isMetricAvailable above.
                        v8_1.setVisibility(((ArrayList) step.entries).size() >= 2 ? 0 : 8);
                        ((ShareRecapView) arg0.findViewById(2131232038)).setData((ActivityRecap) step.steps);
                        arg0.findViewById(2131232021).setVisibility(8);
                        arg0.bindDeviceToggles();
                        // Collects up to four detail pieces: the two ride lines, the power summary
                        // and the estimated-watts note. A newline is added only when text already
                        // precedes a piece, so the result never starts with a blank line.
                        StringBuilder v0_5 = new StringBuilder();
                        String[] v3_3 = new String[]{"ride_fast_line", "ride_effort_line"};
                        int v4_3 = 0;
                        while (v4_3 < 2) {
                            String v6_2 = v3_3[v4_3];
                            String v7_1 = arg0.getIntent().getStringExtra(v6_2);
                            if (v7_1 != null && !v7_1.isEmpty()) {
                                if (v0_5.length() > 0) {
                                    v0_5.append('\n');
                                }

                                v0_5.append(v7_1);
                            }

                            ++v4_3;
                        }

                        // Measured power defaults to 0 when the extra is absent; an empty summary
                        // adds nothing.
                        String v5_8 = RunShareHelper.powerSummary(arg0.getIntent().getIntExtra("ride_measured_power_w", 0), arg0.getIntent().getStringExtra("devices"));
                        if (!v5_8.isEmpty()) {
                            if (v0_5.length() > 0) {
                                v0_5.append('\n');
                            }

                            v0_5.append(v5_8);
                        }

                        // The estimate note appears only when estimatePowerWatts returned a value
                        // for this speed and mass.
                        if (v4_2 != null) {
                            if (v0_5.length() > 0) {
                                v0_5.append('\n');
                            }

                            v0_5.append("\u8f83\u5feb\u8def\u6bb5\u7c97\u4f30 \u00b7 ");
                            v0_5.append(v4_2);
                            v0_5.append(" W\uff08\u5e73\u8def\u3001\u65e0\u98ce\u6a21\u578b\uff0c\u975e\u529f\u7387\u8ba1\u5b9e\u6d4b\uff09");
                        }

                        TextView v5_9 = (TextView) arg0.findViewById(2131232040);
                        v5_9.setText(v0_5.toString());
                        // The detail view is removed from layout (GONE) when no piece was
                        // collected.
                        v5_9.setVisibility(v0_5.length() > 0 ? 0 : 8);
                        // A new layout pass is requested so the poster measures itself again after
                        // these text and visibility changes.
                        arg0.posterView.requestLayout();
                    } else {
                        // A run with a game report shows the result activity instead, and
                        // finishing keeps the share card out of the back stack.
                        arg0.startActivity(IndoorGameResultActivity136.createIntent(arg0, report));
                        arg0.finish();
                    }
                }

                ShareRouteButton v0 = arg0.actionBar;
                JourneyStep current = v1.extra;
                // The first flag needs an attached, enabled step. The second needs a loaded run
                // with a run id while the activity is neither busy nor publishing.
                v0.updateButton(current != null && current.enabled,
                        ready && arg0.posterViewModel.hasRunId() && !arg0.busy && !arg0.publishing);
                // On "error" or "invalid", busy is cleared and the pending document is dropped, so
                // it cannot be flushed by a later ready state.
                if ("error".equals(v1.title) || "invalid".equals(v1.title)) {
                    arg0.busy = false;
                    arg0.discardPendingDocument();
                }

                arg0.setControlsEnabled(ready && arg0.shareViewModel.started && !arg0.publishing);
                arg0.updatePublishState();
                // A pending document is flushed only once loading is ready and nothing is busy.
                if (ready && !arg0.busy) {
                    arg0.flushPendingDocument();
                    arg0.updateShareButton();
                }
                return;
            }
            default: {
                ShareCardActivity arg1 = this.activity;
                PublicationState v2 = (PublicationState) o;
                // This branch also needs shareViewModel to exist; otherwise the screen closes.
                if (!arg1.isSessionValid() || arg1.shareViewModel == null) {
                    arg1.dismissAndFinish();
                    return;
                }

                TextView v0 = (TextView) arg1.findViewById(2131232022);
                String v4 = v2.levelLabel;
                v0.setText(v4 == null ? "" : v4);
                // The accessibility text joins label and title, and is empty when there is no
                // label.
                v0.setContentDescription(v2.levelLabel == null ? "" : v2.levelLabel + " " + v2.levelTitle);
                v0.setVisibility(v2.levelLabel == null ? 8 : 0);
                TextView next = (TextView) arg1.findViewById(2131232019);
                // The invite line is built and shown only when ownerName is non-null; otherwise it
                // is empty and GONE.
                next.setText(v2.ownerName == null ? ""
                        : LanguageText.translate(LanguageStrings.app,
                        "\u4e00\u8d77\u51fa\u53d1 \u00b7 \u8fd0\u52a8\u5927\u5e08\n\u9080\u8bf7\u7801 ") + v2.ownerName);
                next.setVisibility(v2.ownerName == null ? 8 : 0);
                TextView t = (TextView) arg1.findViewById(2131232018);
                t.setText(v2.incomplete
                        ? LanguageText.translate(LanguageStrings.app,
                        "\u90e8\u5206\u8d26\u53f7\u4fe1\u606f\u6682\u4e0d\u53ef\u7528\uff0c\u6d77\u62a5\u4ec5\u5c55\u793a\u5df2\u786e\u8ba4\u7684\u7b49\u7ea7\u6216\u9080\u8bf7\u7801\u3002\u8fd4\u56de\u91cd\u5f00\u53ef\u91cd\u8bd5\u3002")
                        : "");
                t.setVisibility(v2.incomplete ? 0 : 8);
                // These three fields are stored on the activity before updatePublishState and
                // setControlsEnabled run below.
                arg1.shareLink = v2.token;
                arg1.publishMode = v2.active;
                arg1.publishing = v2.locked;
                View v4_4 = arg1.findViewById(2131232037);
                ImageView imageView = (ImageView) arg1.findViewById(2131232036);
                // The QR container is hidden and its image cleared first, so an old code cannot
                // stay on screen when the link is now empty or encoding fails.
                v4_4.setVisibility(8);
                imageView.setImageDrawable(null);
                String link = arg1.shareLink;
                if (link != null && !link.isEmpty()) {
                    String shareUrl = "https://app.example/share/run/" + arg1.shareLink;
                    // The QR side is 88 dp in pixels, e.g. density 2.75 gives round(242.0) = 242.
                    int v6 = Math.round(arg1.getResources().getDisplayMetrics().density * 88f);
                    if (shareUrl != null && !shareUrl.isEmpty() && v6 > 0) {
                        // Render the share link as a QR code bitmap
                        try {
                            HashMap<EncodeHintType, Object> v4_5 = new HashMap<>();
                            // Sets a one-module quiet zone and encodes the link text as UTF-8.
                            v4_5.put(EncodeHintType.MARGIN, 1);
                            v4_5.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                            BitMatrix v6_1 = new MultiFormatWriter().encode(shareUrl, BarcodeFormat.QR_CODE, v6, v6, v4_5);
                            int v4_6 = v6_1.getWidth();
                            int v3_1 = v6_1.getHeight();
                            // Row-major pixel buffer where module (x, y) goes to index y * width +
                            // x; e.g. width 242, x 5, y 2 gives index 489.
                            int[] v9 = new int[v4_6 * v3_1];
                            int v8;
                            for (v8 = 0; v8 < v3_1; ++v8) {
                                int v10 = v8 * v4_6;
                                int v11;
                                for (v11 = 0; v11 < v4_6; ++v11) {
                                    v9[v10 + v11] = (v6_1.get(v11, v8) ? -16777216 : -1);
                                }
                            }

                            Bitmap created = Bitmap.createBitmap(v4_6, v3_1, Bitmap.Config.ARGB_8888);
                            created.setPixels(v9, 0, v4_6, 0, 0, v4_6, v3_1);
                            bitmap = created;
                        } catch (Throwable v4_7) {
                        }
                    }

                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        v4_4.setVisibility(0);
                    }
                }

                arg1.updatePublishState();
                // The failure text is written only when hidden is set; otherwise that view's
                // current text is left as it is.
                if (v2.hidden) {
                    ((TextView) arg1.findViewById(2131232034)).setText(LanguageText.translate(LanguageStrings.app,
                            "\u516c\u5f00\u72b6\u6001\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002\u4fdd\u5b58\u56fe\u7247\u4e0d\u4f1a\u521b\u5efa\u94fe\u63a5\u3002"));
                }

                // Controls stay disabled for as long as publishing is set.
                arg1.setControlsEnabled(!arg1.publishing);
                arg1.updateShareButton();
                return;
            }
        }
    }
}
