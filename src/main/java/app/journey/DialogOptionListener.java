/*
 * Handles a choice made in one of four option dialogs, picked by mode: the journey filter list
 * (0), the training reminder time (1), a sport route switch (2) and a city pick (any other value).
 * The general constructor takes host, extra, data and options, whose types depend on mode. The
 * second constructor fixes mode 2 and stores the owner id in data, the sport in options and the
 * list in extra. Modes 2 and default compare the stored owner and sport with the fragment's
 * current ones and act only on a match, so a dialog left open across an account or sport change
 * has no effect.
 */
package app.journey;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.example.relay_apk.journey.JourneyActivity;

import app.route.City;
import app.route.Region;
import app.route.SessionStateHolder;
import app.i18n.LanguageText;
import app.ui4.CoachPlanFragment;
import app.ui4.DiscoveryFragment;
import app.task.SwitchTask;
import app.workout.CoachHelpers;
import app.compat.PermissionChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

// Dialog click handlers for the journey filter, the training reminder and the
// route/city pickers; the mode chooses which one runs.
public final class DialogOptionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object host;
    public final Object extra;
    public final Object data;
    public final Object options;

    public DialogOptionListener(Object host, Object extra, Object data, Object options, int mode) {
        this.mode = mode;
        this.host = host;
        this.extra = extra;
        this.data = data;
        this.options = options;
    }

    public DialogOptionListener(DiscoveryFragment discoveryFragment, String str, String str2, ArrayList arrayList) {
        this.mode = 2;
        this.host = discoveryFragment;
        this.data = str;
        this.options = str2;
        this.extra = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object sportInput;
        switch (this.mode) {
            case 0:
                JourneyActivity journeyActivity = (JourneyActivity) this.host;
                journeyActivity.resetSnapshot();
                journeyActivity.selectedKeys.clear();
                // Index 0 is the all entry and clears the filter to an empty key; index n picks
                // the key at n-1, so which 2 selects key 1, while options[which] still labels the
                // button.
                String newSelectionKey = which == 0 ? "" : (String) ((ArrayList) this.extra).get(which - 1);
                journeyActivity.journeyFilter = newSelectionKey;
                JourneyMediaItem selectedItem = which == 0 ? null : (JourneyMediaItem) ((LinkedHashMap) this.data).get(newSelectionKey);
                // With no item, both the run id and the start time reset to 0; otherwise they come
                // from the item's capturedAt and relativeHeight.
                journeyActivity.localRunId = selectedItem == null ? 0L : selectedItem.capturedAt;
                journeyActivity.startedAtMs = selectedItem == null ? 0L : selectedItem.relativeHeight;
                ((Button) journeyActivity.findViewById(2131231248)).setText(((String[]) this.options)[which]);
                journeyActivity.renderItems();
                // Re-renders the list, then shows or hides photo pins to match the checkbox.
                journeyActivity.showPhotoPins(((CheckBox) journeyActivity.findViewById(2131231249)).isChecked());
                return;
            case 1:
                CoachPlanFragment coachPlanFragment = (CoachPlanFragment) this.host;
                Context context = (Context) this.extra;
                TimePicker timePicker = (TimePicker) this.data;
                SwitchCompat switchCompat = (SwitchCompat) this.options;
                int hour = timePicker.getHour();
                int minute = timePicker.getMinute();
                boolean isChecked = switchCompat.isChecked();
                // The picker values are read first, but nothing changes when the fragment is not
                // ready.
                if (!coachPlanFragment.isReady()) {
                    return;
                }
                if (!isChecked) {
                    // -1 in hour, minute and key marks the reminder as off.
                    coachPlanFragment.reminderHour = -1;
                    coachPlanFragment.reminderMinute = -1;
                    coachPlanFragment.reminderKey = -1L;
                    CoachHelpers.reconcileRunState(context, hour, minute, false);
                    TextJoiner.showToast(LanguageText.app, "提醒已关闭", context, 0);
                    return;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // On API level 33 and up, the POST_NOTIFICATIONS permission is needed; request
                // code 1305 identifies the permission result.
                if (sdkInt >= 33 && PermissionChecker.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0) {
                    // Remember the chosen time until the notification permission result arrives.
                    coachPlanFragment.reminderHour = hour;
                    coachPlanFragment.reminderMinute = minute;
                    coachPlanFragment.reminderKey = coachPlanFragment.accountId;
                    coachPlanFragment.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1305);
                    TextJoiner.showToast(LanguageText.app, "允许通知后，训练提醒才会真正生效", context, 1);
                    return;
                }
                // With permission granted, or on older versions, the reminder is enabled at once.
                coachPlanFragment.enableReminder(context, hour, minute);
                return;
            case 2:
                DiscoveryFragment discoveryFragment = (DiscoveryFragment) this.host;
                // Acts only when the session is active and both the owner and the sport still
                // match the ones captured when the dialog opened.
                if (discoveryFragment.isActiveSession() && Objects.equals(this.data, discoveryFragment.ownerId)) {
                    Object obj2 = this.options;
                    sportInput = discoveryFragment.sportType;
                    if (Objects.equals(obj2, sportInput)) {
                        SwitchTask switchTask = new SwitchTask(discoveryFragment, (String) this.data, (String) this.options, (ArrayList) this.extra, 13);
                        discoveryFragment.loadExecutor.execute(switchTask);
                        return;
                    }
                    return;
                }
                return;
            default:
                DiscoveryFragment discoveryFragment2 = (DiscoveryFragment) this.host;
                if (!discoveryFragment2.isActiveSession() || !Objects.equals((String) this.extra, discoveryFragment2.ownerId)) {
                    return;
                }
                if (Objects.equals((String) this.data, discoveryFragment2.sportType)) {
                    // which indexes the region's cities. The city's query is stored first, and the
                    // fragment switches to public mode and reloads hotspots only when storing
                    // succeeds.
                    String str = ((City) ((Region) this.options).cities.get(which)).query;
                    if (!SessionStateHolder.storeToken(discoveryFragment2.getHostContext(), str)) {
                        return;
                    }
                    discoveryFragment2.cityName = str;
                    discoveryFragment2.publicMode = true;
                    discoveryFragment2.loadHotspots(false, false);
                    return;
                }
                return;
        }
    }
}
