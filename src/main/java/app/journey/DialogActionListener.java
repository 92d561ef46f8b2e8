/*
 * Routes a dialog button click to one of many screen-specific actions, picked by the integer mode
 * given at construction. Each mode casts host to the screen, fragment or widget that owns the
 * dialog, and extra to the value that action needs, such as a run, an edit field, a route or a
 * list of items. The mode, host and extra passed to the constructor must therefore agree, or
 * onClick fails with a ClassCastException. Many modes first recheck that the host is still active
 * or its session still valid, since the dialog can outlive the state it was shown for. They then
 * hand the work to a worker, network client, local store or new screen.
 */
package app.journey;

import app.achievements.AppSupport;
import app.dispatch.ActionDispatcher;
import app.backup.BackupPreview;
import app.coach.GuidePlan;
import app.coach2.CoachUtils;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.CoachContext;
import app.plan.IdMatcher;
import app.plan.RequestCallback;
import app.relay.Utils;
import app.jalvenor.JalvenorSummary;
import app.route.MapFileRef;
import app.route.NavigationSnapshot;
import app.route.RouteUtils;
import app.route.SportType;
import app.session.Account;
import app.session.CoachApiClient;
import app.task.BackgroundTask;
import app.ble.BleScanManager;
import app.ble.CscSensorManager;
import app.ble.SensorUtil;
import app.ui4.FitnessDevicesFragment;
import app.ui4.SessionConfig;
import app.ui4.ShoeListFragment;
import app.ui4.SportsOverviewFragment;
import app.ui4.WorkoutListFragment;
import app.ui4.DiscoveryFragment;
import app.upload.RunUploads;
import app.workout.ActivityCatalog;
import app.workout.CoachHelpers;
import app.sport.ActivityChoice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.navigation.RouteNavigationService;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.shoes.ShoeStore$Shoe;
import com.example.relay_apk.ui.ActivityCode;
import com.example.relay_apk.ui.CloudRouteLibraryActivity;
import com.example.relay_apk.ui.CloudRouteLibraryTask;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.MapFileOperation;
import com.example.relay_apk.ui.NutritionSaveCallback;
import com.example.relay_apk.ui.OfflineMapsActivity;
import com.example.relay_apk.ui.OnboardingActivity;
import com.example.relay_apk.ui.OutdoorPlanActivity;
import com.example.relay_apk.ui.PendingUpload;
import com.example.relay_apk.ui.JalvenorEditorActivity;
import com.example.relay_apk.ui.JalvenorLibraryActivity;
import com.example.relay_apk.ui.RouteNavigationActivity;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.RunGroupActivity;
import com.example.relay_apk.ui.RunGroupCallback;
import com.example.relay_apk.ui.RunSyncDispatcher;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.ShareRouteButton;
import com.example.relay_apk.ui.SportPreflightActivity;
import com.example.relay_apk.ui.SubScreenActivity;
import com.example.relay_apk.ui.TaskRunnable;
import com.example.relay_apk.ui.WorkoutPickerActivity;
import com.example.relay_apk.workouts.WorkoutStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

// Dialog click handlers shared by many screens; the mode chooses which one runs.
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: values 0 to 22 have their own case, and any other value falls
     * through to the workout deletion in default.
     */
    public final int mode;
    /**
     * The object the action works on; its runtime type depends on mode, for example a
     * JourneyActivity for 0, a Spinner for 17 or a RequestCallback for 22.
     */
    public final Object host;
    /**
     * Payload for the action, cast per mode; depending on the branch it is an Intent, EditText,
     * Runnable, Consumer, String, int array or a stored record.
     */
    public final Object extra;

    public DialogActionListener(Object host, int mode, Object extra) {
        this.mode = mode;
        this.host = host;
        this.extra = extra;
    }

    /**
     * Runs the action for this.mode; the clicked button index which is read only by mode 19, where
     * it indexes the supported sports list.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RunEntity run;
        switch (this.mode) {
            case 0:
                JourneyActivity journeyActivity = (JourneyActivity) this.host;
                // Marks a capture as pending before queuing background task type 18 with the item
                // list; JourneyRunnable's default mode clears this flag again.
                journeyActivity.capturePending = true;
                BackgroundTask backgroundTask = new BackgroundTask(journeyActivity, 18, (ArrayList) this.extra);
                journeyActivity.worker.execute(backgroundTask);
                return;
            case 1:
                JourneyFilmActivity journeyFilmActivity = (JourneyFilmActivity) this.host;
                Intent intent = (Intent) this.extra;
                try {
                    // Refreshes the cached video's expiry before launching the player; an
                    // IOException from the cache or a missing player app both end in a localized
                    // status message instead of a crash.
                    new JourneyCache(journeyFilmActivity).refreshExpiry(journeyFilmActivity.videoFile, journeyFilmActivity.cacheKey);
                    journeyFilmActivity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | IOException e) {
                    journeyFilmActivity.statusView.setText(LanguageStrings.localize(LanguageText.app, "没有系统播放器，可使用系统分享"));
                    return;
                }
            case 2:
                CloudRouteLibraryActivity cloudRouteLibraryActivity = (CloudRouteLibraryActivity) this.host;
                // Uploads only while the selection is valid and the pending upload's file name
                // still equals the activity's current uploadId, so a stale dialog cannot start an
                // upload for a different file.
                if (!cloudRouteLibraryActivity.isSelectionValid() || !((PendingUpload) this.extra).fileName.equals(cloudRouteLibraryActivity.uploadId)) {
                    return;
                }
                cloudRouteLibraryActivity.runNetworkTask("正在上传 路线文件，请稍候…", new ActionDispatcher(cloudRouteLibraryActivity, 5, (PendingUpload) this.extra), new CloudRouteLibraryTask(cloudRouteLibraryActivity, 3));
                return;
            case 3:
                OfflineMapsActivity offlineMapsActivity = (OfflineMapsActivity) this.host;
                // Hands map file operation 1 on the chosen map reference to the activity's
                // executor.
                offlineMapsActivity.executeTask(new MapFileOperation((MapFileRef) this.extra, 1));
                return;
            case 4:
                OnboardingActivity onboardingActivity = (OnboardingActivity) this.host;
                String textValue = Utils.readText((EditText) this.extra);
                // Redeems an invite code only when the field is non-empty, the session is valid
                // and an account is loaded; the code goes out with the account's user id and
                // token, and NutritionSaveCallback mode 1 receives the reply.
                if (!textValue.isEmpty() && onboardingActivity.isSessionValid() && onboardingActivity.sessionState != null) {
                    try {
                        JSONObject putObject = new JSONObject().put("code", textValue);
                        Account account = onboardingActivity.sessionState;
                        CoachApiClient.getInstance(onboardingActivity.sessionSnapshot).postToSession("/me/invite/redeem", putObject, account.userId, account.token, new NutritionSaveCallback(1, onboardingActivity));
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case 5:
                JalvenorEditorActivity jalvenorEditorActivity = (JalvenorEditorActivity) this.host;
                // Runs the deferred editor action only while the editor's session still holds;
                // otherwise the click does nothing.
                if (jalvenorEditorActivity.ensureSessionValid()) {
                    ((Runnable) this.extra).run();
                    return;
                }
                return;
            case 6:
                JalvenorLibraryActivity jalvenorLibraryActivity = (JalvenorLibraryActivity) this.host;
                // Returns early while the library is inactive or busy is set, so a second load is
                // not started on top of a running one.
                if (!jalvenorLibraryActivity.ensureActive() || jalvenorLibraryActivity.busy) {
                    return;
                }
                // Each load gets its own generation number, passed to the task: generation 4
                // becomes 5, and the task is created with 5.
                long j = jalvenorLibraryActivity.generation + 1;
                jalvenorLibraryActivity.generation = j;
                jalvenorLibraryActivity.setBusy(true);
                jalvenorLibraryActivity.statusText.setText(2131824350);
                TaskRunnable taskRunnable = new TaskRunnable(jalvenorLibraryActivity, j, (JalvenorSummary) this.extra, 2);
                jalvenorLibraryActivity.worker.execute(taskRunnable);
                return;
            case 7:
                ((RouteNavigationActivity) this.host).sendCommand((NavigationSnapshot) this.extra, "RETURN", 0);
                return;
            case 8:
                RunActivity runActivity = (RunActivity) this.host;
                run = (RunEntity) this.extra;
                Intent saveRunIntent = new Intent(runActivity, SaveRunActivity.class);
                // Opens the save screen for this local run, tagged with the fixed owner namespace
                // legacy:unclaimed.
                saveRunIntent.putExtra("local_run_id", run.getLocalId());
                saveRunIntent.putExtra("local_owner_namespace", "legacy:unclaimed");
                runActivity.startActivity(saveRunIntent);
                return;
            case 9:
                RunDetailActivity runDetailActivity = (RunDetailActivity) this.host;
                String deviceName = Utils.readText((EditText) this.extra);
                // Saves the edited text only if the session is alive, no export or cloud delete is
                // running or acknowledged, and the text differs from deviceNames; an unchanged
                // text does nothing.
                if (runDetailActivity.isSessionAlive() && !runDetailActivity.isExporting && !runDetailActivity.isCloudDeleting && !runDetailActivity.cloudDeleteAcked && !deviceName.equals(runDetailActivity.deviceNames)) {
                    RunEntity localRun = runDetailActivity.localRun;
                    // A locally stored run is updated through RunSyncDispatcher with the user key
                    // and start time; without a local run, the server copy at /runs/{serverRunId}
                    // is patched instead.
                    if (localRun != null) {
                        // Both paths increment loadSeq, set isExporting and refresh the buttons
                        // before the request starts.
                        runDetailActivity.loadSeq++;
                        runDetailActivity.isExporting = true;
                        runDetailActivity.refreshButtons();
                        RunSyncDispatcher.updateRunRecord(runDetailActivity, localRun.getLocalId(), AppSupport.userKey(runDetailActivity.session.userId), localRun.getStartedAtEpochMs(), deviceName, new ActionDispatcher(runDetailActivity, 9, deviceName));
                        return;
                    }
                    JSONObject putObject2 = new JSONObject();
                    try {
                        putObject2.put("note", deviceName);
                        runDetailActivity.loadSeq++;
                        runDetailActivity.isExporting = true;
                        runDetailActivity.refreshButtons();
                        CoachApiClient coachApiClient = runDetailActivity.runApi;
                        String str = "/runs/" + runDetailActivity.serverRunId;
                        Account account = runDetailActivity.session;
                        // The reply goes to a handler in mode 8 that carries the new text.
                        coachApiClient.patchWithOwner(str, putObject2, account.userId, account.token, new androidx.appcompat.app.u_2(runDetailActivity, 8, deviceName));
                        return;
                    } catch (JSONException e2) {
                        return;
                    }
                }
                return;
            case 10:
                RunGroupActivity runGroupActivity = (RunGroupActivity) this.host;
                String codeInput = Utils.readText((EditText) this.extra);
                // An empty code is ignored; otherwise it is sent as token to /groups/join without
                // account credentials, and RunGroupCallback mode 4 handles the reply.
                if (codeInput.isEmpty()) {
                    return;
                }
                JSONObject putObject3 = new JSONObject();
                try {
                    putObject3.put("token", codeInput);
                } catch (Exception e3) {
                }
                runGroupActivity.groupApi.postUnauthenticated("/groups/join", putObject3, new RunGroupCallback(runGroupActivity, 4));
                return;
            case 11:
                RunGroupCallback runGroupCallback = (RunGroupCallback) this.host;
                String str2 = (String) this.extra;
                ((ClipboardManager) runGroupCallback.activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("invite", str2));
                Toast.makeText(runGroupCallback.activity, LanguageStrings.localize(LanguageText.app, "已复制"), 0).show();
                return;
            case 12:
                SettingsActivity settingsActivity = (SettingsActivity) this.host;
                // Clears the stored preview before starting the local transfer, which receives
                // this preview through ActionDispatcher mode 14 and ActivityCode mode 4 as its
                // second handler.
                settingsActivity.preview = null;
                settingsActivity.runLocalTransfer(new ActionDispatcher(settingsActivity, 14, (BackupPreview) this.extra), new ActivityCode(settingsActivity, 4));
                return;
            case 13:
                ShareRouteButton shareRouteButton = (ShareRouteButton) this.host;
                // Calls the consumer with true only while the button can be shown and the route is
                // not already shown.
                if (!shareRouteButton.canShowButton() || shareRouteButton.routeShown) {
                    return;
                }
                ((Consumer) this.extra).accept(Boolean.TRUE);
                return;
            case 14:
                WorkoutPickerActivity workoutPickerActivity = (WorkoutPickerActivity) this.host;
                ActivityChoice activityChoice = (ActivityChoice) this.extra;
                boolean z = false;
                // slow_jog launches with the third flag set and the second cleared. Any other
                // activity gets the second flag only when it is not a draft and not a ride: a
                // non-draft run gives true, while a draft or a ride gives false.
                if ("slow_jog".equals(activityChoice.activity)) {
                    workoutPickerActivity.launchWorkout(activityChoice.activity, false, true, null);
                    return;
                }
                String activityKey = activityChoice.activity;
                if (!activityChoice.draft && !"slow_jog".equals(activityKey) && !ActivityCatalog.isRideActivity(activityKey)) {
                    z = true;
                }
                workoutPickerActivity.launchWorkout(activityKey, z, false, null);
                return;
            case 15:
                WorkoutPickerActivity workoutPickerActivity2 = (WorkoutPickerActivity) this.host;
                // Opens the coach chat for running in the before phase with an outdoor running
                // context, prefilled with the choose_prompt text built from extra.
                Intent chatIntent = SubScreenActivity.createChatIntent(
                        workoutPickerActivity2,
                        "running",
                        null,
                        "before",
                        null,
                        CoachContext.buildOutdoorContext("running", null));
                chatIntent.putExtra("chat_prompt", workoutPickerActivity2.promptText("choose_prompt", (String) this.extra));
                workoutPickerActivity2.startActivity(chatIntent);
                return;
            case 16:
                Activity activity = (Activity) this.host;
                String str3 = (String) this.extra;
                // With no activity there is nothing to open the store from, so the click is
                // ignored.
                if (activity == null) {
                    return;
                }
                // Try a store search, then the store page, then the web store before giving up.
                if (str3.isEmpty()
                        || !CoachUtils.openUrlInBrowser(activity, "market://search?q=" + Uri.encode(str3))) {
                    // Each fallback runs only when the previous open returned false; an empty
                    // search term skips straight to the store page.
                    if (!CoachUtils.openUrlInBrowser(activity, "market://details?id=".concat("com.qualerix.sprite.global.aiapp"))) {
                        if (!CoachUtils.openUrlInBrowser(activity, "https://play.google.com/store/apps/details?id=com.qualerix.sprite.global.aiapp")) {
                            // When nothing opens, a long toast asks the user to search for the
                            // term by hand.
                            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "未找到应用商店,请手动搜索「") + str3 + LanguageStrings.localize(LanguageText.app, "」安装"), 1).show();
                        }
                    }
                }
                return;
            case 17:
                ((Spinner) this.host).setSelection(((int[]) this.extra)[0]);
                return;
            case 18:
                FitnessDevicesFragment fitnessDevicesFragment = (FitnessDevicesFragment) this.host;
                EditText editText = (EditText) this.extra;
                // Text that is not an integer leaves i2 at 0, which then fails the range check
                // below.
                int i2 = 0;
                try {
                    i2 = Integer.parseInt(editText.getText().toString().trim());
                } catch (NumberFormatException e4) {
                }
                Context wheelContext = fitnessDevicesFragment.requireContext();
                UUID serviceUuid = CscSensorManager.cscService;
                // Accepts 500 to 4000 mm inclusive: 500 and 4000 pass, while 499 and 4001 are
                // rejected with a toast.
                if (500 > i2 || i2 >= 4001) {
                    TextJoiner.showToast(LanguageText.app, "轮周长须为 500–4000 mm", fitnessDevicesFragment.requireContext(), 1);
                    return;
                }
                SharedPreferences prefs = wheelContext.getSharedPreferences("sport_master_csc", 0);
                String wheelAddr = SensorUtil.INSTANCE.getWheelAddress(wheelContext);
                // Without a saved wheel sensor, falls back to the stored address, but not when a
                // cadence sensor is set; if no address remains, nothing is saved.
                if (wheelAddr == null) {
                    wheelAddr = prefs.getString("address", null);
                    if (SensorUtil.INSTANCE.getCadenceAddress(wheelContext) != null) {
                        wheelAddr = null;
                    }
                    if (wheelAddr == null) {
                        TextJoiner.showToast(LanguageText.app, "轮周长须为 500–4000 mm", fitnessDevicesFragment.requireContext(), 1);
                        return;
                    }
                }
                // The circumference is stored per sensor address, under the key wheel_mm_ plus the
                // address, for example a value of 2100.
                prefs.edit().putInt("wheel_mm_" + wheelAddr, i2).apply();
                TextView textView = fitnessDevicesFragment.wheelSizeStatus;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(LanguageStrings.localize(LanguageText.app, "轮周长 "));
                stringBuilder.append(i2);
                Utils.showAppName(LanguageText.app, " mm · 下次连接起生效", stringBuilder, textView);
                // An existing CSC session gets refresh called and is then dropped, matching the
                // status text that the value applies from the next connection.
                BleScanManager manager = fitnessDevicesFragment.cscSession;
                if (manager != null) {
                    manager.refresh();
                    fitnessDevicesFragment.cscSession = null;
                }
                // When the search status view exists, it tells the user to search and connect
                // again to apply the value.
                TextView statusText = fitnessDevicesFragment.heartRateSearchStatus;
                if (statusText != null) {
                    statusText.setText(LanguageStrings.localize(LanguageText.app, "轮周长已保存 · 点击搜索并连接以应用新值"));
                    return;
                }
                return;
            case 19:
                DiscoveryFragment discoveryFragment = (DiscoveryFragment) this.host;
                String ownerKey = (String) this.extra;
                // Only the current user's owner key may change the sport; any other key just
                // closes the dialog.
                if (!AppSupport.isCurrentUser(discoveryFragment.session, ownerKey)) {
                    dialog.dismiss();
                    return;
                }
                RunRecordingService runService = RunRecordingService.instance;
                // Switching is refused while a recording service runs or a route is active for
                // this owner, with the same message in both cases.
                if (CoachHelpers.isServiceRunning()) {
                    discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "请先结束当前运动或导航，再切换路线运动"));
                    dialog.dismiss();
                    return;
                }
                NavigationSnapshot activeState = RouteNavigationService.currentState;
                if (RouteUtils.getActiveRoute(ownerKey) != null) {
                    discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "请先结束当前运动或导航，再切换路线运动"));
                    dialog.dismiss();
                    return;
                } else if (which >= 0 && which < SportType.supportedSports.size() && CoachHelpers.saveSportMode(discoveryFragment.getHostContext(), ownerKey, (String) SportType.supportedSports.get(which))) {
                    discoveryFragment.checkAccountChanged();
                    discoveryFragment.loadLocalRoutes();
                    discoveryFragment.loadHotspots(true, false);
                    discoveryFragment.sheetBehavior.setState(3);
                    dialog.dismiss();
                    return;
                } else {
                    dialog.dismiss();
                    return;
                }
            case 20:
                DiscoveryFragment discoveryFragment2 = (DiscoveryFragment) this.host;
                SessionConfig config = (SessionConfig) this.extra;
                // Ignores the click if the fragment has moved on to another load; the preflight
                // screen opens only after clearing the selected route was saved.
                if (!discoveryFragment2.isLoadCurrent(config, config.context)) {
                    return;
                }
                if (!RouteUtils.setSelectedRoute(config.context, config.baseUrl, config.appKey, null)) {
                    discoveryFragment2.statusText.setText(LanguageStrings.localize(LanguageText.app, "取消路线选择未保存，请重试"));
                    return;
                }
                discoveryFragment2.startScreen(new Intent(discoveryFragment2.getHostContext(), SportPreflightActivity.class));
                return;
            case 21:
                ShoeListFragment shoeListFragment = (ShoeListFragment) this.host;
                Context context = shoeListFragment.getHostContext();
                // Deletes the shoe by id by loading the whole list, removing matching entries,
                // saving it back and then re-rendering.
                long shoeId = ((ShoeStore$Shoe) this.extra).id;
                ArrayList shoes = AppSupport.loadShoes(context);
                shoes.removeIf(new IdMatcher(1, shoeId));
                AppSupport.saveShoes(context, shoes);
                shoeListFragment.renderShoes();
                return;
            case 22:
                // The host is a RequestCallback whose owner is the fragment; the action is dropped
                // when the fragment's state is no longer current.
                SportsOverviewFragment sportsOverviewFragment = (SportsOverviewFragment) ((RequestCallback) this.host).owner;
                if (!sportsOverviewFragment.isStateCurrent()) {
                    return;
                }
                String str4 = (String) this.extra;
                // A domain with a guide template opens the outdoor plan screen; any other domain
                // opens the companion coach with the domain as an extra.
                if (GuidePlan.hasTemplate(str4)) {
                    sportsOverviewFragment.startScreen(OutdoorPlanActivity.createIntent(sportsOverviewFragment.getHostContext(), str4));
                    return;
                } else {
                    sportsOverviewFragment.startScreen(new Intent(sportsOverviewFragment.getHostContext(), CompanionCoachActivity.class).putExtra("domain", str4));
                    return;
                }
            default:
                // Any mode not listed above deletes a workout by id, using the same load, filter,
                // store and refresh sequence as the shoe case.
                WorkoutListFragment workoutListFragment = (WorkoutListFragment) this.host;
                Context context2 = workoutListFragment.getHostContext();
                long j2 = ((WorkoutStore.Workout) this.extra).id;
                ArrayList workouts = RunUploads.loadWorkouts(context2);
                workouts.removeIf(new IdMatcher(3, j2));
                RunUploads.storeWorkouts(context2, workouts);
                workoutListFragment.refresh();
                return;
        }
    }
}
