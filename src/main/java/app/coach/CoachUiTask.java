/*
 * Reports the answer to a screen's earlier request on that screen's UI thread. For kinds 4 and 6
 * the task carries the account, sequence number and pending object captured when the request was
 * sent, and it acts only while the screen still holds all three. It then clears the screen's busy
 * flag, shows a localized notice with the server's message in full-width brackets and re-renders.
 * Any other kind takes the settings path.
 */
package app.coach;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.SettingsActivity;
import work.scheduler.TimedCallback;

/**
 * The answer to a screen's request, run on its UI thread; kind picks the screen. 4: a companion
 * coach action failed; 6: a schedule booking change failed; 14: the account check of the settings
 * screen succeeded. A failed action stays pending so the same request can be retried.
 */
public final class CoachUiTask implements Runnable {
    public final TimedCallback request;
    public final Object key;
    public final long generation;
    public final Object payload;
    public final String message;
    public final int kind;

    public CoachUiTask(TimedCallback request, Object key, long generation, Object payload, String message, int kind) {
        this.request = request;
        this.key = key;
        this.generation = generation;
        this.payload = payload;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                CompanionCoachActivity screen = (CompanionCoachActivity) request.getOwner();
                // payload is compared by identity, so a newer action, even one with equal content,
                // makes this answer stale, and it is dropped without touching the screen.
                if (!screen.session((Account) key) || generation != screen.actionSeq || payload != screen.pendingAction) return;
                screen.actionInFlight = false;
                screen.error = LanguageStrings.localize(LanguageText.app, "服务端尚未确认这次操作，可重试同一操作") + "（" + message + "）";
                screen.render();
                return;
            }
            case 6: {
                PreWorkoutScheduleActivity screen = (PreWorkoutScheduleActivity) request.getOwner();
                if (!screen.isSessionValid((Account) key) || generation != screen.candidatesSeq || payload != screen.pendingBody) return;
                screen.requesting = false;
                screen.statusText = LanguageStrings.localize(LanguageText.app, "预约结果尚未确认，请重试核对这次操作") + "（" + message + "）";
                screen.render();
                return;
            }
            // Reached by every kind other than 4 and 6; the toast is skipped once the settings
            // screen is finishing or destroyed.
            default: {
                SettingsActivity screen = (SettingsActivity) request.getOwner();
                if (screen.isFinishing() || screen.isDestroyed()) return;
                Toast.makeText(screen, LanguageStrings.localize(LanguageText.app, "服务连接正常 · ") + message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
