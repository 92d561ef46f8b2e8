/*
 * Dispatches onboarding button clicks by actionId. Id 0 goes back, 1 finishes setup, 2 opens the
 * body-profile wizard, 3 uploads height and weight, 4 saves a goal, 5 saves the location-sharing
 * choice, and any other id refetches the profile. The saving, goalPending, removing and
 * profilePending flags on the activity block overlapping actions. Each action that contacts the
 * server first writes the local draft, and passes the activity's current requestCounter along with
 * its callback.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.ble.PlanStore;
import com.example.relay_apk.R;
import app.onboarding.OnboardingDrafts;
import app.session.Account;
import app.session.CoachApiClient;

import org.json.JSONObject;

public final class OnboardingClickHandler implements android.view.View.OnClickListener {
    public final int actionId;
    public final OnboardingSetupActivity activity;
    @Override
    public final void onClick(android.view.View v) {
        OnboardingSetupActivity a = activity; switch (actionId) {
            case 0: { int step = OnboardingSetupActivity.DEFAULT_STEP; a.goBackToOnboarding(); break; }
            case 1: { int step = OnboardingSetupActivity.DEFAULT_STEP; a.finishSetup(); break; }
            // The wizard opens only when the session is valid and no save, goal, sharing or
            // profile request is pending, and only after the draft has been written.
            case 2: { int step = OnboardingSetupActivity.DEFAULT_STEP; if (a.isSessionValid() && !a.saving && !a.goalPending && !a.removing && !a.profilePending) { if (!a.saveDraft()) a.statusText.setText(a.getString(R.string.onboarding_draft_save_failed)); else { Intent intent=new Intent(a,BodyProfileWizardActivity.class); a.resultLauncher.a(intent); } } break; }
            case 3: {
                int step = OnboardingSetupActivity.DEFAULT_STEP; OnboardingSetupActivity self=a;
                // Does nothing while a save is running, or when the user is signed in but the
                // first save step has not completed.
                if(!self.isSessionValid()||self.saving||self.account!=null&&!self.firstSaved){break;}
                JSONObject measure;
                try{measure=OnboardingDrafts.buildMeasureJson(self.heightInput.getText().toString(),self.weightInput.getText().toString());}
                catch(Exception error){
                    TextView target=self.statusText;
                    String message;
                    // A non-numeric entry gets its own message. Two known range messages from the
                    // measure parser are swapped for localized strings, and any other error text
                    // is shown unchanged.
                    if(error instanceof NumberFormatException){message=self.getString(R.string.onboarding_measure_number_invalid);}
                    else{
                        message=error.getMessage();
                        // Map the range messages thrown by the measure parser to localized copies
                        if("\u8eab\u9ad8\u8bf7\u8f93\u5165 100\u2013250 cm\uff1b\u8bf7\u786e\u8ba4\u5355\u4f4d\u662f\u5398\u7c73".equals(message))message=self.getString(R.string.onboarding_height_out_of_range);
                        else if("\u4f53\u91cd\u8bf7\u8f93\u5165 30\u2013200 kg\uff1b\u8bf7\u786e\u8ba4\u5355\u4f4d\u662f\u516c\u65a4".equals(message))message=self.getString(R.string.onboarding_weight_out_of_range);
                    }
                    target.setText(message);
                    break;
                }
                // Checked in order: draft write, then sign-in, then a non-empty measurement. So a
                // signed-out user still has their input saved locally.
                if(!self.saveDraft())self.statusText.setText(self.getString(R.string.onboarding_profile_save_failed_draft));
                else if(self.account==null)self.statusText.setText(self.getString(R.string.onboarding_sign_in_to_sync));
                else if(measure.length()==0)self.statusText.setText(self.getString(R.string.onboarding_measure_empty));
                else{
                    // saving is set and the buttons refreshed before the request is sent, so a
                    // second tap is blocked until the callback clears it.
                    self.saving=true;self.statusText.setText(self.getString(R.string.onboarding_syncing));self.refreshButtons();
                    final long request=self.requestCounter; CoachApiClient client=self.apiClient; Account account=self.account; long accountId=account.accountId;
                    ProfileFetchCallback callback=new ProfileFetchCallback(self,request,measure,0);
                    client.putToSession("/me",measure,accountId,account.token,callback);
                }
                break;
            }
            case 4: {
                int step = OnboardingSetupActivity.DEFAULT_STEP; OnboardingSetupActivity self2=a; if(!self2.isSessionValid()||self2.goalPending)break;
                // When signed in, a goal attempt already stored in the draft is re-posted (flag
                // false) in place of building a new goal from the form.
                JSONObject savedAttempt=OnboardingDrafts.loadDraft(self2,self2.ownerId).optJSONObject("goal_attempt");
                if(self2.account!=null&&savedAttempt!=null){self2.postGoal(self2.requestCounter,savedAttempt,false);break;}
                // Signed in but the second save step has not completed: the click is ignored.
                if(self2.account!=null&&!self2.secondSaved)break;
                JSONObject goal;
                // The goal title is picked by spinner position from a four-entry array whose first
                // entry is empty. Any failure while building the goal shows the invalid-value
                // message.
                try{goal=OnboardingDrafts.buildGoalJson(self2.kindSpinner.getSelectedItemPosition(),self2.amountInput.getText().toString(),(new String[]{"", "\u6211\u7684\u5468\u8dd1\u91cf\u76ee\u6807", "\u6211\u7684\u7d2f\u8ba1\u8dd1\u6b65\u76ee\u6807", "\u6211\u7684\u6700\u957f\u5355\u8dd1\u76ee\u6807"})[self2.kindSpinner.getSelectedItemPosition()]);}catch(Exception error){self2.goalText.setText(self2.getString(R.string.onboarding_goal_value_invalid));break;}
                // As with measurements, the draft is written before checking that a goal was
                // chosen and that the user is signed in.
                if(!self2.saveDraft())self2.goalText.setText(self2.getString(R.string.onboarding_profile_save_failed_draft));else if(goal==null)self2.goalText.setText(self2.getString(R.string.onboarding_goal_select));else if(self2.account==null)self2.goalText.setText(self2.getString(R.string.onboarding_goal_save_after_login));else self2.postGoal(self2.requestCounter,goal,true);
                break;
            }
            case 5: {
                int step = OnboardingSetupActivity.DEFAULT_STEP; OnboardingSetupActivity c=a;
                if(c.isSessionValid()&&c.account!=null&&c.firstSaved&&!c.removing){
                    // removing doubles as the busy flag for this request. The chosen value and the
                    // current requestCounter are captured before the call.
                    boolean share=c.shareSwitch.isChecked();long request2=c.requestCounter;c.removing=true;c.summaryText.setText(c.getString(R.string.onboarding_sharing_saving));c.refreshButtons();
                    try{
                        CoachApiClient client=c.apiClient; JSONObject body=new JSONObject().put("share_location",share); Account account=c.account; long accountId=account.accountId; String token=account.token;
                        PlanStore callback=new PlanStore(); callback.store=c; callback.sequence=request2; callback.ready=share;
                        client.putToSession("/me",body,accountId,token,callback);
                    }catch(Exception err){c.removing=false;c.summaryText.setText(c.getString(R.string.onboarding_sharing_save_failed));c.refreshButtons();}
                }
                break;
            }
            default: { int step = OnboardingSetupActivity.DEFAULT_STEP; a.fetchProfile(false,false); break; }
        }
    }

    public OnboardingClickHandler(final OnboardingSetupActivity a, final int id){actionId=id; activity=a;}
}
