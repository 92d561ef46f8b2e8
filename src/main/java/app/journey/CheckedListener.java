/*
 * Routes a checked-state change on a toggle to one of two actions on a JourneyActivity, chosen by
 * kind. Kind 0 shows or hides photo pins and re-renders the list. Kind 1 arms or cancels a delayed
 * task on the activity's main handler and writes a localized hint. The target is held as a
 * KeyEvent.Callback and cast to JourneyActivity inside each case, so for those kinds the caller
 * must pass a JourneyActivity or the cast throws.
 */
package app.journey;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.example.relay_apk.journey.JourneyActivity;
import com.google.android.material.chip.Chip;

import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.workout.CoachHelpers;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which toggle this instance handles.
    public final int kind;

    public final KeyEvent.Callback target;

    public CheckedListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                {
                    JourneyActivity activity = (JourneyActivity) target;
                    activity.showPhotoPins(checked);
                    // Pin visibility is set before renderItems so the list is drawn with the new
                    // state.
                    activity.renderItems();
                    break;
                }
            case 1:
                {
                    JourneyActivity activity = (JourneyActivity) target;
                    // Any queued resumeTask is removed first on every path. Turning the switch
                    // off, or failing the checks below, therefore leaves nothing queued, and
                    // turning it on never stacks a second post.
                    activity.mainHandler.removeCallbacks(activity.resumeTask);
                    StringBuilder sb = new StringBuilder();
                    if (checked) {
                        // Enabling needs a connected HUD session whose owner for the current
                        // session id equals "running". If either check fails, the switch is reset
                        // and the same message as the disconnected branch is appended.
                        if (HudSessionManager.instance.get(activity).isConnected()) {
                            String owner = CoachHelpers.getSessionOwner(activity.sessionId);
                            if (!"running".equals(owner)) {
                                // Unchecks mapSwitch so the switch does not stay on when no task
                                // was scheduled.
                                activity.mapSwitch.setChecked(false);
                                sb.append("\u8bf7\u5728\u771f\u5b9e\u8fd0\u52a8\u4e2d\u8fde\u63a5\u773c\u955c\u540e\u5f00\u542f\u3002\u7cfb\u7edf\u624b\u673a\u76f8\u673a\u4e0d\u652f\u6301\u540e\u53f0\u81ea\u52a8\u5feb\u62cd\u3002");
                            } else {
                                // The first run fires 30000 ms, that is 30 seconds, after the
                                // switch is turned on.
                                activity.mainHandler.postDelayed(activity.resumeTask, 30000L);
                                sb.append("\u81ea\u52a8\u5feb\u62cd\u5f00\u542f \u00b7 \u9996\u5f2030\u79d2\u540e\uff0c\u540e\u53f0/\u6682\u505c/\u65ad\u8fde\u4e0d\u8865\u62cd");
                            }
                        } else {
                            activity.mapSwitch.setChecked(false);
                            sb.append("\u8bf7\u5728\u771f\u5b9e\u8fd0\u52a8\u4e2d\u8fde\u63a5\u773c\u955c\u540e\u5f00\u542f\u3002\u7cfb\u7edf\u624b\u673a\u76f8\u673a\u4e0d\u652f\u6301\u540e\u53f0\u81ea\u52a8\u5feb\u62cd\u3002");
                        }
                    } else {
                        sb.append("\u81ea\u52a8\u5feb\u62cd\u5df2\u5173\u95ed");
                    }
                    // Each path appends exactly one message, so the hint shows a single localized
                    // line.
                    activity.hintView.setText(LanguageStrings.localize(LanguageText.app, sb.toString()));
                    break;
                }
            default:
                {
                    // A chip does not hand out its own listener, so there is none to forward to.
                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;
                    if (onCheckedChangeListener != null) {
                        onCheckedChangeListener.onCheckedChanged(button, checked);
                    }
                    break;
                }
        }
    }
}
