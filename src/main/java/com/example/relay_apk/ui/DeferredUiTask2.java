/*
 * Carries one deferred UI step as a Runnable, with the action code choosing the branch and how
 * kind, index and target are read. kind is the owning activity or callback and target the payload.
 * index is a number whose role depends on the branch: a result, page, week, count, generation or
 * load slot. Most branches first check that their page, request or session is still current, so a
 * task for a stale one does nothing. The last branch gathers three separate loads into one
 * SessionViewModel2 and begins the session once all three have reported.
 */
package com.example.relay_apk.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.e_2;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;

import app.ui.dialog.DialogBuilder;
import app.journey.DialogActionListener;
import app.jalvenor.Jalvenor;

import org.json.JSONObject;

/** Runs one of several deferred UI updates, chosen by {@code action}. */
public final class DeferredUiTask2 implements Runnable {
  public final int action;
  /**
   * Each branch casts this to its own owner type.
   */
  public final Object kind;
  public final int index;
  /**
   * Payload such as a saved entity, an error string, a page view or a JSON object; several
   * branches accept null.
   */
  public final Object target;

  /**
   * Stores the RunActivity as kind, which fits only the branches that cast kind to RunActivity,
   * actions 3 and 4.
   */
  public DeferredUiTask2(RunActivity activity, Object target, int index, int action) {
    this.action = action;
    this.kind = activity;
    this.target = target;
    this.index = index;
  }

  public DeferredUiTask2(int index, int action, Object kind, Object target) {
    this.action = action;
    this.kind = kind;
    this.index = index;
    this.target = target;
  }

  @Override
  public final void run() {
    Object target = this.target;
    int index = this.index;
    Object kind = this.kind;
    switch (this.action) {
      // Handles a jalvenor save result. index is both the stored result and a string resource id
      // for the status text.
      case 0:
        JalvenorEditorActivity activity = (JalvenorEditorActivity) kind;
        JalvenorEditorActivity.EditorState state = activity.editorState;
        state.savePending = false;
        state.saveResult = index;
        Jalvenor jalvenor = (Jalvenor) target;
        // A null jalvenor cancels close-after-save. Otherwise the saved fields are copied and
        // dirty is cleared, with start time mapped to createdAt and end time to updatedAt.
        if (jalvenor == null) {
          state.closeAfterSave = false;
        }
        if (jalvenor != null) {
          state.id = jalvenor.id;
          state.title = jalvenor.title;
          state.revision = jalvenor.revision;
          state.createdAt = jalvenor.startTime;
          state.updatedAt = jalvenor.endTime;
          state.dirty = false;
        }
        // The result is published to changes even if the session check below fails; only the
        // button and status updates depend on it.
        state.changes.setValue(index);
        if (activity.ensureSessionValid()) {
          activity.updateButtons();
          activity.statusText.setText(index);
        }
        return;
      case 1:
        ReportCallback callback = (ReportCallback) kind;
        String reason = (String) target;
        CoachPlanBuilderActivity activity2 = (CoachPlanBuilderActivity) callback.owner;
        // Reports code 5 with the week shown as index + 1, so index 0 is the first week, followed
        // by the text errorMessageFor builds from the reason.
        activity2.failWith(5, "采用响应已收到；第" + (index + 1) + "周日历读取失败：" + CoachPlanBuilderActivity.errorMessageFor(activity2, reason));
        return;
      case 2:
        OnboardingActivity activity3 = (OnboardingActivity) kind;
        // The page must still be current, and the view registered at index must be the same object
        // that was posted; a page scrolled away or replaced in the meantime is skipped.
        if (activity3.motionActive && activity3.pager.getCurrentItem() == index && activity3.pageViews.get(index) == target) {
          View page = (View) target;
          if (!page.isAttachedToWindow()) {
            return;
          }
          // With system animations off, the page is reset by resetAnimations instead.
          if (ValueAnimator.areAnimatorsEnabled()) {
            // Start delays stagger the fade-ins, from 20 ms for the hero up to 340 ms for the
            // fact.
            activity3.fadeInView(page.findViewById(R.id.onb_hero), 20L);
            activity3.fadeInView(page.findViewById(R.id.onb_title), 70L);
            activity3.fadeInView(page.findViewById(R.id.onb_subtitle), 150L);
            activity3.fadeInView(page.findViewById(R.id.onb_action), 210L);
            activity3.fadeInView(page.findViewById(R.id.onb_fact), 340L);
            View mark = page.findViewById(R.id.onb_mark);
            // Cancelling first keeps an earlier scale animation from overriding the reset to 0.68.
            mark.animate().cancel();
            mark.setScaleX(0.68f);
            mark.setScaleY(0.68f);
            mark.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(70L)
                .setDuration(550L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
            LinearLayout cards = page.findViewById(R.id.onb_cards);
            for (int i = 0; i < cards.getChildCount(); i++) {
              // Cards start at 270 ms plus 60 ms each, so the third card starts at 390 ms.
              activity3.fadeInView(cards.getChildAt(i), 270 + i * 60L);
            }
          } else {
            OnboardingActivity.resetAnimations(page);
          }
        }
        return;
      case 3:
        boolean created = RunActivity.authPromptShown;
        RunActivity activity4 = (RunActivity) kind;
        if (!activity4.canStartRun()) {
          return;
        }
        RunEntity entity = (RunEntity) target;
        // The merge prompt needs a run and a positive count, and is not stacked on a dialog
        // already showing.
        if (entity != null && index > 0) {
          Dialog dialog = activity4.dialog;
          if (dialog == null || !dialog.isShowing()) {
            DialogBuilder builder = new DialogBuilder(activity4);
            String title = activity4.getString(R.string.runui_merge_title);
            e_2 params = (e_2) builder.target;
            params.d = title;
            params.f = activity4.getString(R.string.runui_merge_message, Integer.valueOf(index));
            // The first choice hands the entity to DialogActionListener with code 8. Full run has
            // no listener, so it only dismisses. The last choice opens action 0 of
            // DialogClickListener, the delete confirmation for the same count.
            builder.setPositiveButton(activity4.getString(R.string.runui_merge_through_here), new DialogActionListener(activity4, 8, entity));
            builder.setNegativeButton(activity4.getString(R.string.runui_merge_full_run), null);
            builder.setNeutralButton(activity4.getString(R.string.runui_merge_cancel), new DialogClickListener(activity4, index, 0));
            // Kept on the activity so the isShowing check above sees it next time.
            activity4.dialog = builder.show();
          }
        }
        return;
      case 4:
        boolean okay = RunActivity.authPromptShown;
        ((RunActivity) kind).sendCoachText(index - 1, (String) target);
        return;
      case 5:
        SaveRunActivity activity5 = (SaveRunActivity) kind;
        // Only the load whose generation is still current writes, so text from a superseded load
        // is dropped.
        if (index == activity5.loadGeneration && activity5.isSessionActive()) {
          String message = activity5.getString(2131824023);
          ((TextView) target).setText(message);
        }
        return;
      case 6:
        GrowthSaveCallback callback2 = (GrowthSaveCallback) kind;
        int[] stageTitleIds = SaveRunActivity.STAGE_TITLE_IDS;
        SaveRunActivity activity6 = callback2.activity;
        if (activity6.isCoachRequestCurrent(index)) {
          boolean notChinese = activity6.isNotChinese();
          String error = (String) target;
          // Outside Chinese the text comes from GuideDialogs. In Chinese there are three fixed
          // messages: one for a 404 whose body says "Run not found", one for any other 404, and
          // one for every other error, null included.
          activity6.statusText = notChinese ? GuideDialogs.getErrorMessage(activity6, error)
              : error != null && error.startsWith("HTTP 404:")
                  ? (error.contains("\"Run not found\"") ? "云端已无这条运动，无法确认成长贡献" : "服务器暂未支持本次运动成长，请稍后重试")
                  : "暂时无法读取成长，请重试";
          activity6.showRewardButton = true;
          activity6.updateCoachCard();
        }
        return;
      default:
        // Nothing happens once the view model is released or started, or while its session is not
        // ready.
        SessionViewModel2 state2 = (SessionViewModel2) ((DialogBuilder) kind).target;
        if (!state2.released && !state2.started && state2.isSessionReady()) {
          JSONObject json = (JSONObject) target;
          try {
            // Slot 0 is growth and slot 1 the invite summary; any other slot is the share token,
            // which also marks a reset as needed.
            if (index == 0) {
              if (json == null) {
                // A missing growth object is handled like a parse failure, so sessionData keeps
                // its old value.
                throw new IllegalArgumentException("missing growth");
              }
              state2.sessionData = GrowthState.fromJson(json);
            } else if (index == 1) {
              state2.sessionError = InviteSummary.fromJson(json);
            } else {
              state2.shareTarget = PublicationState.parseToken(json);
              state2.resetNeeded = true;
            }
          } catch (IllegalArgumentException ignored) {
          }
          // The slot's flag is set even when parsing threw IllegalArgumentException, so a failed
          // load still counts as reported; other exceptions are not caught here.
          if (index == 0) {
            state2.refreshing = true;
          } else if (index == 1) {
            state2.paused = true;
          } else {
            state2.pending = true;
          }
          // The loads can report in any order; the session begins on the call that sets the last
          // of the three flags.
          if (state2.refreshing && state2.paused && state2.pending) {
            state2.beginSession();
          }
        }
        return;
    }
  }
}
