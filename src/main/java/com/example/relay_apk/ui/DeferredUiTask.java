/*
 * Packs one of five deferred UI updates into a Runnable. Each constructor stores an owner, a
 * token, a payload, a text value and a flag in generic fields, and sets kind so run() can later
 * cast them back to the right types. Most branches first compare the token with a sequence counter
 * on the target screen and do nothing when the two differ, so a reply to an older request cannot
 * overwrite newer state. The branches refresh a coaching insight, summarise and reconcile
 * onboarding goals, open a recovered run, start a GPX export file picker, or fill in an
 * achievements line.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import app.achievements.AchievementSummary;
import app.achievements.AppSupport;
import app.intercom.CallbackDispatcher;
import app.journey.TextJoiner;
import app.onboarding.OnboardingDrafts;
import app.plan.RequestCallback;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.ui4.ProfileFragment;
import app.text.StringFormat;
import app.workout.WorkoutRecoveryEntry;

public final class DeferredUiTask implements Runnable {
   // Selects which deferred UI update run() performs; set by the constructor used.
   public final int kind;
   /**
    * Its type depends on kind: an AsyncCallback, CallbackDispatcher, RequestCallback or
    * RunActivity. run() casts it without checking.
    */
   public final Object owner;
   /**
    * For kinds 0, 1, 3 and 4 it is a request sequence number matched against the target's counter;
    * for kind 2 it is the local run id passed on to the save screen.
    */
   public final long token;
   /**
    * Depends on kind: an Account, a JSON goal attempt, a WorkoutRecoveryEntry or a TextView.
    */
   public final Object payload;
   /**
    * A String for kinds 0 to 3, and an AchievementSummary for kind 4.
    */
   public final Object text;
   /**
    * Picks the failure message in kind 0, allows saving a new attempt in kind 1, gates opening the
    * run in kind 2, marks a successful export in kind 3 and adds a suffix in kind 4.
    */
   public final boolean enabled;

   /**
    * Kind 4 writes an achievement summary line into the given TextView.
    */
   public DeferredUiTask(RequestCallback callback, long token, TextView view, AchievementSummary summary, boolean enabled) {
      this.kind = 4;
      this.owner = callback;
      this.token = token;
      this.payload = view;
      this.text = summary;
      this.enabled = enabled;
   }

   /**
    * Kind 3 carries a GPX export result for RunDetailActivity.
    */
   public DeferredUiTask(CallbackDispatcher dispatcher, long token, boolean enabled, String body, Account account) {
      this.kind = 3;
      this.owner = dispatcher;
      this.token = token;
      this.enabled = enabled;
      this.text = body;
      this.payload = account;
   }

   /**
    * Kind 1 carries the server's goal list body and the goal the user attempted.
    */
   public DeferredUiTask(AsyncCallback callback, long token, String body, JSONObject attempt, boolean enabled) {
      this.kind = 1;
      this.owner = callback;
      this.token = token;
      this.text = body;
      this.payload = attempt;
      this.enabled = enabled;
   }

   /**
    * Kind 0 carries a reply for the coaching insight screen.
    */
   public DeferredUiTask(AsyncCallback callback, Account account, long token, String body, boolean enabled) {
      this.kind = 0;
      this.owner = callback;
      this.payload = account;
      this.token = token;
      this.text = body;
      this.enabled = enabled;
   }

   /**
    * Kind 2 opens a recovered run or explains why it cannot open.
    */
   public DeferredUiTask(RunActivity activity, boolean enabled, long token, String reason, WorkoutRecoveryEntry entry) {
      this.kind = 2;
      this.owner = activity;
      this.enabled = enabled;
      this.token = token;
      this.text = reason;
      this.payload = entry;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            AsyncCallback callback = (AsyncCallback)this.owner;
            int initialValue = CompanionCoachActivity.initialValue;
            Account account = (Account)this.payload;
            CompanionCoachActivity activity = (CompanionCoachActivity)callback.target;
            // Acts only if the account is still the valid session and no newer insight request has
            // been issued since this one.
            if (activity.isSessionValid(account) && this.token == activity.requestSeq) {
               // If clearing the poster cache entry named by text succeeds, the insight is reset
               // to a resource message; otherwise enabled picks one of two fixed failure messages.
               // Either way render() runs so the screen shows the new state.
               if (RunShareHelper.clearPosterCacheEntry(activity, (String)this.text)) {
                  activity.insight = null;
                  activity.insightState = activity.getString(2131823796);
                  activity.render();
               } else {
                  activity.insight = null;
                  String message;
                  if (this.enabled) {
                     message = "智能解释未完成，请刷新重新核对。";
                  } else {
                     message = "可信运动事实暂不可读取。";
                  }

                  activity.insightState = message;
                  activity.render();
               }
            }
            break;
         }
         case 1: {
            AsyncCallback callback = (AsyncCallback)this.owner;
            long token = this.token;
            String body = (String)this.text;
            JSONObject attempt = (JSONObject)this.payload;
            boolean enabled = this.enabled;
            OnboardingSetupActivity activity = (OnboardingSetupActivity)callback.target;
            int defaultStep = OnboardingSetupActivity.DEFAULT_STEP;
            // Replies that are stale or that arrive after the session ended are dropped.
            if (activity.isSessionValid() && token == ((OnboardingSetupActivity)callback.target).requestCounter) {
               JSONArray goals;
               // A body that is not a JSON array reports an error through the callback and leaves
               // the screen untouched, skipping every later step.
               try {
                  goals = new JSONArray(body);
               } catch (Exception e) {
                  callback.onError("invalid goal list");
                  break;
               }

               ((OnboardingSetupActivity)callback.target).secondSaved = true;
               ((OnboardingSetupActivity)callback.target).goalPending = false;
               // The header counts every goal, but at most the first five are listed under it; for
               // eight goals the header receives 8 and five bullet lines follow.
               StringBuilder summary = new StringBuilder(((OnboardingSetupActivity)callback.target).getString(2131820736, goals.length()));

               for(int i = 0; i < Math.min(5, goals.length()); ++i) {
                  JSONObject goal = goals.optJSONObject(i);
                  if (goal != null) {
                     summary.append("\n• ").append(goal.optString("label", ((OnboardingSetupActivity)callback.target).getString(2131820738))).append(" · ").append(goal.optString("target"));
                     String unit;
                     // Each bullet is the label (or a resource fallback) and the target; kinds
                     // starting with pr_ take a resource unit, all others take km.
                     if (goal.optString("kind").startsWith("pr_")) {
                        unit = ((OnboardingSetupActivity)callback.target).getString(2131820817);
                     } else {
                        unit = " km";
                     }

                     summary.append(unit);
                  }
               }

               ((OnboardingSetupActivity)callback.target).hintText.setText(summary.toString());
               OnboardingSetupActivity draftOwner = (OnboardingSetupActivity)callback.target;
               // An attempt already saved in the draft takes priority over the one passed in, and
               // fromDraft records this so the match below also requires equal labels.
               JSONObject savedAttempt = OnboardingDrafts.loadDraft(draftOwner, draftOwner.ownerId).optJSONObject("goal_attempt");
               JSONObject reference;
               if (savedAttempt != null) {
                  reference = savedAttempt;
               } else {
                  reference = attempt;
               }

               boolean fromDraft;
               if (savedAttempt != null) {
                  fromDraft = true;
               } else {
                  fromDraft = false;
               }

               // Look for a server goal equal to the attempted one (same label too when it came from the draft).
               JSONObject matched = null;
               if (reference != null) {
                  for(int i = 0; i < goals.length(); ++i) {
                     JSONObject candidate = goals.optJSONObject(i);
                     // A candidate matches only if it has a positive numeric id, the same kind, a
                     // numeric target exactly equal under Double.compare, and a null deadline. For
                     // example, a reference target of 10.0 matches a candidate target of 10 but
                     // not 10.5.
                     if (candidate != null && candidate.opt("id") instanceof Number && candidate.optLong("id") > 0L && reference.optString("kind").equals(candidate.optString("kind")) && candidate.opt("target") instanceof Number && Double.compare(reference.optDouble("target"), candidate.optDouble("target")) == 0 && candidate.isNull("deadline") && (!fromDraft || reference.optString("label").equals(candidate.optString("label")))) {
                        matched = candidate;
                        break;
                     }
                  }
               }

               // There are four outcomes. A match confirms the goal and stores its id in the
               // draft, ignoring any failure there. An unmatched draft attempt shows one message.
               // A new attempt with enabled set is saved and then posted. Anything else shows a
               // fallback message.
               if (matched != null) {
                  ((OnboardingSetupActivity)callback.target).goalText.setText(((OnboardingSetupActivity)callback.target).getString(2131820735));

                  try {
                     OnboardingSetupActivity confirmOwner = (OnboardingSetupActivity)callback.target;
                     OnboardingDrafts.mergeDraft(confirmOwner, confirmOwner.ownerId, (new JSONObject()).put("goal_confirmed_id", matched.getLong("id")));
                  } catch (Exception e) {
                  }
               } else if (savedAttempt != null) {
                  ((OnboardingSetupActivity)callback.target).goalText.setText(((OnboardingSetupActivity)callback.target).getString(2131820750));
               } else if (enabled && attempt != null) {
                  OnboardingSetupActivity draftActivity = (OnboardingSetupActivity)callback.target;
                  String ownerId = draftActivity.ownerId;
                  boolean saved;
                  // Locking on OnboardingDrafts.class makes the load, check and save one step
                  // against other code that locks the same class, so two tasks cannot both store
                  // an attempt. An existing attempt or a failed save leaves saved false.
                  synchronized(OnboardingDrafts.class) {
                     JSONObject draft = OnboardingDrafts.loadDraft(draftActivity, ownerId);
                     if (draft.optJSONObject("goal_attempt") == null) {
                        try {
                           draft.put("goal_attempt", attempt);
                           saved = OnboardingDrafts.saveDraft(draftActivity, ownerId, draft);
                        } catch (Exception e) {
                           saved = false;
                        }
                     } else {
                        saved = false;
                     }
                  }

                  if (!saved) {
                     ((OnboardingSetupActivity)callback.target).goalText.setText(((OnboardingSetupActivity)callback.target).getString(2131820741));
                  } else {
                     OnboardingSetupActivity postActivity = (OnboardingSetupActivity)callback.target;
                     // The session is checked again before posting. goalPending and refreshButtons
                     // mark the request as pending, and ProfileFetchCallback gets the reply along
                     // with this token and attempt.
                     if (postActivity.isSessionValid()) {
                        postActivity.goalPending = true;
                        postActivity.goalText.setText(postActivity.getString(2131820751));
                        postActivity.refreshButtons();
                        CoachApiClient client = postActivity.apiClient;
                        Account account = postActivity.account;
                        long accountId = account.id;
                        ProfileFetchCallback fetchCallback = new ProfileFetchCallback(postActivity, token, attempt, 1);
                        client.postToSession("/goals", attempt, accountId, account.token, fetchCallback);
                     }
                  }
               } else {
                  OnboardingSetupActivity fallbackActivity = (OnboardingSetupActivity)callback.target;
                  fallbackActivity.goalText.setText(fallbackActivity.getString(2131820755));
               }

               // The subtitle time and buttons are refreshed on every non-stale path except an
               // unparsable body.
               OnboardingSetupActivity.updateSubtitleTime((OnboardingSetupActivity)callback.target);
               ((OnboardingSetupActivity)callback.target).refreshButtons();
            }
            break;
         }
         case 2: {
            boolean authPromptShown = RunActivity.authPromptShown;
            RunActivity activity = (RunActivity)this.owner;
            // Needs the enabled flag and a positive run id. Otherwise text picks the toast: the
            // clock mismatch code gets its own message and every other reason gets a general one.
            if (this.enabled && this.token > 0L) {
               WorkoutRecoveryEntry entry = (WorkoutRecoveryEntry)this.payload;
               // Runs in the legacy:unclaimed namespace or owned by the current user open; any
               // other owner gets a toast and nothing opens.
               if (!"legacy:unclaimed".equals(entry.ownerNamespace) && !AppSupport.isCurrentUser(new SessionManager(activity), entry.ownerNamespace)) {
                  TextJoiner.showToast(activity, 2131824962, activity, 1);
               } else {
                  Intent intent = (new Intent(activity, SaveRunActivity.class)).putExtra("local_run_id", this.token).putExtra("show_post_run", true);
                  String namespace = entry.ownerNamespace;
                  // Only legacy runs pass their namespace as an extra; owned runs send just the id
                  // and show_post_run.
                  if ("legacy:unclaimed".equals(namespace)) {
                     intent.putExtra("local_owner_namespace", "legacy:unclaimed");
                  }

                  activity.startActivity(intent);
               }
            } else {
               Toast.makeText(activity, activity.getString("recording_clock_mismatch".equals((String)this.text) ? 2131824960 : 2131824961), 1).show();
            }
            break;
         }
         case 3: {
            CallbackDispatcher dispatcher = (CallbackDispatcher)this.owner;
            RunDetailActivity activity = (RunDetailActivity)dispatcher.target;
            // Ignored when the activity's session is gone or a newer GPX request has been issued.
            if (activity.isSessionAlive() && this.token == activity.gpxRequestSeq) {
               boolean succeeded = this.enabled;
               // A successful body is held as UTF-8 bytes, together with its account, until the
               // user picks a file, unless a cloud delete is running or already acknowledged.
               if (succeeded && !activity.isCloudDeleting && !activity.cloudDeleteAcked) {
                  activity.pendingGpxBytes = ((String)this.text).getBytes(StandardCharsets.UTF_8);
                  activity.pendingSession = (Account)this.payload;
                  activity.isGpxPending = true;
                  activity.refreshButtons();
                  Intent intent = (new Intent("android.intent.action.CREATE_DOCUMENT")).addCategory("android.intent.category.OPENABLE").setType("application/gpx+xml");
                  String pendingName = activity.pendingExportName;
                  String title;
                  // With no preset export name, the title is a resource prefix, then the server
                  // run id, then .gpx.
                  if (pendingName == null) {
                     title = StringFormat.concat((new StringBuilder()).append(activity.getString(2131824251)), activity.serverRunId, ".gpx");
                  } else {
                     title = pendingName;
                  }

                  intent = intent.putExtra("android.intent.extra.TITLE", title);

                  try {
                     // Request code 1816 identifies this export when the picker result comes back.
                     // If launching fails, the pending bytes and flags are reset and a toast is
                     // shown.
                     activity.startActivityForResult(intent, 1816);
                  } catch (Exception e) {
                     activity.pendingGpxBytes = null;
                     activity.pendingSession = null;
                     activity.isGpxPending = false;
                     activity.isPickingFile = false;
                     activity.refreshButtons();
                     Toast.makeText(activity, activity.getString(2131824027), 1).show();
                  }
               } else {
                  // Reached on failure, or on success blocked by a cloud delete; isExportBusy is
                  // set only when the export itself failed.
                  activity.isPickingFile = false;
                  activity.isExportBusy = !succeeded;
                  activity.refreshButtons();
                  Toast.makeText(activity, activity.getString(2131824014), 1).show();
               }
            }
            break;
         }
         default: {
            ProfileFragment fragment = (ProfileFragment)((RequestCallback)this.owner).owner;
            // Writes only if no newer achievements request has replaced this one.
            if (this.token == fragment.achievementsSeq) {
               AchievementSummary summary = (AchievementSummary)this.text;
               // The line is a resource format filled with the unlocked count and the total badge
               // count, plus a resource suffix when enabled. For example, 3 unlocked of 12 badges
               // fills in 3 and 12.
               StringBuilder builder = (new StringBuilder()).append(fragment.getString(2131820925, summary.unlockedCount, summary.badges.size()));
               String suffix;
               if (this.enabled) {
                  suffix = fragment.getString(2131821177);
               } else {
                  suffix = "";
               }

               String line = builder.append(suffix).toString();
               ((TextView)this.payload).setText(line);
            }
         }
      }

   }
}
