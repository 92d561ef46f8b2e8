/*
 * Runnable whose work is picked by kind; each case casts the generic fields back to the types its
 * constructor stored. Kind 0 applies an SMS-code send result to the login view model, deriving an
 * error category and a retry lock. Kind 1 fills the preflight route picker and, for each route,
 * queues a kind-2 task on the activity's background executor. Each kind-2 task loads that route's
 * track and posts a PreflightRunnable back through runOnUiThread. Kind 3 renders a coach chat
 * reply with validated action proposals and may queue reply recovery. Any other kind shows city
 * route recommendations in the discovery screen.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.onboarding.OnboardingDrafts;
import app.plan.AgentStore;
import app.plan.CoachContext;
import app.plan.CoachProposal;
import app.plan.PendingCoachChat;
import app.plan.TrainingPlanUtils;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteSummary;
import app.route.RouteUtils;
import app.session.Account;
import app.session.SessionManager;
import app.session.TrainingLap;
import app.ui4.CoachChatFragment;
import app.ui4.ConditionCheck;
import app.ui4.DiscoveryFragment;
import app.ui4.PageLoadConsumer;
import app.ui4.ProgressSaver;
import app.video.CancelCheck;
import app.workout.ActivityTypes;
import app.workout.RecordDraft;
import work.scheduler.TimedCallback;

import com.example.relay_apk.R;
import com.example.relay_apk.coach.CoachChatRecoveryWorker;

import java.io.File;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListUiTask implements Runnable {
    /**
     * Selects the branch in run(). The three typed constructors fix it at 2, 0 and 3, while the
     * last constructor takes it as given, which is how kind 1 and the default case are built.
     */
    public final int kind;
    public final Object target;
    public final Object source;
    /**
     * Per kind: the request id (0), the dialog value checked by isCurrentDialog (1, 2), the record
     * id (3), or a request value passed to isCityResultCurrent (default).
     */
    public final long primary;
    /**
     * Per kind: the user id (0), the route load sequence (1, 2), the done epoch (3), or a second
     * request value for isCityResultCurrent (default).
     */
    public final long secondary;
    public final Object key;
    public final Object detail;
    public final Object holder;

    /**
     * Kind-2 constructor, used by kind 1 once per route: key holds the dialog, detail the route
     * list layout, holder the status view.
     */
    public ListUiTask(SportPreflightActivity target, RouteSummary source, sheet.SheetDialog key,
               long primary, long secondary, LinearLayout detail, TextView holder) {
        kind = 2; this.target = target; this.source = source; this.key = key; this.primary = primary;
        this.secondary = secondary; this.detail = detail; this.holder = holder;
    }

    /**
     * Kind-0 constructor: detail is the send result or error text, and holder is the raw
     * Retry-After header value.
     */
    public ListUiTask(LoginResponseHandler target, long primary, long secondary,
               SessionManager source, String key, String detail, String holder) {
        kind = 0; this.target = target; this.primary = primary; this.secondary = secondary;
        this.source = source; this.key = key; this.detail = detail; this.holder = holder;
    }

    /**
     * Kind-3 constructor: key is the reply text, detail the locale, primary the record id and
     * secondary the done epoch.
     */
    public ListUiTask(TimedCallback target, JSONObject source, PendingCoachChat holder,
               long primary, String key, String detail, long secondary) {
        kind = 3; this.target = target; this.source = source; this.holder = holder;
        this.primary = primary; this.key = key; this.detail = detail; this.secondary = secondary;
    }

    /**
     * Generic constructor for kind 1 and the default case; the caller must pass field types
     * matching the kind's casts.
     */
    public ListUiTask(Object target, Object source, long primary, long secondary, Object key,
               Serializable detail, Object holder, int kind) {
        this.kind = kind; this.target = target; this.source = source; this.primary = primary;
        this.secondary = secondary; this.key = key; this.detail = detail; this.holder = holder;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
            SessionManager session = (SessionManager) source;
            // Only the latest request for the same user and draft key applies its result.
            LoginActivity.SmsCodeViewModel host = ((LoginResponseHandler) target).host;
            if (primary == host.requestId && secondary == session.getUserId()
                    && ((String) key).equals(OnboardingDrafts.getUserDraftKey(session))) {
                host.sending = false;
                host.pendingResult = (String) detail;
                // A null result marks the state expired and skips error parsing. That leaves
                // failure null and lockUntil 0, and starts the 30-second resend cooldown further
                // down.
                host.expired = host.pendingResult == null;
                HttpErrorParser parsed;
                if (host.pendingResult == null) {
                    parsed = null;
                } else {
                    String error = host.pendingResult;
                    long now = System.currentTimeMillis();
                    Matcher matcher = HttpErrorParser.HTTP_STATUS_PATTERN.matcher(error);
                    // The first group of HTTP_STATUS_PATTERN is read as the status code; no match
                    // gives 0, which falls through to category 4 or 5.
                    int status = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
                    int errorKind;
                    // Categories: 1 for 503, 2 for 429, 3 for 422, 4 for a "network: " prefix, 5
                    // otherwise. The status tests run before the prefix test, so a network error
                    // text that also contains a matching status takes the status category.
                    if (status == 503) errorKind = 1;
                    else if (status == 429) errorKind = 2;
                    else if (status == 422) errorKind = 3;
                    else if (error.startsWith("network: ")) errorKind = 4;
                    else errorKind = 5;
                    int retrySeconds = 0;
                    // Retry-After is read only for 503 and 429, as delta seconds or an HTTP date,
                    // capped at 24h; a missing or unparsable date falls back to 30 seconds.
                    if (errorKind == 1 || errorKind == 2) {
                        String retryAfter = (String) holder;
                        if (retryAfter == null) {
                            retrySeconds = 30;
                        } else {
                            String value = retryAfter.trim();
                            // Digits only are treated as delta seconds. "120" gives 120 and
                            // "999999" is capped to 86400; a value too long for a long makes
                            // parseLong throw, which keeps the preset 86400.
                            if (value.matches("[0-9]+")) {
                                retrySeconds = 86400;
                                try {
                                    retrySeconds = (int) Math.min(86400L, Long.parseLong(value));
                                } catch (NumberFormatException ignored) {}
                            } else {
                                retrySeconds = 30;
                                try {
                                    long untilMillis = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                                            .toInstant().toEpochMilli() - now;
                                    if (untilMillis > 0L) {
                                        // Rounds the remaining milliseconds up to whole seconds:
                                        // 1500 ms gives 1499/1000 + 1 = 2, and 1000 ms gives 1. A
                                        // date at or before now keeps the 30-second fallback.
                                        retrySeconds = (int) Math.min(86400L, (untilMillis - 1L) / 1000L + 1L);
                                    }
                                } catch (DateTimeParseException | ArithmeticException ignored) {}
                            }
                        }
                    }
                    parsed = new HttpErrorParser(errorKind, retrySeconds);
                }
                host.failure = parsed;
                long lock = 0;
                if (parsed != null) {
                    // The lock deadline uses the elapsedRealtime clock, with retryLimit scaled by
                    // 1000 to milliseconds. A zero limit or an overflowing sum leaves lock at 0,
                    // meaning no lock; e.g. limit 30 at base 100000 gives 130000.
                    long base = SystemClock.elapsedRealtime(), waitMillis =
                            parsed.retryLimit * 1000L; if (parsed.retryLimit != 0 && base >= 0)
                                try { lock = Math.addExact(base, waitMillis); } catch (final ArithmeticException ignored) {}
                }
                host.lockUntil = lock;
                // The cooldown deadline is set only for a null result and uses the same
                // elapsedRealtime clock.
                if (host.expired) host.resendCooldown.deadline = SystemClock.elapsedRealtime() + 30000L;
                // The listener is notified only when the result passed the request, user and
                // draft-key check.
                if (host.onReady != null) host.onReady.run();
            }
            return;
            }
            case 1:
            {
                final SportPreflightActivity preflight = (SportPreflightActivity) target;
                sheet.SheetDialog requestDialog = (sheet.SheetDialog) source;
                // Drops the result if the dialog was replaced or a newer route load started, so an
                // old list never lands in the current picker.
                if (!preflight.isCurrentDialog(requestDialog, primary)
                        || secondary != preflight.routeLoadSeq) return;
                String routeId = RouteUtils.getSelectedRoute(preflight, preflight.sportType);
                ArrayList<RouteSummary> routeSummaries = (ArrayList<RouteSummary>) detail;
                String status = routeSummaries.isEmpty()
                        ? preflight.getString(R.string.preflight_route_empty) : preflight.getString(R.string.preflight_route_count, routeSummaries.size());
                final TextView statusView = (TextView) key;
                statusView.setText(status);
                String label = preflight.getString(R.string.preflight_route_none);
                String detail = preflight.getString(R.string.preflight_route_none_detail);
                LinearLayout list = (LinearLayout) holder;
                // The first row is the "no route" choice, selected when no route is saved for this
                // sport.
                list.addView(preflight.createRouteChoice(requestDialog, list, statusView, primary, null,
                        label, detail, routeId == null, false));
                boolean containsSelected = routeId == null;
                for (RouteSummary route : routeSummaries) {
                    // The id comparison runs on each summary's id, so a null saved id never
                    // matches and stays represented only by the first row.
                    boolean selected = route.id.equals(routeId);
                    containsSelected = containsSelected || selected;
                    // The number passed to the format is length divided by 1000 under a fixed
                    // Locale.CHINA, e.g. length 5230 passes 5.23.
                    String detailText = String.format(Locale.CHINA,
                            preflight.getString(R.string.preflight_route_distance), route.length / 1000.0);
                    list.addView(preflight.createRouteChoice(requestDialog, list, statusView, primary,
                            route.id, route.name, detailText, selected, false));
                    new File(preflight.getNoBackupFilesDir(), "local_routes");
                    // Each row gets its own kind-2 task carrying the same dialog, primary and
                    // secondary values, so the later UI update can be matched to this load.
                    ListUiTask task = new ListUiTask(preflight, route, requestDialog, primary,
                            secondary, list, statusView);
                    preflight.backgroundExecutor.execute(task);
                };
                // A saved id missing from the list is pinned as an extra selected row, and the
                // status text is replaced to say so.
                if (!containsSelected) {
                    String savedId = routeId, title = preflight.getString(R.string.preflight_route_saved),
                            savedDetail = preflight.getString(R.string.preflight_route_saved_detail);
                    list.addView(preflight.createRouteChoice(requestDialog, list, statusView, primary,
                            savedId, title, savedDetail, true, true));
                    statusView.setText(preflight.getString(R.string.preflight_route_pinned));
                }
                // Row count for sizing excludes the "no route" row and adds one when the pinned
                // row was added.
                int count = routeSummaries.size() + (containsSelected ? 0 : 1);
                Window window = requestDialog.getWindow();
                if (window != null) {
                    View routePicker = window.getDecorView().findViewWithTag("preflight_route_picker");
                    if (routePicker != null) {
                        ViewGroup.LayoutParams params = routePicker.getLayoutParams();
                        // Picker height is the smaller of 42% of screen height and 265 dp plus 72
                        // dp per row. For example, 3 rows ask for 481 dp, and on a 1920 px screen
                        // the cap is round(806.4) = 806 px.
                        int screenCap = Math.round(preflight.getResources().getDisplayMetrics().heightPixels
                                * 0.42f), contentHeight = RunShareHelper.dpToPx(preflight, 265 + count * 72);
                        params.height = Math.min(screenCap, contentHeight); routePicker.setLayoutParams(params);
                    }
                }
            }
            return;
            case 2: {
                RouteSummary summary = (RouteSummary) source;
                final SportPreflightActivity preflight = (SportPreflightActivity) target;
                RunSummary points = null;
                // Any exception while reading or sampling the route leaves points null instead of
                // stopping the task, and the null is still posted.
                try {
                    Route loadedRoute = RouteStore.create(
                            preflight, preflight.ownerId, null)
                            .readRouteAs(summary.id, preflight.sportType);
                    points = new RunSummary(loadedRoute, SportPreflightActivity.sampleTrackPoints(loadedRoute));
                } catch (Exception ignored) { }
                sheet.SheetDialog runShareDialog = (sheet.SheetDialog) key;
                LinearLayout row = (LinearLayout) detail;
                TextView id = (TextView) holder;
                final RunSummary finalPoints = points;
                // View work goes back through runOnUiThread with the dialog and sequence values,
                // so the UI side can compare them with the current state.
                preflight.runOnUiThread(new PreflightRunnable(preflight, runShareDialog, primary,
                        secondary, row, id, summary, finalPoints));
            } return;
            case 3: {
            final TimedCallback callback = (TimedCallback) target;
            JSONObject parsed = (JSONObject) source;
            PendingCoachChat pending = (PendingCoachChat) holder;
            long recordId = primary;
            String text = (String) key, locale = (String) detail;
            long doneEpoch = secondary;
            final CoachChatFragment chat = (CoachChatFragment) callback.getOwner();
            // The typing indicator is removed before any check, so it disappears even when the
            // reply is rejected.
            chat.removeTypingIndicator();
            // On a sport mismatch the method returns before removePendingChat, so the pending chat
            // stays stored and no reply bubble is added.
            if (!TrainingPlanUtils.matchesSportType(chat.sportType, parsed)) {
                chat.addSystemMessage("专项教练响应的运动类型未确认，请重新打开后重试。");
                chat.sending = false;
                return;
            }
            chat.chatStore.removePendingChat(pending);
            String responseSource = TrainingPlanUtils.getResponseSource(parsed);
            // Views already tagged with this record id are removed before the reply bubble is
            // added.
            CoachChatFragment.removeViewsWithTag(chat, recordId);
            // Only a positive record id makes the reply eligible for recovery further down.
            boolean savedServerReply = recordId > 0;
            chat.addMessageBubble(text, recordId, 0, responseSource,
                    "rule_service_unavailable".equals(responseSource) ? locale : null);
            chat.sending = false;
            androidx.appcompat.app.l_2 activity = chat.N();
            ViewGroup container = chat.messageList;
            JSONArray actions = parsed.optJSONArray("action_proposals");
            String type = chat.sportType;
            // One CancelCheck and one PageLoadConsumer, both tied to the done epoch, are shared by
            // every proposal card from this reply.
            CancelCheck check = new CancelCheck(callback, doneEpoch, 5);
            PageLoadConsumer consumer = new PageLoadConsumer(callback, doneEpoch);
            // At most four proposals are rendered, each only after validation.
            if (actions != null)
                for (int i = 0; i < Math.min(actions.length(), 4); i++) {
                    JSONObject raw = actions.optJSONObject(i);
                    CoachProposal proposal;
                    try {
                        // A proposal needs all of these: schema_version 1, requires_confirmation
                        // true, a supported sport equal to its domain, and an id of 1 to 100
                        // letters, digits, '_' or '-'. It also needs a non-blank title of at most
                        // 100 characters, a summary of at most 1000, JSON text of at most 32000
                        // characters, and an expires_at in epoch seconds not yet past. A missing
                        // expires_at defaults to Long.MAX_VALUE and never expires.
                        proposal = raw == null || raw.toString().length() > 32000 || raw.optInt("schema_version") != 1
                                || !raw.optBoolean("requires_confirmation")
                                || !ActivityTypes.supportedTypes.contains(type)
                                || !type.equals(raw.optString("domain"))
                                || !raw.optString("proposal_id").matches("[A-Za-z0-9_-]{1,100}")
                                || raw.optString("title").trim().isEmpty()
                                || raw.optString("title").length() > 100
                                || raw.optString("summary").length() > 1000
                                || raw.optLong("expires_at", Long.MAX_VALUE) < System.currentTimeMillis() / 1000L
                                ? null : new CoachProposal(raw);
                        if (proposal != null) {
                            String operation = proposal.operation, navigation = proposal.type;
                            JSONObject proposedParameters = proposal.parameters;
                            Set<String> allowedNavigation = new HashSet<>(Arrays.asList(
                                    "open_plan_builder", "open_plan_draft", "open_training_calendar",
                                    "open_routes", "open_sport_preparation"));
                            Set<String> trainingOnly = new HashSet<>(Arrays.asList(
                                    "open_plan_builder", "open_plan_draft", "open_training_calendar"));
                            // Navigation must be one of five targets. The three plan or calendar
                            // targets require an outdoor sport, and a domain in the parameters, if
                            // present, must equal the sport.
                            if (!allowedNavigation.contains(navigation)
                                    || (!ActivityTypes.isOutdoorType(type) && trainingOnly.contains(navigation))
                                    || proposedParameters.has("domain")
                                    && !type.equals(proposedParameters.optString("domain"))) proposal = null;
                            else if (operation == null || operation.isEmpty()) {
                                // Navigation must not carry mutation-only payloads or proposal tokens.
                                if (proposedParameters.has("payload")
                                        || proposedParameters.has("chat_proposal_token"))
                                    proposal = null;
                            } else {
                                // Each operation maps to exactly one navigation: plan.draft to
                                // open_plan_builder and plan.refine to open_plan_draft. Any other
                                // operation maps to a sentinel no navigation equals, so it is
                                // rejected.
                                String operationNavigation = "plan.draft".equals(operation)
                                        ? "open_plan_builder" : "plan.refine".equals(operation)
                                        ? "open_plan_draft" : "__invalid__";
                                if (!operationNavigation.equals(navigation)
                                        || proposal.missingFields.length() != 0
                                        || !ActivityTypes.isOutdoorType(type)) proposal = null;
                                else {
                                    JSONObject payload = proposedParameters.optJSONObject("payload");
                                    // A mutation payload must name the same sport, carry a
                                    // non-empty proposal token, and not already be marked
                                    // confirmed.
                                    boolean planPayload = payload != null
                                            && type.equals(payload.optString("domain"))
                                            && !payload.optString("chat_proposal_token").isEmpty()
                                            && !payload.has("chat_proposal_confirmed");
                                    if (!planPayload) proposal = null;
                                    else {
                                        Set<String> allowedPayloadKeys = new HashSet<>(Arrays.asList(
                                                "domain", "chat_proposal_token"));
                                        if ("plan.draft".equals(operation)) {
                                            allowedPayloadKeys.addAll(Arrays.asList(
                                                    "answers", "week_start", "week_count"));
                                            // week_count, if present, must be a whole number from
                                            // 1 to 8. For example, 2.5 fails because optDouble
                                            // gives 2.5 while optInt gives 2. answers must be a
                                            // JSON object in every case.
                                            if (payload.has("week_count") && (!(payload.opt("week_count") instanceof Number)
                                                    || payload.optDouble("week_count") != payload.optInt("week_count")
                                                    || payload.optInt("week_count") < 1
                                                    || payload.optInt("week_count") > 8)
                                                    || payload.optJSONObject("answers") == null) proposal = null;
                                        } else {
                                            allowedPayloadKeys.addAll(Arrays.asList(
                                                    "revision", "message"));
                                            // A refine needs a revision of at least 1, a non-blank
                                            // message, and a draft_id of 5 to 100 letters, digits,
                                            // '_' or '-'.
                                            if (payload.optLong("revision") < 1
                                                    || payload.optString("message").trim().isEmpty()
                                                    || !proposedParameters.optString("draft_id")
                                                    .matches("[A-Za-z0-9_-]{5,100}")) proposal = null;
                                        }
                                        if (proposal != null) {
                                            // Any payload key outside the allowed set for this
                                            // operation rejects the whole proposal.
                                            Iterator<String> keys = payload.keys();
                                            while (keys.hasNext())
                                                if (!allowedPayloadKeys.contains(keys.next())) {
                                                    proposal = null;
                                                    break;
                                                }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) { proposal = null; }
                    // An exception during validation drops only that proposal, and the loop
                    // continues with the next index.
                    if (proposal == null) continue;
                    final LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setPadding(24, 20, 24, 20);
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.rgb(22, 22, 22));
                    background.setCornerRadius(18);
                    background.setStroke(1, Color.rgb(81, 54, 40));
                    card.setBackground(background);
                    TextView title = RunShareHelper.makeWhiteText(activity, proposal.title, 17);
                    title.setTypeface(null, Typeface.BOLD);
                    card.addView(title);
                    card.addView(RunShareHelper.makeWhiteText(activity, proposal.buildSummaryText(), 14));
                    card.addView(RunShareHelper.makeWhiteText(activity,
                            LanguageStrings.localize(LanguageText.app, "操作建议 · 需要本人确认"), 12));
                    TextView confirm = RunShareHelper.makeWhiteText(activity,
                            LanguageStrings.localize(LanguageText.app, "核对这项操作"), 15);
                    confirm.setTextColor(Color.rgb(255, 105, 39));
                    confirm.setPadding(0, 18, 0, 12);
                    card.addView(confirm);
                    final CoachProposal finalProposal = proposal;
                    final PageLoadConsumer sendConsumer = consumer;
                    // Each card gets its own one-element flag, handed to the click listener as a
                    // mutable holder.
                    final boolean[] clicked = new boolean[1];
                    // The listener receives the shared CancelCheck and PageLoadConsumer along with
                    // this card's proposal and confirm view.
                    confirm.setOnClickListener(new MultiActionClickListener2(clicked, check, activity, finalProposal, confirm, sendConsumer));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 12, 0, 12);
                    // Cards are appended to the message list after the reply bubble, in proposal
                    // order.
                    container.addView(card, params);
                }
            // Recovery is considered only when the server flags retry_available and the record id
            // is positive.
            if ((parsed.optBoolean("retry_available", false)) && savedServerReply){
                Context recoveryContext = chat.O();
                Account account = chat.chatSession;
                String type3 = chat.sportType;
                // Without a pending locale, recovery is queued with just the record id and sport,
                // passing null locale and id.
                if (pending.locale == null) {
                    CoachChatRecoveryWorker.enqueueRecovery(recoveryContext, account, recordId, type3, null, null);
                    return;
                }
                // Otherwise the pending chat must belong to the current account, epoch and sport
                // before a durable copy is stored. Any mismatch skips recovery without a message.
                if (account == null || recordId <= 0 || pending.owner != account.userId
                        || !((String) pending.epoch).equals(account.epoch)
                        || !((CoachContext) pending.context).sport.equals(type3)) return;
                try {
                    // Recovery is queued only if the durable entry comes back with a locale.
                    // Storage errors are swallowed, so the reply stays shown without recovery.
                    PendingCoachChat durable = AgentStore.pendingChatStore(recoveryContext)
                            .createPendingChat(account.userId, account.epoch, (CoachContext) pending.context,
                                    (String) pending.text, recordId, (String) pending.locale);
                    if (durable != null && durable.locale != null)
                        CoachChatRecoveryWorker.enqueueRecovery(recoveryContext, account, recordId, type3,
                                (String) durable.locale, (String) durable.id);
                } catch (Exception ignored) { }
            }
            return;
            }
            default: {
                final RecordDraft draft = (RecordDraft) target;
                Account account = (Account) source;
                String requestKey = (String) key, catalogId = (String) detail;
                JSONObject recommendation = (JSONObject) holder;
                DiscoveryFragment discovery = (DiscoveryFragment) draft.date;
                // Applies the result only if the account, the request values, the request key and
                // the catalog id still match the discovery screen's current request.
                if (discovery.isCityResultCurrent(account, primary, secondary, requestKey, catalogId)) {
                    try {
                        HashSet knownIds = new HashSet<>();
                        // Record ids of the catalog's current segments are collected and passed to
                        // the parser alongside the catalog id and request key.
                        for (TrainingLap lap : (List<TrainingLap>) discovery.catalog.segments) {
                            knownIds.add(lap.recordId);
                        }
                        List recommended = RouteUtils.parseRecommendations(recommendation, catalogId, requestKey, knownIds);
                        // The server message replaces the status text; when it is absent, a fixed
                        // localized prompt is shown.
                        discovery.statusText.setText(recommendation.optString("message", "请在地图核对路线"));
                        // The shown dialog is kept on the discovery screen. Both callbacks receive
                        // the same request identity, so they can run the same current-request
                        // check later.
                        discovery.recommendationDialog = RunShareHelper.showRecommendations(discovery.O(), recommended,
                                recommendation.optString("notice"),
                                new ConditionCheck(draft, account, primary, secondary, requestKey, catalogId),
                                new ProgressSaver(draft, account, primary, secondary, requestKey, catalogId));
                    } catch (RuntimeException e) {
                        // A RuntimeException from parsing or showing replaces the status with a
                        // localized error text, and recommendationDialog is left unchanged.
                        discovery.statusText.setText(LanguageStrings.localize(LanguageText.app,
                                "推荐与当前路线目录不一致，请刷新后重试"));
                    }
                }
                return;
            }
        }
    }
}
