/*
 * One click listener type serves three onboarding buttons, told apart by mode. Mode 0 steps the
 * pager back. Mode 1 sends the user to login, jumps to the last page, or on the last page opens an
 * id-entry dialog. Any other mode steps forward and, on the last page, saves a draft and starts
 * setup. All of these read and drive state held on the shared OnboardingActivity: its pager,
 * pageSpecs, session fields and consent flags.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.e_2;
import app.ui.dialog.DialogBuilder;
import app.journey.DialogActionListener;
import app.onboarding.OnboardingDrafts;

import org.json.JSONObject;

public final class OnboardingNavListener implements View.OnClickListener {

  public final OnboardingActivity activity;
  public final int mode;

  public OnboardingNavListener(OnboardingActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    OnboardingActivity activity = this.activity;
    switch (mode) {
      case 0:

        int prev = activity.pager.getCurrentItem();
        // Wrap around to the last page when going back from the first one.
        if (prev == 0) {
          prev = activity.pageSpecs.length;
        }
        // With three pages, going back from page 0 sets prev to 3 and selects page 2; going back
        // from page 2 selects page 1.
        activity.pager.setCurrentItem(prev - 1, true);
        break;
      case 1:

        // An invalid session closes the screen instead of navigating, in both mode 1 and the
        // forward path.
        if (!activity.isSessionValid()) {
          activity.finish();
        } else {
          prev = activity.pager.getCurrentItem();
          if (prev == (activity.pageSpecs.length - 1)) {
            if (!activity.isSessionValid()) {
              activity.finish();
            } else if (activity.sessionState == null) {
              Toast.makeText(activity, activity.getString(2131820765), 0).show();
            } else {
              // The id field is single-line, capped at 16 characters and forced to upper case as
              // it is typed.
              final EditText idInput = new EditText(activity);
              EditText inputIn = idInput;
              inputIn.setHint(activity.getString(2131820764));
              inputIn.setSingleLine(true);
              inputIn.setFilters(
                  new InputFilter[] {new InputFilter.LengthFilter(16), new InputFilter.AllCaps()});
              LinearLayout wrapper = new LinearLayout(activity);
              LinearLayout container = wrapper;
              // Converts 20dp to pixels for the side padding; at density 2.0 this is 40 pixels on
              // each side.
              int start =
                  (int)
                      (activity.getResources().getDisplayMetrics().density *
                          20.0F);
              container.setPadding(start, 0, start, 0);
              container.addView(
                  inputIn,
                  new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT));
              DialogBuilder bLayout = new DialogBuilder(activity);
              String linkTitle = activity.getString(2131820771);
              e_2 params = (e_2) bLayout.target;
              params.d = linkTitle;
              params.f = activity.getString(2131820766);
              params.t = container;
              // The negative button has no listener. The positive button hands the id field to
              // DialogActionListener with code 4, which reads the entered text when it is pressed.
              bLayout.setNegativeButton(activity.getString(2131820823), null);
              bLayout.setPositiveButton(
                  activity.getString(2131820805),
                  new DialogActionListener(activity, 4, idInput));
              bLayout.show();
            }
          } else if ((prev == 0) && (activity.sessionState == null)) {
            // On the first page with no session, this opens the login screen; on any other page
            // before the last, the pager jumps straight to the last page.
            activity.startActivity(new Intent(activity, LoginActivity.class));
          } else {
            activity.pager.setCurrentItem(activity.pageSpecs.length - 1, true);
          }
        }
        break;
      default:
        prev = activity.pager.getCurrentItem();
        // The test uses >=, so any index at or past the last page counts as the end of onboarding.
        if (prev >= (activity.pageSpecs.length - 1)) {
          if (!activity.isSessionValid()) {
            activity.finish();
          } else if (!activity.medicalConsent) {
            View scroll = activity.shareCheckBox;
            if (scroll != null) {
              scroll.requestFocus();
              Rect rect =
                  new Rect(0, 0, activity.shareCheckBox.getWidth(), activity.shareCheckBox.getHeight());
              activity.shareCheckBox.requestRectangleOnScreen(rect, true);
            }
            Toast.makeText(activity, activity.getString(2131820783), 0).show();
          } else {
            boolean share = activity.shareConsent;
            try {
              // Building the draft can throw JSONException; that and any other exception in this
              // block give a long toast instead of continuing.
              JSONObject merged = new JSONObject().put("step", 4).put("complete", false);
              String owner = activity.introOwner;
              // A false result from the merge leaves the user on this page with a long toast;
              // setup starts only after the draft is stored.
              boolean mergeOk = OnboardingDrafts.mergeDraft(activity, owner, merged);
              if (!mergeOk) {
                Toast.makeText(activity, activity.getString(2131820761), 1).show();
              } else {
                activity.startActivity(
                    new Intent(activity, OnboardingSetupActivity.class)
                        .putExtra("choice_owner", activity.introOwner)
                        .putExtra("choice_session", activity.introSession)
                        .putExtra("choice_share", share));
                // Finishing after the launch removes onboarding from the back stack, so Back from
                // setup does not return here.
                activity.finish();
              }
            } catch (Exception exc) {
              Toast.makeText(activity, activity.getString(2131820760), 1).show();
            }
          }
        } else {
          // Before the last page, Next advances by exactly one page with animation.
          activity.pager.setCurrentItem(prev + 1, true);
        }
        break;
    }
  }
}
