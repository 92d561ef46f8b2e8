/*
 * Routes network results back to the screen that asked for them: a kind code chosen at
 * construction decides how target and payload are cast and which task is built. onSuccess, onError
 * and onToken each switch on that code. Each branch wraps the response, the stored timestamp and
 * the payload in a task and hands it to the target's UI thread, main handler or its own runner.
 * Parse failures are mostly turned into the same failure task that onError posts for that kind.
 */
package app.intercom;

import json.JsonFields;
import app.ble.DispatchTask;
import app.ble.ResultTask;
import app.ble.ViewUpdateTask;
import app.plan.AgentStore;
import app.plan.CoachAdvisory;
import app.plan.CoachProposal;
import app.plan.PlanJson;
import app.plan.PlanReply;
import app.plan.PlanSession;
import app.session.Account;
import app.session.EverMeState;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.session.TokenCallback;
import app.task.ActionRunnable;
import app.task.SwitchTask;
import app.ui4.BindingResult;
import app.ui4.CoachChatFragment;
import app.ui4.CoachPlanFragment;
import app.ui4.FailureTask;
import app.ui4.SportHomeFragment;
import app.ui4.MainThreadTask;
import app.ui4.NutritionFragment;
import app.ui4.RunDataUtils;

import android.os.Handler;
import android.util.Xml;
import android.widget.TextView;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.ui.BodyProfileWizardActivity;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.EditProfileActivity;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.GrowthRunnable;
import com.example.relay_apk.ui.DeferredUiTask;
import com.example.relay_apk.ui.InviteSummary;
import com.example.relay_apk.ui.LoginActivity;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.SessionViewModel;
import com.example.relay_apk.ui.SessionViewModel2;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.TaskRunnable;

import java.io.StringReader;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class CallbackDispatcher implements JsonCallback2, TokenCallback {
    /**
     * Selects the branch in every callback; a kind with no case of its own falls to the default
     * branch, which behaves differently in each method.
     */
    public final int kind;
    /**
     * Screen or view model the result is delivered to; its runtime type must match the cast in the
     * kind's branch, otherwise a ClassCastException is thrown.
     */
    public final Object target;
    /**
     * Passed unchanged into each posted task and, for kinds 3 and 16, also to the target's runner
     * as a separate argument.
     */
    public final long timestamp;
    /**
     * Request-side context such as an event name, an account, a view or a proposal; its type also
     * depends on kind.
     */
    public final Object payload;

    /**
     * The two four-argument constructors set the same fields and differ only in parameter order,
     * so callers pick an overload by argument types.
     */
    public CallbackDispatcher(Object target, long timestamp, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    public CallbackDispatcher(Object target, Object payload, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    /**
     * Fixes kind at 1 and stores a copy of the byte array as target, so later writes by the caller
     * do not show through; a null array stays null.
     */
    public CallbackDispatcher(String payload, long timestamp, byte[] data) {
        this.kind = 1;
        this.payload = payload;
        this.timestamp = timestamp;
        this.target = data == null ? null : data.clone();
    }

    private final void discardMessage(String message) {}

    /**
     * Each branch ends in a return, so exactly one task is built per response; the JSON is handed
     * on as is except where a branch parses it first.
     */
    @Override
    public void onSuccess(JSONObject json) {
        long timestamp = this.timestamp;
        Object target = this.target;
        Object payload = this.payload;
        switch (kind) {
            case 0: {
                // Kind 0 posts to the activity's main handler rather than through runOnUiThread;
                // the event string travels with the JSON.
                Handler handler = ((IntercomActivity) target).getMainHandler();
                String event = (String) payload;
                handler.post(new ResultTask(this, timestamp, json, event, 4));
                return;
            }
            case 2: {
                JSONObject wizard = (JSONObject) payload;
                ((BodyProfileWizardActivity) target).runOnUiThread(new ResultTask(this, timestamp, json, wizard, 5));
                return;
            }
            case 3: {
                PlanReply reply = (PlanReply) payload;
                // runIfCurrent receives the timestamp besides the action, while most other
                // branches only embed it in the task.
                CoachPlanBuilderActivity.runIfCurrent((CoachPlanBuilderActivity) target, timestamp, new ActionRunnable(this, json, reply, 10));
                return;
            }
            case 4: {
                TextView editView = (TextView) payload;
                ((EditProfileActivity) target).runOnUiThread(new ResultTask(this, timestamp, json, editView, 11));
                return;
            }
            case 5: {
                GrowthActivity growth = (GrowthActivity) target;
                InviteSummary invite;
                // A response that InviteSummary rejects with IllegalArgumentException is reported
                // through GrowthRunnable variant 1; onError uses variant 0 for the same account.
                try {
                    invite = InviteSummary.fromJson(json);
                } catch (IllegalArgumentException parseError) {
                    Account profileAccount = (Account) payload;
                    growth.runOnUiThread(new GrowthRunnable(this, timestamp, profileAccount, 1));
                    return;
                }
                Account inviteAccount = (Account) payload;
                growth.runOnUiThread(new ResultTask(this, timestamp, inviteAccount, invite, 13));
                return;
            }
            case 6: {
                Account response = (Account) payload;
                SessionViewModel viewModel = (SessionViewModel) target;
                JsonFields fields;
                // On a parse failure the same code-14 task is posted with null fields, the shape
                // onError also posts for this kind, so one task handles both outcomes.
                try {
                    fields = JsonFields.fromJson(json);
                } catch (IllegalArgumentException parseError) {
                    viewModel.mainHandler.post(new ResultTask((Object) viewModel, timestamp, (Object) response, (Object) null, 14));
                    return;
                }
                viewModel.mainHandler.post(new ResultTask(viewModel, timestamp, response, fields, 14));
                return;
            }
            case 7: {
                String loginInput = (String) payload;
                ((LoginActivity) target).runOnUiThread(new ResultTask(this, timestamp, json, loginInput, 17));
                return;
            }
            case 8: {
                Account scheduleAccount = (Account) payload;
                ((PreWorkoutScheduleActivity) target).runOnUiThread(new ResultTask(this, scheduleAccount, timestamp, json, 22));
                return;
            }
            case 10: {
                RunDetailActivity runDetail = (RunDetailActivity) target;
                BindingResult run;
                // A JSONException while reading the ranking run shows a fixed string resource
                // through TaskRunnable variant 3, the path onError takes for kind 10 with a
                // different resource.
                try {
                    run = RunDataUtils.parseRankingRun(runDetail.serverRunId, json);
                } catch (JSONException parseError) {
                    String errorMessage = runDetail.getString(2131824107);
                    runDetail.runOnUiThread(new TaskRunnable(runDetail, timestamp, errorMessage, 3));
                    return;
                }
                TextView messageView = (TextView) payload;
                runDetail.runOnUiThread(new ResultTask(this, timestamp, run, messageView, 25));
                return;
            }
            case 11: {
                // A failed parse leaves self null and the code-28 task is still posted, matching
                // the null result onError posts for this kind.
                EverMeState self = null;
                try {
                    self = EverMeState.parse(json);
                } catch (IllegalArgumentException ignored) {
                }
                Account meAccount = (Account) payload;
                SettingsActivity settings = (SettingsActivity) target;
                settings.runOnUiThread(new ResultTask(settings, timestamp, meAccount, self, 28));
                return;
            }
            case 12: {
                Handler handler = ((SessionViewModel2) target).handler;
                String profilePrefix = (String) payload;
                handler.post(new ResultTask(this, timestamp, json, profilePrefix, 29));
                return;
            }
            case 16: {
                CoachProposal proposal = (CoachProposal) payload;
                ((CoachChatFragment) target).runOnUi(new DispatchRunnable(this, proposal, json, timestamp, 7), timestamp);
                return;
            }
            case 17: {
                // onSuccess builds variant 1 and onError variant 0; the JSON itself is not passed
                // on.
                FailureTask task = new FailureTask(this, 1);
                Account nutritionAccount = (Account) payload;
                ((NutritionFragment) target).runOnUiThread(nutritionAccount, timestamp, task);
                return;
            }
            // Every kind without its own case here, including 1, 9 and 18, lands in this branch
            // and is handled as a coach plan advisory.
            default: {
                CoachAdvisory advisory = CoachAdvisory.parse(json);
                PlanSession advicePlan = (PlanSession) payload;
                ((CoachPlanFragment) target).runOnUi(new DispatchRunnable(this, timestamp, advicePlan, advisory, 17));
                return;
            }
        }
    }

    /**
     * Mirrors onSuccess kind by kind with an error message in place of JSON; several kinds ignore
     * the message and post a failure task or a fixed string.
     */
    @Override
    public void onError(String message) {
        long timestamp = this.timestamp;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0: {
                Handler handler = ((IntercomActivity) target).getMainHandler();
                handler.post(new DispatchTask(this, message, timestamp, 6));
                return;
            }
            case 2: {
                ((BodyProfileWizardActivity) target).runOnUiThread(new ViewUpdateTask(this, timestamp, 6));
                return;
            }
            case 3: {
                PlanReply reply = (PlanReply) payload;
                CoachPlanBuilderActivity.runIfCurrent((CoachPlanBuilderActivity) target, timestamp, new ActionRunnable(this, message, reply, 11));
                return;
            }
            case 4: {
                TextView editErrorView = (TextView) payload;
                ((EditProfileActivity) target).runOnUiThread(new DispatchTask(this, timestamp, editErrorView, 24));
                return;
            }
            case 5: {
                Account inviteErrorAccount = (Account) payload;
                ((GrowthActivity) target).runOnUiThread(new GrowthRunnable(this, timestamp, inviteErrorAccount, 0));
                return;
            }
            case 6: {
                Account wizardAccount = (Account) payload;
                SessionViewModel viewModel = (SessionViewModel) target;
                viewModel.mainHandler.post(new ResultTask((Object) viewModel, timestamp, (Object) wizardAccount, (Object) null, 14));
                return;
            }
            case 7: {
                ((LoginActivity) target).runOnUiThread(new DispatchTask(this, timestamp, message, 25));
                return;
            }
            case 8: {
                Account scheduleAccount = (Account) payload;
                ((PreWorkoutScheduleActivity) target).runOnUiThread(new ResultTask(this, scheduleAccount, timestamp, message));
                return;
            }
            // Kind 9 reports errors here, while its data arrives through onToken rather than
            // onSuccess.
            case 9: {
                ((RunDetailActivity) target).runOnUiThread(new TaskRunnable(this, timestamp, message, 5));
                return;
            }
            case 10: {
                RunDetailActivity runDetail = (RunDetailActivity) target;
                // The server message is ignored and a fixed string resource is shown instead.
                String rankingError = runDetail.getString(2131824024);
                runDetail.runOnUiThread(new TaskRunnable(runDetail, timestamp, rankingError, 3));
                return;
            }
            case 11: {
                Account meAccount = (Account) payload;
                SettingsActivity settings = (SettingsActivity) target;
                settings.runOnUiThread(new ResultTask((Object) settings, timestamp, (Object) meAccount, (Object) null, 28));
                return;
            }
            case 12: {
                Handler errorHandler = ((SessionViewModel2) target).handler;
                String errorPrefix = (String) payload;
                errorHandler.post(new ResultTask(this, timestamp, null, errorPrefix, 29));
                return;
            }
            case 16: {
                CoachProposal proposal = (CoachProposal) payload;
                ((CoachChatFragment) target).runOnUi(new DispatchRunnable(this, proposal, message, timestamp, 8), timestamp);
                return;
            }
            case 17: {
                FailureTask task = new FailureTask(this, 0);
                Account nutritionAccount = (Account) payload;
                ((NutritionFragment) target).runOnUiThread(nutritionAccount, timestamp, task);
                return;
            }
            case 18: {
                MainThreadTask task = new MainThreadTask(this, timestamp, message, 1);
                ((CoachPlanFragment) target).runOnUi(task);
                return;
            }
            // Kinds without a case here, such as 1, drop the error without posting anything.
            default:
                return;
        }
    }

    /**
     * Handles raw string responses: kind 9 checks whether the text is a GPX track, and every other
     * kind reads it as a JSON plan response for the sport home screen.
     */
    @Override
    public void onToken(String token) {
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 9: {
                // Accept only a GPX 1.1 document with at least one track point, all with valid coordinates.
                boolean isGpx = false;
                // Null, empty, longer than 33554432 characters (32 Mi chars) or DOCTYPE-bearing
                // input is never parsed, so isGpx stays false, yet the task below is still posted.
                if (token != null && !token.isEmpty() && token.length() <= 33554432 && !token.contains("<!DOCTYPE")) {
                    // Text that declares an entity is likewise never handed to the parser.
                    boolean hasEntity = token.contains("<!ENTITY");
                    try {
                        if (!hasEntity) {
                            XmlPullParser parser = Xml.newPullParser();
                            // With namespace processing on, getName returns the local name and
                            // getNamespace the URI, which the root check below depends on.
                            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
                            parser.setInput(new StringReader(token));
                            boolean rootFound = false;
                            boolean rejected = false;
                            int trackPoints = 0;
                            // Malformed XML makes next() throw; the catch below then leaves isGpx
                            // false.
                            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if (!rootFound) {
                                        // Only the first start tag decides the root: it must be a
                                        // depth-1 gpx element in the GPX 1.1 namespace, otherwise
                                        // the scan stops at once.
                                        rootFound = parser.getDepth() == 1 && "gpx".equals(parser.getName())
                                                && "http://www.topografix.com/GPX/1/1".equals(parser.getNamespace());
                                        if (!rootFound) {
                                            rejected = true;
                                            break;
                                        }
                                    } else if ("trkpt".equals(parser.getName())) {
                                        // A missing lat or lon passes null to parseDouble, which
                                        // throws and is caught, so the document is rejected; text
                                        // such as "NaN" parses but then fails the finite check.
                                        double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                        double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                        // Example: lat="45.5" lon="-181" is rejected because |lon|
                                        // exceeds 180, while lat="90" lon="180" passes because
                                        // both bounds are inclusive.
                                        if (!Double.isFinite(lat) || !Double.isFinite(lon)
                                                || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) {
                                            rejected = true;
                                            break;
                                        }
                                        trackPoints++;
                                    }
                                }
                            }
                            // A valid root with no trkpt elements, such as an empty gpx element,
                            // still yields false.
                            isGpx = !rejected && rootFound && trackPoints > 0;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The raw token is passed on together with the verdict, whichever way it went.
                DeferredUiTask deferredUiTask = new DeferredUiTask(this, this.timestamp, isGpx, token, (Account) payload);
                ((RunDetailActivity) target).runOnUiThread(deferredUiTask);
                return;
            }
            default: {
                SportHomeFragment history = (SportHomeFragment) target;
                SessionManager sessionManager = history.session;
                Account account = (Account) payload;
                // Responses for an account that is no longer the session's current one are dropped
                // without posting anything.
                if (account.isCurrent(sessionManager)) {
                    try {
                        // The token is parsed twice: once as the review object given to the advice
                        // note, and once through PlanJson to read the session.
                        JSONObject review = new JSONObject(token);
                        JSONObject todayPayload = PlanJson.parseJsonObject(token, "today response");
                        // isNull is true both for an explicit null and for a missing session key,
                        // so either one yields a null session.
                        PlanSession session = (todayPayload.isNull("session")
                                ? Optional.<PlanSession>empty()
                                : Optional.of(PlanJson.parseSession(PlanJson.requireObject("session", todayPayload))))
                                .orElse(null);
                        // Without a session no advice note is built and null is passed on in its
                        // place.
                        AgentStore advisoryPayload = session == null
                                ? null
                                : AgentStore.buildAdviceNote(session.sessionId, review);
                        long timestamp = this.timestamp;
                        history.postIfAttached(new SwitchTask(this, account, session, advisoryPayload, 15), timestamp);
                    } catch (Exception parseError) {
                        parseError.getMessage();
                    }
                }
                return;
            }
        }
    }

}
