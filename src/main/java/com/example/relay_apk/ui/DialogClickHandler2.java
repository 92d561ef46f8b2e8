/*
 * Routes clicks from many unrelated dialogs through one listener: the constructor stores an action
 * id plus three untyped slots (target, payload, extra), and onClick casts those slots to whatever
 * types that action expects before acting. Most actions first re-check that the owning screen
 * still matches the account, session, owner or scope captured when the dialog was built, so a
 * stale click does nothing. The actual work is handed to the target's own methods, a worker
 * executor, a coroutine, a network helper or a new dialog rather than done here. The which
 * argument is read only by the actions that offer item choices (6, 10, 13 and 15).
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.example.relay_apk.App;
import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.shoes.ShoeStore$Shoe;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogOptionListener;
import app.journey.TextJoiner;
import app.journey.ValueMapper;
import app.lock.UpdatePromptManager;
import app.plan.AdaptationRequest;
import app.plan.RequestCallback;
import app.plan.ScheduleJson;
import app.plan.TrainingPlanUtils;
import app.plan.WorkoutSlot;
import app.relay.Utils;
import app.relay.dispatch.TaggedTask;
import app.route.Region;
import app.route.RouteSummary;
import app.session.Account;
import app.session.CloudRoute;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import app.ui4.DialogActionListener;
import app.ui4.DiscoveryFragment;
import app.ui4.FitnessDevicesFragment;
import app.ui4.HistoryFragment;
import app.workout.RequestGuard;
import app.workout.RouteControlTarget;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The meaning of target, payload and extra depends entirely on actionId; a wrong pairing is only
 * detected at click time, as a ClassCastException from the casts in onClick.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {

    // Selects which dialog this listener serves.
    public final int actionId;
    /**
     * Receiver of the action, usually the activity or fragment that built the dialog; for action
     * 12 it is a SportsDataCallback that holds the activity.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Fixed to action 11; the name field is stored in extra and the note field in payload, which
     * is the order case 11 reads them back in.
     */
    public DialogClickHandler2(RunGroupActivity target, EditText nameInput, EditText noteInput) {
        this.actionId = 11;
        this.target = target;
        this.payload = noteInput;
        this.extra = nameInput;
    }

    /**
     * actionId comes last here; any id outside 0 to 15 falls into the default branch, which
     * expects an UpdatePromptManager, an Activity and a RequestGuard.
     */
    public DialogClickHandler2(Object target, Object payload, Object extra, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.actionId) {
            case 0: {
                CloudRouteLibraryActivity activity = (CloudRouteLibraryActivity) this.target;
                CloudRoute route = (CloudRoute) this.payload;
                EditText nameInput = (EditText) this.extra;
                // Hands the rename to runNetworkTask with a progress message, a TaggedTask (tag 8)
                // that captures the route and the name field, and a CloudRouteLibraryTask tagged
                // 4.
                activity.runNetworkTask("\u6b63\u5728\u4fdd\u5b58\u4e91\u7aef\u540d\u79f0\u2026",
                        new TaggedTask(activity, route, nameInput, 8), new CloudRouteLibraryTask(activity, 4));
                return;
            }
            case 1: {
                CloudRouteLibraryActivity activity = (CloudRouteLibraryActivity) this.target;
                // Navigation starts only if cloud access still holds when the button is pressed;
                // otherwise the click is silently dropped. The owner extra is recomputed from the
                // current session rather than captured.
                if (activity.isCloudAvailable()) {
                    activity.startActivity(new Intent(activity, RouteNavigationActivity.class)
                            .putExtra("route_id", (String) this.payload)
                            .putExtra("owner", AppSupport.currentUserKey(new SessionManager(activity)))
                            .putExtra("sport", (String) this.extra));
                }
                return;
            }
            case 2:
                // The follow-up Runnable runs only when session() accepts the captured account.
                if (((CompanionCoachActivity) this.target).session((Account) this.payload)) {
                    ((Runnable) this.extra).run();
                }
                return;
            case 3:
                ((LoginActivity) this.target).submitLogin((String) this.payload, (String) this.extra, true);
                return;
            case 4: {
                PreWorkoutScheduleActivity activity = (PreWorkoutScheduleActivity) this.target;
                // Guards against both an account switch and a request already in flight: a
                // non-null pendingBody means another request is staged, so a second cancel cannot
                // overwrite it.
                if (activity.isCurrentAccount((Account) this.payload) && activity.pendingBody == null) {
                    WorkoutSlot slot = (WorkoutSlot) this.extra;
                    // A slot with no schedule detail has no schedule revision to send, so the
                    // click is dropped.
                    if (slot.detail != null) {
                        try {
                            // Path and body are staged on the activity before sendPendingRequest;
                            // a fresh UUID on every click gives each attempt its own
                            // client_action_id.
                            activity.pendingPath = "/coach/plan/sessions/" + slot.key + "/schedule/cancel";
                            activity.pendingBody = new JSONObject().put("session_revision", slot.sequence)
                                    .put("schedule_revision", slot.detail.getDelayMillis())
                                    .put("client_action_id", UUID.randomUUID().toString());
                            activity.sendPendingRequest();
                        } catch (Exception e) {
                            activity.statusText = "\u53d6\u6d88\u8bf7\u6c42\u672a\u53d1\u9001";
                            activity.render();
                        }
                    }
                }
                return;
            }
            case 5: {
                PreWorkoutScheduleActivity activity = (PreWorkoutScheduleActivity) this.target;
                if (activity.isCurrentAccount((Account) this.payload)) {
                    RequestCallback candidate = (RequestCallback) this.extra;
                    // Confirms only if the candidate is still the very object on screen (reference
                    // comparison), its target instant is still in the future, and it still matches
                    // the plan, sport and focus week; e.g. a candidate whose instant has already
                    // passed is ignored.
                    if (activity.candidatePlan == candidate
                            && ((Instant) candidate.target).isAfter(Instant.now())
                            && ScheduleJson.matchesPlan(candidate, activity.plan, activity.sportType, activity.focusWeek)) {
                        try {
                            // The candidate's label becomes the path segment and its stamp the
                            // revision field.
                            activity.pendingPath = "/coach/plan/schedule/candidates/" + (String) candidate.label + "/confirm";
                            activity.pendingBody = new JSONObject().put("revision", candidate.stamp)
                                    .put("client_action_id", UUID.randomUUID().toString());
                            activity.sendPendingRequest();
                        } catch (Exception e) {
                            activity.statusText = "\u786e\u8ba4\u8bf7\u6c42\u672a\u53d1\u9001";
                            activity.render();
                        }
                    }
                }
                return;
            }
            case 6: {
                RouteLibraryActivity activity = (RouteLibraryActivity) this.target;
                if (activity.isScopeValid()) {
                    // which is the tapped item index, used directly on the captured option list,
                    // so that list must be in the same order as the items shown.
                    String choice = (String) ((List) this.payload).get(which);
                    RouteSummary route = (RouteSummary) this.extra;
                    RouteLibraryRunnable task = new RouteLibraryRunnable(activity, route, choice, 0);
                    // The route change runs on the activity's worker executor rather than inline
                    // in the click handler.
                    activity.worker.execute(task);
                }
                return;
            }
            case 7:
                ((RunActivity) this.target).applyAdaptation((AdaptationRequest) this.payload, (String) this.extra);
                return;
            case 8: {
                RunActivity activity = (RunActivity) this.target;
                // Only the run's local id is captured for the background job, not the entity
                // itself.
                long localId = ((RunEntity) this.payload).getLocalId();
                SessionManager sessionManager = new SessionManager(activity);
                String ownerNamespace = (String) this.extra;
                // If the current session no longer owns the run's namespace, a toast is shown and
                // nothing is launched.
                if (!AppSupport.ownsNamespace(sessionManager, ownerNamespace)) {
                    TextJoiner.showToast(activity, 2131824969, activity, 1);
                } else {
                    RunCallback callback = new RunCallback(activity, 1);
                    // Starts RunActionJob on a fresh scope using the IO dispatcher, not bound to
                    // the activity, with a RunCallback tagged 1 passed in.
                    kotlinx.coroutines.BuildersKt.launch(
                            kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO()),
                            kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                            new RunActionJob(activity, ownerNamespace, callback, localId, null));
                }
                return;
            }
            case 9: {
                RunActivity activity = (RunActivity) this.target;
                // extra is a one-element int array read at click time, so any change made to its
                // element after construction is what gets applied; payload must hold at least
                // index + 1 shoes.
                int index = ((int[]) this.extra)[0];
                AppSupport.setDefaultShoe(activity, ((ShoeStore$Shoe) ((ArrayList) this.payload).get(index)).id);
                activity.refreshShoeUi();
                return;
            }
            case 10: {
                RunActivity activity = (RunActivity) this.target;
                RouteControlTarget control = (RouteControlTarget) this.payload;
                String routeId = (String) this.extra;
                // Items 0, 2 and 3 act at once (add one lap, return, resume); item 1 and any other
                // index open a text prompt first.
                if (which == 0) {
                    activity.submitRouteControl(activity.buildRouteControl(control, routeId, "ADD_LAPS", 1));
                } else if (which == 2) {
                    activity.submitRouteControl(activity.buildRouteControl(control, routeId, "RETURN", 0));
                } else if (which == 3) {
                    activity.submitRouteControl(activity.buildRouteControl(control, routeId, "RESUME", 0));
                } else {
                    EditText input = new EditText(activity);
                    input.setSingleLine(true);
                    App app = LanguageStrings.app;
                    // Item 1 asks for a target lap total, every other index for a free-text route
                    // request.
                    String hint = which == 1
                            ? "\u603b\u5171\u51e0\u5708\uff081\u2014100\uff09"
                            : "\u4f8b\u5982\uff1a\u518d\u52a0\u4e24\u5708 / \u539f\u8def\u8fd4\u56de";
                    input.setHint(LanguageText.translate(app, hint));
                    if (which == 1) {
                        // 2 is InputType.TYPE_CLASS_NUMBER, so the lap-total field shows a numeric
                        // keyboard.
                        input.setInputType(2);
                    }
                    DialogBuilder builder = new DialogBuilder(activity);
                    String title = LanguageText.translate(LanguageStrings.app,
                            which == 1 ? "\u76ee\u6807\u603b\u5708\u6570" : "\u672c\u6b21\u8def\u7ebf\u9700\u6c42");
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    String message = LanguageText.translate(LanguageStrings.app,
                            "\u53c2\u8003\u7ebf\u4fdd\u7559\u4e00\u4efd\uff1b\u771f\u5b9e\u8fd0\u52a8\u7ee7\u7eed\u5b8c\u6574\u8bb0\u5f55\u3002\u518d\u52a0\u4e24\u5708\u8868\u793a\u5728\u5f53\u524d\u76ee\u6807\u4e0a\u589e\u52a0\u4e24\u5708\u3002");
                    androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
                    params.f = message;
                    params.t = input;
                    // The positive listener also gets which, so it can tell a lap total from a
                    // free-text request when it reads the field.
                    builder.setPositiveButton(LanguageText.translate(LanguageStrings.app, "\u6267\u884c"),
                            new LapInputClickListener(activity, input, which, control, routeId));
                    // A null listener on the negative button just dismisses the dialog.
                    builder.setNegativeButton(LanguageText.translate(LanguageStrings.app, "\u53d6\u6d88"), null);
                    builder.show();
                }
                return;
            }
            case 11: {
                EditText noteInput = (EditText) this.payload;
                RunGroupActivity activity = (RunGroupActivity) this.target;
                // An empty name aborts group creation without feedback; the description is trimmed
                // and may be empty.
                String name = Utils.readText((EditText) this.extra);
                if (!name.isEmpty()) {
                    JSONObject body = new JSONObject();
                    // Failures from put are swallowed, so the post still goes out with whatever
                    // fields were set.
                    try {
                        body.put("name", name);
                        body.put("description", noteInput.getText().toString().trim());
                    } catch (Exception e) {
                    }
                    activity.groupApi.post("/groups", body, new RunGroupCallback(activity, 3));
                }
                return;
            }
            case 12: {
                SportsDataCallback callback = (SportsDataCallback) this.target;
                SportsPlatformsActivity activity = callback.activity;
                // Opens the coach screen only for a valid session, passing the owner id and a
                // SHA-256 hex digest of the session key rather than the key itself.
                if (activity.isSessionValid()) {
                    activity.startActivity(new Intent(activity, CompanionCoachActivity.class)
                            .putExtra("domain", (String) this.payload)
                            .putExtra("source_id", (String) this.extra)
                            .putExtra("fpsr.fit.owner", activity.userId)
                            .putExtra("fpsr.fit.login_authority", TrainingPlanUtils.sha256Hex(activity.sessionKey)));
                }
                return;
            }
            case 13: {
                HistoryFragment historyFragment = (HistoryFragment) this.target;
                // Does nothing unless s() returns true and the recycler view still exists.
                if (historyFragment.s() && historyFragment.recyclerView != null) {
                    Context context = historyFragment.O();
                    String key = AppSupport.currentUserKey(new app.session.SessionManager(context));
                    // If either the user key or the sport mode changed since the dialog opened,
                    // the choice is discarded and the list refreshed; e.g. payload "A" with
                    // current key "B" leads to refresh(true).
                    if (!java.util.Objects.equals((String) this.payload, key) || !java.util.Objects.equals((String) this.extra, app.workout.CoachHelpers.getCurrentSportMode(historyFragment.O()))) {
                        historyFragment.refresh(true);
                    } else {
                        // Items follow the scope order CURRENT, ALL, UNKNOWN, LEGACY (scope values 1 to 4).
                        historyFragment.scope = which + 1;
                        // Every scope change resets range to 1 before the header, tabs and list
                        // are rebuilt in that order.
                        historyFragment.range = 1;
                        historyFragment.updateHeader();
                        historyFragment.rebuildScopeTabs();
                        historyFragment.reload();
                    }
                }
                return;
            }
            case 14: {
                // Stays false unless connect() is actually reached and returns true; it selects
                // the toast text below.
                boolean connectionSubmitted = false;
                FitnessDevicesFragment fitnessDevicesFragment = (FitnessDevicesFragment) this.target;
                app.device.TokenSession session = (app.device.TokenSession) this.payload;
                app.device.HudSessionManager hudManager = (app.device.HudSessionManager) this.extra;
                // Only the request this dialog was built for is honored, and only while continuity
                // is pending; any other case clears pending state.
                if (fitnessDevicesFragment.locationRequest == session && fitnessDevicesFragment.isContinuityPending()) {
                    // Clearing the field first makes a second click on the same dialog fall into
                    // the else branch.
                    fitnessDevicesFragment.locationRequest = null;
                    // Holding the manager's lock makes the consumed check-and-set atomic, so one
                    // token session can reach connect at most once; consumed stays set even when
                    // the checks below reject it.
                    synchronized (hudManager) {
                        if (!session.consumed) {
                            session.consumed = true;
                            Context context2 = hudManager.context;
                            app.session.SessionManager sessionManager = new app.session.SessionManager(context2);
                            // elapsedRealtime is monotonic, so the 30-second window ignores
                            // wall-clock changes; e.g. created at 100000 ms and clicked at 131000
                            // ms gives 31000 > 30000 and is rejected.
                            long now = android.os.SystemClock.elapsedRealtime();
                            // Every condition must hold: fresh, feature on, same link and epoch,
                            // HUD ready, same snapshot, and account and client ids matching both
                            // the current session and the manager's last ones.
                            if (now >= session.createdAtElapsed && now - session.createdAtElapsed <= 30L * 1000L
                                    && hudManager.featureEnabled
                                    && hudManager.link == session.link
                                    && hudManager.sessionEpoch == session.epoch
                                    && hudManager.hudState.isReady()
                                    && hudManager.isSameSessionSnapshot(session, now, sessionManager)
                                    && session.accountId.equals(sessionManager.getToken())
                                    && session.clientId.equals(sessionManager.getClientEpoch())
                                    && session.accountId.equals(hudManager.lastUserId)
                                    && session.clientId.equals(hudManager.lastDeviceId)) {
                                // The token must equal both the manager's device address and the
                                // stored cxr_token preference before connect is tried.
                                if (session.cxrToken.equals(hudManager.deviceAddress)) {
                                    android.content.SharedPreferences prefs = app.device.GlassAuthHelper.getPrefs(hudManager.context);
                                    if (session.cxrToken.equals(prefs.getString("cxr_token", null))) {
                                        connectionSubmitted = hudManager.connect(session.cxrToken, true, true, session);
                                    }
                                }
                            }
                        }
                    }
                    // The toast and status refresh run only while the fragment is attached,
                    // resumed and has a view.
                    if (fitnessDevicesFragment.isAdded() && fitnessDevicesFragment.isResumed() && fitnessDevicesFragment.getView() != null) {
                        android.widget.Toast.makeText(fitnessDevicesFragment.requireContext(), connectionSubmitted ? R.string.hud_status_connecting : R.string.hud_rejected, android.widget.Toast.LENGTH_LONG).show();
                        fitnessDevicesFragment.updateQualerixStatus();
                    }
                } else {
                    fitnessDevicesFragment.clearPendingState();
                }
                return;
            }
            case 15: {
                DiscoveryFragment fragment = (DiscoveryFragment) this.target;
                String owner = (String) this.payload;
                String sport = (String) this.extra;
                // Clicks after an owner or sport change are ignored.
                if (fragment.isActiveSession() && Objects.equals(owner, fragment.ownerId)
                        && Objects.equals(sport, fragment.sportType)) {
                    // which indexes the province list directly, so it must match the order shown.
                    Region region = (Region) fragment.regionCatalog.provinces.get(which);
                    String[] cityNames = (String[]) region.cities.stream().map(new ValueMapper(19))
                            .toArray(new StringArrayFactory(2));
                    Context context = fragment.O();
                    DialogBuilder builder = new DialogBuilder(context);
                    StringBuilder titleBuilder = new StringBuilder().append(region.name);
                    String title = TextJoiner.appendText(LanguageStrings.app, " \u00b7 \u9009\u62e9\u57ce\u5e02", titleBuilder);
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    // The city listener gets the same owner and sport so it can repeat the same
                    // checks; the negative button goes back to provinces.
                    builder.setItems(cityNames, new DialogOptionListener(fragment, owner, sport, region, 3));
                    builder.setNegativeButton(LanguageText.translate(LanguageStrings.app, "\u8fd4\u56de\u7701\u4efd"),
                            new DialogActionListener(fragment, 3));
                    // The shown dialog is kept on the fragment.
                    fragment.provinceDialog = builder.show();
                }
                return;
            }
            default: {
                UpdatePromptManager upm = (UpdatePromptManager) this.target;
                Activity activity = (Activity) this.payload;
                // Dismissal state is reset under the state lock so other threads see dismissed, no
                // pending update and not shown together.
                synchronized (upm.state) {
                    upm.state.dismissed = true;
                    upm.state.pendingUpdate = null;
                    upm.state.shown = false;
                }
                upm.dialog = null;
                String installer = null;
                // API 30 and later use getInstallSourceInfo, older versions
                // getInstallerPackageName; a lookup failure leaves installer null.
                try {
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        android.content.pm.PackageManager pm = activity.getPackageManager();
                        android.content.pm.InstallSourceInfo info = pm.getInstallSourceInfo(activity.getPackageName());
                        installer = info.getInstallingPackageName();
                    } else {
                        installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
                    }
                } catch (android.content.pm.PackageManager.NameNotFoundException | SecurityException e) {
                }
                RequestGuard updateInfo = (RequestGuard) this.extra;
                // Treated as a Play install if the update info says "play" or the Play Store app
                // installed the package.
                boolean isPlayInstall = "play".equals(updateInfo.payload) || "com.android.vending".equals(installer);
                if (isPlayInstall) {
                    Uri uri = Uri.parse("market://details?id=com.example.stridetrack");
                    Intent intent = new Intent("android.intent.action.VIEW", uri).setPackage("com.android.vending");
                    try {
                        // Returns on success; if the store app can't be opened, control falls
                        // through to the Play web URL below.
                        activity.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException | SecurityException e2) {
                    }
                } else {
                    // Only three recognized store installers get a store-specific intent; for any
                    // other installer marketPackage is null.
                    String marketPackage = "com.xiaomi.market".equals(installer)
                            || "com.oppo.market".equals(installer)
                            || "com.heytap.market".equals(installer) ? installer : null;
                    if (marketPackage != null) {
                        String applicationId = "com.example.stridetrack";
                        java.util.regex.Pattern re = java.util.regex.Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
                        if (!re.matcher(applicationId).matches()) {
                            throw new IllegalArgumentException("update_application_id");
                        }
                        StringBuilder marketUriBuilder = new StringBuilder("market://details?id=");
                        marketUriBuilder.append(applicationId);
                        Uri marketUri = Uri.parse(marketUriBuilder.toString());
                        Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri).setPackage(marketPackage);
                        try {
                            // Unlike the Play path, a failure here shows a toast and stops instead
                            // of falling back to a web URL.
                            activity.startActivityForResult(marketIntent, 0x39D1);
                            return;
                        } catch (ActivityNotFoundException | SecurityException ex) {
                            Toast.makeText(activity, R.string.update_navigation_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // Non-Play installs with no matching store open the download URL (nonce) in any VIEW
                // handler.
                String uriValue = isPlayInstall ? "https://play.google.com/store/apps/details?id=com.example.stridetrack" : updateInfo.nonce;
                try {
                    // Failure to open the URL is silently ignored; the prompt state was already
                    // reset above.
                    Uri downloadUri = Uri.parse(uriValue);
                    Intent downloadIntent = new Intent("android.intent.action.VIEW", downloadUri);
                    activity.startActivity(downloadIntent);
                } catch (ActivityNotFoundException | SecurityException e3) {
                }
                return;
            }
        }
    }
}
