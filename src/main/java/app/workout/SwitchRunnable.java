/*
 * Runs one of many unrelated deferred actions picked by the which code, casting target to the type
 * that case expects, so a code paired with the wrong target type throws ClassCastException. The
 * actions cover disposing a voice session, deleting a file, refreshing history, calendar,
 * leaderboard and AI-access screens, filling plan slots with fixed labels, and showing dialogs or
 * running tasks.
 */
package app.workout;

import android.content.Context;
import android.view.View;

import com.example.relay_apk.ui.RunShareHelper;
import com.google.android.material.carousel.CarouselLayoutManager;

import java.io.File;
import java.util.Objects;

import app.achievements.AppSupport;
import runner.RunContext;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.session.SessionManager;
import app.tasks.PendingTask;
import app.ui4.AiAccessFragment;
import app.ui4.CodeLabel;
import app.ui4.CoachPlanFragment;
import app.ui4.HistoryCalendarFragment;
import app.ui4.HistoryFragment;
import app.ui4.LeaderboardFragment;
import app.ui4.PlanCallback;
import app.ui4.PlanResponseCallback;
import app.ui4.ResultCallback2;
import app.ui4.RunHistoryRepository;
import app.lock.UpdatePromptManager;

public final class SwitchRunnable implements Runnable {
  public final void run() {
    switch (which) {
      case 0:
        ((VoiceCoachSession) target).disposeSession();
        return;
      case 1:
        ((File) target).delete();
        return;
      case 2: {
        HistoryFragment fragment = (HistoryFragment) ((androidx.appcompat.widget.Q0_2) target).b;
        // Returns early unless fragment.s() is true and the recycler view still exists.
        if (!fragment.s() || fragment.recyclerView == null) return;
        String owner = AppSupport.currentUserKey(new SessionManager(fragment.O()));
        String sport = CoachHelpers.getCurrentSportMode(fragment.O());
        // If the current user key and sport mode both match what the fragment last loaded,
        // reload() is enough; otherwise refresh(true) is called.
        if (Objects.equals(owner, fragment.userId)
            && Objects.equals(sport, fragment.region)) fragment.reload();
        else fragment.refresh(true);
        return;
      }
      case 3: {
        RunHistoryRepository repository = (RunHistoryRepository) target;
        // A closed repository is left untouched; otherwise invalidate runs before config, so
        // config runs after the invalidation.
        if (!repository.closed) {
          repository.invalidate();
          repository.config.run();
        }
        return;
      }
      case 4: {
        HistoryCalendarFragment fragment = (HistoryCalendarFragment) target;
        View root = fragment.rootView;
        // With no root view there is no context for the session and nothing to refresh.
        if (root == null) return;
        SessionManager session = new SessionManager(root.getContext());
        // The calendar is stable only if the owner namespace equals the current user key and any
        // cache matches the session; a null cache counts as matching.
        boolean stable = Objects.equals(
            fragment.ownerNamespace, AppSupport.currentUserKey(session))
            && (fragment.cache == null || fragment.cache.matches(session));
        if (!stable) fragment.refreshCalendar();
        return;
      }
      case 5: {
        Context context = ((ResultCallback2) target).presenter.O();
        // Shows a fixed message as a toast using the presenter's context.
        TextJoiner.showToast(LanguageText.app, "\u5220\u9664\u5931\u8d25", context, 0);
        return;
      }
      case 6: {
        LeaderboardFragment fragment = (LeaderboardFragment) target;
        // Resets only when a session exists and the fragment reports it is not ready.
        if (fragment.session != null && !fragment.isReady()) fragment.resetForAccountSwitch();
        return;
      }
      case 7: {
        PlanResponseCallback r = (PlanResponseCallback) target;
        // getClass() throws NullPointerException on a null callback before the planner is touched.
        r.getClass();
        // Cases 7 to 10 put fixed CodeLabels with a false flag into planner slots 1, 2, 4 and 0;
        // cases 13 to 16 put the same labels into the same slots through PlanCallback.owner.
        r.planner.setHealthItem(1, new CodeLabel("\u8425\u517b\u8bb0\u5f55\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 8: {
        PlanResponseCallback r = (PlanResponseCallback) target;
        r.getClass();
        r.planner.setHealthItem(2, new CodeLabel("\u8865\u6c34\u8bb0\u5f55\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 9: {
        PlanResponseCallback r = (PlanResponseCallback) target;
        r.getClass();
        r.planner.setHealthItem(4, new CodeLabel("\u8eab\u4f53\u8d44\u6599\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 10: {
        PlanResponseCallback r = (PlanResponseCallback) target;
        r.getClass();
        r.planner.setHealthItem(0, new CodeLabel("\u5929\u6c14\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 11:
        // Shows the paid-required dialog for the coach plan fragment held by the run context.
        RunShareHelper.showPaidRequiredDialog(((CoachPlanFragment) ((RunContext) target).fragment).k());
        return;
      case 12:
        ((androidx.appcompat.app.i) target).dismiss();
        return;
      case 13: {
        PlanCallback r = (PlanCallback) target;
        r.getClass();
        r.owner.setItem(1, new CodeLabel("\u8425\u517b\u8bb0\u5f55\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 14: {
        PlanCallback r = (PlanCallback) target;
        r.getClass();
        r.owner.setItem(2, new CodeLabel("\u8865\u6c34\u8bb0\u5f55\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 15: {
        PlanCallback r = (PlanCallback) target;
        r.getClass();
        r.owner.setItem(4, new CodeLabel("\u8eab\u4f53\u8d44\u6599\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 16: {
        PlanCallback r = (PlanCallback) target;
        r.getClass();
        r.owner.setItem(0, new CodeLabel("\u5929\u6c14\u6682\u4e0d\u53ef\u8bfb\u53d6", "\u5f85\u8fde\u63a5", false));
        return;
      }
      case 17:
        {
            AiAccessFragment fragment = (AiAccessFragment) target;
            // All three conditions must hold; otherwise nothing changes, including requestSerial.
            if (fragment.s()
                    && fragment.I != null
                    && fragment.statusView != null) {
                // requestSerial is increased before the labels and status text are redrawn.
                fragment.requestSerial++;
                fragment.updateFeatureLabels();
                fragment.statusView.setText(
                        fragment.q(
                                2131823800));
            }
            return;
        }
      // Cases 18 and 19 delegate entirely to the target's own method.
      case 18: ((UpdatePromptManager) target).showUpdateDialog(); return;
      case 19: ((PendingTask) target).execute(); return;
      // Any which above 19, or negative, requests a new layout from a CarouselLayoutManager.
      default: ((CarouselLayoutManager) target).requestLayout();
    }
  }
  public final Object target;
  public final int which;

  public SwitchRunnable(int which, Object target) {
    this.which=which;
    this.target=target;
  }
}
