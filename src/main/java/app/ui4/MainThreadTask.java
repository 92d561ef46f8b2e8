/*
 * Runs one of thirteen UI-thread continuations, chosen by `kind`, for results that finished
 * elsewhere: coach-plan saves and advisories, route-library refreshes, the weather card, overview
 * and ticket reloads, map and poster updates, update-manifest parsing, and the post-run coach
 * notice. `target` and `argument` are cast to whatever that branch expects, and `token` is the
 * value captured when the work started. Most branches compare `token` with a counter on the owning
 * view and return silently once that counter has moved on, so late results never overwrite newer
 * state. The default branch checks the account's session instead of a counter.
 */
package app.ui4;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.intercom.DelayedAction;
import app.intercom.JsonResponseHandler;
import app.lock.DialogState;
import app.lock.UpdateManifestParser;
import app.lock.UpdatePromptManager;
import app.map.RecordSupport;
import app.plan.CoachAdvisory;
import app.plan.DispatchingCallback;
import app.session.Account;
import app.session.RoutePreloader;
import app.session.SessionManager;
import app.workout.CoachHelpers;
import app.workout.RequestGuard;

import com.example.relay_apk.App;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Instances are immutable once built; the casts in `run` are only sound if the creator pairs each
 * `kind` with the matching `target` and `argument` types.
 */
public final class MainThreadTask implements Runnable {
    /**
     * Owner object for the branch: a fragment, a view, or a wrapper whose own field holds the
     * fragment or manager.
     */
    public final Object target;
    public final Object argument;
    /**
     * Request sequence, generation or id captured at dispatch; in the default branch it is the run
     * id placed in the notification intent.
     */
    public final long token;
    /**
     * Selects the branch in `run`; 0 to 11 have their own cases and any other value falls to the
     * default.
     */
    public final int kind;

    /**
     * Both constructors set the same four fields; only the parameter order differs, so either can
     * be used without changing behaviour.
     */
    public MainThreadTask(Object target, long token, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.argument = argument;
    }

    public MainThreadTask(Object target, Object argument, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.token = token;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The wrapped Runnable runs only while this token is still the fragment's current
                // request.
                if (((CoachPlanFragment) target).isCurrentRequest(token)) {
                    ((Runnable) argument).run();
                }
                return;
            case 1: {
                final CoachPlanFragment fragment = (CoachPlanFragment) ((CallbackDispatcher) target).target;
                // A newer save has started if `requestSeq` moved, so this failure is dropped to
                // keep its status text off the screen.
                if (token != fragment.requestSeq) return;
                // Unlock before re-rendering so the today card is drawn in its editable state.
                fragment.sessionLocked = false;
                fragment.renderTodayCard(fragment.rootView);
                String msg = (String) argument;
                fragment.setStatus(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "跑前状态未保存：%1$s"), msg));
                // HTTP 409 (conflict) means the server copy differs, so the plan is reloaded;
                // other errors only show the message.
                if (msg.startsWith("HTTP 409")) {
                    fragment.loadPlan();
                }
                return;
            }
            case 2: {
                final CoachPlanFragment fragment = (CoachPlanFragment) ((DispatchingCallback) target).context;
                if (token != fragment.requestSeq) return;
                fragment.sessionLocked = false;
                fragment.renderTodayCard(fragment.rootView);
                String msg = (String) argument;
                // When this call returns true, a fixed status replaces the error text and no
                // reload is attempted.
                if (RunShareHelper.clearPosterCacheEntry(fragment.k(), msg)) {
                    fragment.setStatus(fragment.q(2131823796));
                } else {
                    fragment.setStatus(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "处方调整未完成：%1$s"), msg));
                    if (msg.startsWith("HTTP 409")) {
                        fragment.loadPlan();
                    }
                }
                return;
            }
            case 3: {
                final CoachPlanFragment fragment = ((PlanResponseCallback) target).planner;
                if (token != fragment.requestSeq) return;
                CoachAdvisory adjustment = (CoachAdvisory) argument;
                // Stored even when null, replacing any earlier advisory.
                fragment.planAdjustment = adjustment;
                // Health item slot 3 is only set when the advisory applies to the session shown
                // now.
                if (adjustment != null && adjustment.matches2(fragment.currentSession)) {
                    fragment.setHealthItem(3, new CodeLabel("今日跑前自评已提交；具体建议以当前计划为准", "本人填报", true));
                }
                // Without a root view or a session nothing is drawn; the stored advisory is used
                // at the next render.
                if (fragment.rootView != null && fragment.currentSession != null) {
                    fragment.renderTodayCard(fragment.rootView);
                    return;
                }
                return;
            }
            case 4: {
                final DiscoveryFragment fragment = (DiscoveryFragment) target;
                long expectedEpoch = token;
                app.cache.RouteCacheKey route = (app.cache.RouteCacheKey) argument;
                // Both the hotspot epoch and `t()` must pass before any route work starts.
                if (expectedEpoch != fragment.hotspotToken || !fragment.t()) return;
                // A cache miss marks the sample expired; a hit schedules a refresh carrying the
                // same epoch.
                if (RoutePreloader.INSTANCE.lookup(route) == null) {
                    fragment.markSampleExpired();
                } else {
                    fragment.scheduleRefresh(route, expectedEpoch);
                }
                return;
            }
            case 5: {
                final DiscoveryFragment fragment = (DiscoveryFragment) target;
                long loadToken = token;
                String mode = (String) argument;
                // The sport mode must also match, so a failure for a mode the user has already
                // left shows nothing.
                if (loadToken != fragment.localLoadToken || !Objects.equals(mode, fragment.sportType)) return;
                fragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "无法更新本机路线，请重新打开路线库"));
                return;
            }
            case 6: {
                final SportHomeFragment fragment = (SportHomeFragment) ((JsonResponseHandler) target).target;
                long g = token;
                JSONObject data = (JSONObject) argument;
                if (g != fragment.weatherGen) return;
                // A missing `stale` flag defaults to true, so a payload without it is shown as a
                // message card, not as data.
                if (data.optBoolean("stale", true)) {
                    fragment.showMessageCard(fragment.q(2131821131));
                    return;
                }
                String desc = data.optString("desc", "");
                double temp = data.optDouble("temp_c", Double.NaN);
                // Without a finite temperature no weather rows are built at all.
                if (!Double.isFinite(temp)) {
                    fragment.showMessageCard(fragment.q(2131821132));
                    return;
                }
                double feels = data.optDouble("feels_c", Double.NaN);
                double wind = data.optDouble("wind_kmh", Double.NaN);
                String advice = data.optString("advice", "");
                // An explicit JSON null is mapped to Java null here rather than read with
                // optString.
                String rainAt = data.isNull("next_rain") ? null : data.optString("next_rain", null);
                // Defaults to -1 so a missing value fails the one-hour check below.
                double rainInH = data.optDouble("next_rain_in_h", -1.0);
                JSONObject shoes = data.optJSONObject("recommend");
                LinearLayout layout = new LinearLayout(fragment.O());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(0, fragment.dpToPx(12.0f), 0, fragment.dpToPx(10.0f));
                StringBuilder metric = new StringBuilder();
                // Metric line: feels-like comes first, and wind gets the " · " separator only when
                // something precedes it. With feels 3.2 and wind 12 both appear joined; with both
                // missing, the fallback string is used.
                if (Double.isFinite(feels)) {
                    metric.append(String.format(Locale.getDefault(), fragment.q(2131821133),
                            Double.valueOf(feels)));
                }
                if (Double.isFinite(wind)) {
                    metric.append(String.format(Locale.getDefault(), fragment.q(2131821134),
                            metric.length() == 0 ? "" : " · ", Double.valueOf(wind)));
                }
                if (metric.length() == 0) metric.append(fragment.q(2131821135));
                // `%.0f` rounds the temperature, e.g. 17.6 becomes "18°".
                layout.addView(fragment.createInfoRow(String.format(Locale.getDefault(), "%.0f°", temp),
                        desc.isEmpty() ? fragment.q(2131821136) : desc, metric.toString()));

                // The rain tip takes priority over advice and needs rain at least an hour ahead;
                // with `next_rain_in_h` at 0.5 the advice text is shown instead, if any.
                if (rainAt != null && !rainAt.isEmpty() && rainInH >= 1.0) {
                    TextView tip = new TextView(fragment.O());
                    tip.setText(String.format(Locale.getDefault(), fragment.q(2131821137), rainAt,
                            Double.valueOf(rainInH)));
                    tip.setTextSize(10.0f);
                    tip.setTextColor(C.b_2.a(fragment.O(), 2131034926));
                    tip.setPadding(0, fragment.dpToPx(8.0f), 0, 0);
                    layout.addView(tip);
                } else if (!advice.isEmpty()) {
                    TextView tip = new TextView(fragment.O());
                    tip.setText(advice);
                    tip.setTextSize(10.0f);
                    tip.setTextColor(C.b_2.a(fragment.O(), 2131034926));
                    tip.setPadding(0, fragment.dpToPx(8.0f), 0, 0);
                    layout.addView(tip);
                }

                TextView sourceLine = new TextView(fragment.O());
                String src = data.optString("source", "");
                String srcName;
                // Only two source ids are recognised; any other value, including empty, gets the
                // generic label.
                if ("qweather".equals(src)) {
                    srcName = fragment.q(2131821138);
                } else if ("open_meteo".equals(src)) {
                    srcName = "Open-Meteo";
                } else {
                    srcName = fragment.q(2131821139);
                }
                // optString without a default yields "" for a missing timestamp before it is
                // formatted.
                sourceLine.setText(fragment.r(2131821285, srcName,
                        fragment.formatTime(data.optString("observed_at")),
                        fragment.formatTime(data.optString("fetched_at"))));
                sourceLine.setTextSize(9.0f);
                sourceLine.setTextColor(C.b_2.a(fragment.O(), 2131034927));
                sourceLine.setPadding(0, fragment.dpToPx(8.0f), 0, 0);
                layout.addView(sourceLine);

                // The shoe pill appears only with a `recommend` object; a missing `reason` still
                // leaves the " · " separator before the chevron.
                if (shoes != null) {
                    String sl = shoes.optString("title", fragment.q(2131821284));
                    String reason = shoes.optString("reason", "");
                    TextView pill = new TextView(fragment.O());
                    pill.setText(fragment.q(2131821140) + sl + " · " + reason + "  ›");
                    pill.setTextSize(10.0f);
                    pill.setTextColor(C.b_2.a(fragment.O(), 2131034137));
                    pill.setPadding(0, fragment.dpToPx(9.0f), 0, fragment.dpToPx(9.0f));
                    LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pillLp.topMargin = fragment.dpToPx(10.0f);
                    pill.setLayoutParams(pillLp);
                    pill.setOnClickListener(new MainMenuClickListener(fragment, 11));
                    layout.addView(pill);
                }
                // The divider is added to the layout before the finished layout is attached as the
                // card.
                fragment.addDivider(layout);
                fragment.attachCard(layout);
                return;
            }
            case 7: {
                final SportsOverviewFragment fragment = (SportsOverviewFragment) target;
                // Results are dropped unless `s()` holds, a root view exists and the refresh
                // counter is unchanged.
                if (fragment.s()) {
                    if (fragment.rootView == null) return;
                    if (token != fragment.refreshCounter) return;
                    // Session values are re-read now and compared with those captured at request
                    // time. A different user id, token, client epoch or sport mode means the
                    // result belongs to another account or mode.
                    SessionManager session = new SessionManager(fragment.O());
                    if (session.getUserId() != fragment.sessionId
                            || !Objects.equals(session.getToken(), fragment.accountToken)
                            || !Objects.equals(session.getClientEpoch(), fragment.accountId)
                            || !fragment.sportType.equals(CoachHelpers.getCurrentSportMode(fragment.O()))) {
                        return;
                    }
                    ((Runnable) argument).run();
                    return;
                }
                return;
            }
            case 8: {
                final TicketFragment fragment = (TicketFragment) target;
                long generation = token;
                // Runs only for the current load generation and while a valid session exists.
                if (fragment.loadGeneration != generation) return;
                if (fragment.hasValidSession()) {
                    ((Runnable) argument).run();
                }
                return;
            }
            case 9: {
                final RouteMapView fragment = (RouteMapView) target;
                long generation = token;
                androidx.appcompat.app.u_2 bmp = (androidx.appcompat.app.u_2) argument;
                // Adopt the bitmap only if the render serial, poster config, consent and consent
                // generation all still match; consent granted again after a revoke changes the
                // generation and rejects this render.
                if (generation == fragment.renderSerial && fragment.isPosterConfigCurrent()
                        && RecordSupport.hasConsent(fragment.getContext())
                        && fragment.posterVersion == RecordSupport.getConsentGeneration(fragment.getContext())) {
                    fragment.renderTask = null;
                    fragment.posterBitmap = bmp;
                    // A null bitmap on a current render is recorded as a load failure rather than
                    // ignored.
                    fragment.posterLoadFailed = bmp == null;
                    fragment.updatePosterStatus();
                    fragment.invalidate();
                    return;
                }
                // A rejected bitmap is recycled here because no view will hold it, freeing its
                // pixel memory at once.
                if (bmp != null) {
                    ((Bitmap) bmp.c).recycle();
                    return;
                }
                return;
            }
            case 10: {
                final RouteMapView fragment = (RouteMapView) target;
                // Centres the map only when the map is enabled, its version matches and the map
                // view exists.
                if (fragment.mapEnabled) {
                    long gen = token;
                    if (gen == fragment.mapVersion && fragment.osmMapView != null) {
                        fragment.osmMapView.getController().setCenter((GeoPoint) argument);
                    }
                }
                return;
            }
            case 11: {
                String raw = (String) argument;
                long attemptId = token;
                UpdatePromptManager mgr = (UpdatePromptManager) ((DelayedAction) target).target;
                RequestGuard manifest;
                try {
                    manifest = UpdateManifestParser.parseManifest(raw);
                } catch (IllegalArgumentException ex) {
                    mgr.state.claim(attemptId, null);
                    return;
                }
                // When `claim` refuses this attempt, nothing further happens for it.
                if (!mgr.state.claim(attemptId, manifest)) return;
                if (manifest != null) {
                    DialogState dialogState = mgr.state;
                    boolean showable = true;
                    // dismissed and pendingUpdate are read together under the state's lock so they
                    // agree.
                    synchronized (dialogState) {
                        if (dialogState.dismissed || dialogState.pendingUpdate == null) {
                            showable = false;
                        }
                    }
                    // `pendingVersion` is set only if the dialog is neither dismissed nor lacking
                    // a pending update; `showUpdateDialog` is still called either way, including
                    // for a null manifest.
                    if (showable) {
                        mgr.pendingVersion = raw;
                    }
                }
                mgr.showUpdateDialog();
                return;
            }
            default: {
                final Account account = (Account) target;
                Context context = (Context) argument;
                long userIdPost = token;
                // Nothing is shown unless the account that finished the run is still the signed-in
                // session.
                if (account.isCurrentSession(new SessionManager(context))) {
                    // With `startupState` above zero a toast is used; any exception from showing
                    // it is swallowed.
                    if (App.startupState > 0) {
                        try {
                            Toast.makeText(context, LanguageStrings.localize(LanguageText.app, "🤖 AI 教练看完了你这次跑步 · 详情页可查看"), Toast.LENGTH_LONG).show();
                        } catch (Throwable ignored) {
                        }
                    } else {
                        // System notification, posted only when notifications are permitted.
                        try {
                            NotificationManager nm = context.getSystemService(NotificationManager.class);
                            // From API 33 posting needs the runtime POST_NOTIFICATIONS permission;
                            // earlier versions skip that check.
                            if (nm != null && (Build.VERSION.SDK_INT < 33
                                    || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                                // Creating a channel whose id already exists does not add a second
                                // one, so calling this on every notice is harmless.
                                nm.createNotificationChannel(new NotificationChannel(
                                        "coach_insight", "AI 教练跑后洞察", NotificationManager.IMPORTANCE_DEFAULT));
                                Intent openIntent = new Intent(context, RunDetailActivity.class);
                                openIntent.putExtra("run_id", userIdPost);
                                // A per-run action keeps PendingIntents for different runs
                                // distinct, since intent matching ignores extras and
                                // FLAG_UPDATE_CURRENT would otherwise reuse one intent for every
                                // run.
                                openIntent.setAction("com.example.relay_apk.RUN_INSIGHT." + userIdPost);
                                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // API 31 and later require an explicit mutability flag on
                                // PendingIntents.
                                PendingIntent openPi = PendingIntent.getActivity(context, 0, openIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                B.n_2 notif = new B.n_2(context, "coach_insight");
                                notif.t.icon = android.R.drawable.ic_dialog_info;
                                notif.e = B.n_2.b(LanguageStrings.localize(LanguageText.app, "AI 教练看完了你这次跑步"));
                                notif.f = B.n_2.b(LanguageStrings.localize(LanguageText.app, "点评和洞察已生成,点开看看 →"));
                                notif.g = openPi;
                                notif.c(16, true);
                                Notification notification = notif.a();
                                // The tag includes the run id, so each run has its own
                                // notification and a repeat for the same run replaces it.
                                nm.notify("run-insight-" + userIdPost, 4711, notification);
                            }
                        } catch (Throwable t) {
                            t.getMessage();
                        }
                    }
                }
                return;
            }
        }
    }
}
