/*
 * Keeps selection and settings state in step with a checkbox or switch across five screens, with
 * kind choosing the screen and how payload is read. Kinds 0 and 1 add or remove a key in a set
 * held by the screen: a journey media key, or a route id. The route screen enables its
 * batch-delete button only while its set is non-empty. Kind 2 writes the checked state to a
 * preference named by the first array element. The last two cases update the hidden device types
 * on a share screen and pass the encoded result to its share model.
 */
package app.journey;

import android.widget.CompoundButton;

import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.ui.RouteLibraryActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.ShareCardActivity;
import com.example.relay_apk.ui.ShareVideoActivity;

import androidx.appcompat.app.l_2;

import app.route.RouteSummary;
import app.video.MapExportViewModel;

import java.util.Set;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which screen's toggle this instance handles.
    public final int kind;

    public final l_2 target;

    public final Object payload;

    public ToggleListener(l_2 target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                {
                    JourneyActivity activity = (JourneyActivity) target;
                    Set<String> selected = activity.selectedKeys;
                    String mediaKey = ((JourneyMediaItem) payload).mediaKey;
                    if (checked) {
                        // Set semantics make repeated events harmless: adding a key already
                        // present or removing one that is absent changes nothing.
                        selected.add(mediaKey);
                    } else {
                        selected.remove(mediaKey);
                    }
                    // The label is refreshed after every change, whether checked or not.
                    activity.updateSelectionLabel();
                    break;
                }
            case 1:
                {
                    RouteLibraryActivity library = (RouteLibraryActivity) target;
                    Set<String> selected = library.selectedIds;
                    String id = ((RouteSummary) payload).id;
                    if (checked) {
                        selected.add(id);
                    } else {
                        selected.remove(id);
                    }
                    // For example, unchecking the only selected route empties the set and disables
                    // the button.
                    library.batchDeleteButton.setEnabled(!selected.isEmpty());
                    break;
                }
            case 2:
                ((SettingsActivity) target).settingsPrefs.edit()
                        .putBoolean(((String[]) payload)[0], checked)
                        .apply();
                break;
            case 3:
                {
                    ShareCardActivity activity = (ShareCardActivity) target;
                    // An invalid session closes the screen instead of applying the toggle.
                    if (!activity.isSessionValid()) {
                        activity.finish();
                    } else {
                        String type = (String) payload;
                        // The call's result replaces deviceSources before anything is encoded, so
                        // the model and the intent receive the same updated value.
                        activity.deviceSources = activity.deviceSources.U(type, checked);
                        activity.shareModel.setHiddenDevicesJson(RunShareHelper.encodeDevices((Set) activity.deviceSources.c));
                        // Writing it into the intent extras as share_hidden_devices makes the same
                        // value available to later reads of getIntent().
                        activity.getIntent().putExtra(
                                "share_hidden_devices",
                                RunShareHelper.encodeDevices((Set) activity.deviceSources.c));
                        activity.updateDeviceLabel();
                    }
                    break;
                }
            default:
                {
                    ShareVideoActivity activity = (ShareVideoActivity) target;
                    String type = (String) payload;
                    MapExportViewModel model = activity.viewModel;
                    // mapSession and mapId are updated only while the model has an offline map
                    // that is valid and not cleared. Otherwise the toggle leaves them as they
                    // were.
                    if (model.offlineMap != null && model.hasValidMap() && !model.cleared) {
                        model.mapId = RunShareHelper.encodeDevices(
                                (Set) (model.mapSession = model.mapSession.U(type, checked)).c);
                    }
                    // This runs in either case, so the share session receives the current
                    // mapSession encoding even when the update above was skipped. Playback
                    // restarts after that.
                    activity.shareSession.setHiddenDevicesJson(RunShareHelper.encodeDevices((Set) activity.viewModel.mapSession.c));
                    activity.restartPlayback();
                    break;
                }
        }
    }
}
