/*
 * Handles clicks for many unrelated screens through one listener type. Each instance is built with
 * an integer kind, a host object and a payload. onClick switches on the kind, casts the host and
 * payload to the types that branch expects, and then acts: it toggles a setting, rebuilds a video
 * preview, starts an activity, builds a dialog or runs the payload Runnable. Most branches first
 * check a session, account or lifecycle condition. Listener instances share no state; every change
 * is made on the host objects.
 */
package app.journey;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.F_2;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.sharevideo.ShareVideoPreviewView;
import com.example.relay_apk.ui.ActionRunnable2;
import com.example.relay_apk.ui.ActivityDismissListener2;
import com.example.relay_apk.ui.AiuiBindingActivity;
import com.example.relay_apk.ui.BackgroundLocationActivity;
import com.example.relay_apk.ui.BikesActivity;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.DismissClearListener;
import com.example.relay_apk.ui.DispatchTask;
import com.example.relay_apk.ui.EditProfileActivity;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.GuideDialogs;
import com.example.relay_apk.ui.LanguageSettingsActivity145;
import com.example.relay_apk.ui.PhotoActionListener;
import com.example.relay_apk.ui.PhotoGalleryAdapter;
import com.example.relay_apk.ui.PlanIntakeActivity;
import com.example.relay_apk.ui.PlanPresetActivity;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.RideProgressRenderer;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.RunDialogClickListener;
import com.example.relay_apk.ui.RunGroupActivity;
import com.example.relay_apk.ui.RunGroupCallback;
import com.example.relay_apk.ui.RunPhotoGalleryActivity;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.ShareCardActivity;
import com.example.relay_apk.ui.ShareCardRunnable2;
import com.example.relay_apk.ui.ShareMakerActivity;
import com.example.relay_apk.ui.SportPreflightActivity;
import com.example.relay_apk.ui.SubScreenActivity;
import com.example.relay_apk.ui.WorkoutBuilderActivity;
import com.example.relay_apk.ui.WorkoutPickerActivity;
import com.example.relay_apk.workouts.WorkoutStore;

import app.session.Account;
import app.session.ClientProfile;
import app.session.SessionManager;

import app.codec.PhotoInfo;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.onboarding.OnboardingTask;
import app.relay.Utils;
import app.relay.support.RelayHelpers;
import app.ui.dialog.DialogBuilder;
import app.ui4.AchievementsFragment;
import app.ui4.CoachChatFragment;
import app.ui4.FitnessDevicesFragment;
import app.ui4.HistoryCalendarFragment;
import app.ui4.RouteRecord;
import app.upload.RunUploads;
import app.video.VideoRecord;
import app.video.VideoRenderer;
import app.workout.CoachHelpers;
import app.workout.SoundSpec;
import app.workout.VoiceCatalog;
import app.backup.OwnerPreferences;

import compat.ColorResolver;
import locales.AppLocaleList;
import requests.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The kind given by the creator must match the runtime types of host and payload. A mismatch is
 * not caught at construction; it throws ClassCastException only when the click arrives.
 */
public final class ActionClickListener implements View.OnClickListener {
  /**
   * Picks the switch branch and never changes after construction.
   */
  public final int kind;
  public final Object host;
  public final Object payload;

  /**
   * The argument order is host, kind, payload, which differs from the order of the field
   * declarations.
   */
  public ActionClickListener(Object host, int kind, Object payload) {
    this.kind = kind;
    this.host = host;
    this.payload = payload;
  }

  @Override
  public final void onClick(View v) {
    // Every case ends with return, so no branch falls through into the next one.
    switch (kind) {
      case 0: {
        JourneyFilmActivity activity = (JourneyFilmActivity) host;
        TextView durationButton = (Button) payload;
        // Clicks are ignored while a film is rendering or before a record is loaded, so the
        // duration cannot change mid-render.
        if (activity.rendering || activity.record == null) return;
        // Toggle between 8 and 15 second films and rebuild the preview.
        activity.durationSeconds = activity.durationSeconds == 8 ? 15 : 8;
        durationButton.setText(LanguageStrings.localize(LanguageText.app, "\u65f6\u957f\uff1a") + activity.durationSeconds
            + LanguageStrings.localize(LanguageText.app, "\u79d2 \u00b7 \u70b9\u51fb\u5207\u6362"));
        // The token, the save button and the exported file are reset together, so no export made
        // at the old duration stays saveable.
        activity.sessionToken++;
        activity.saveButton.setEnabled(false);
        // The old export is deleted while the reference still points to it; nulling the reference
        // first would leave the file on disk with no handle.
        File exported = activity.videoFile;
        if (exported != null) activity.deleteFile(exported);
        activity.videoFile = null;
        ShareVideoPreviewView preview = activity.previewView;
        VideoRecord record = activity.record;
        int seconds = activity.durationSeconds;
        androidx.appcompat.app.u_2 track = androidx.appcompat.app.u_2.B(record.mapStyle, null);
        // Playback stops before the renderer is swapped and restarts only after size and progress
        // are reset. For example, switching from 8 gives a renderer built for 15 seconds that
        // plays from 0 at 540 by 960.
        preview.stopPlayback();
        preview.renderer = new VideoRenderer(record, "photos", seconds, null, track, "map");
        preview.durationSeconds = seconds;
        preview.frameWidth = 540;
        preview.frameHeight = 960;
        preview.progress = 0.0;
        preview.invalidate();
        preview.startPlayback();
        return;
      }
      case 1: {
        AiuiBindingActivity activity = (AiuiBindingActivity) host;
        ClientProfile sessionSnapshot = (ClientProfile) payload;
        // Does nothing while the activity is still loading.
        if (activity.loading) return;
        String boundAt = AiuiBindingActivity.formatBoundTime(sessionSnapshot.region);
        DialogBuilder pending = new DialogBuilder(activity);
        String title = LanguageStrings.localize(LanguageText.app, "\u89e3\u7ed1\u7533\u8bf7\u5f85\u5ba1\u6838");
        ((androidx.appcompat.app.e_2) pending.params).d = title;
        // When the formatted bound time is empty, the time line and its blank line are left out
        // and the message begins with the explanation text.
        StringBuilder messageBuilder = new StringBuilder()
            .append(boundAt.isEmpty() ? ""
                : LanguageStrings.localize(LanguageText.app, "\u63d0\u4ea4\u65f6\u95f4\uff1a") + boundAt + "\n\n");
        String message = TextJoiner.appendLocalized(LanguageText.app,
            "\u540e\u53f0\u5ba1\u6838\u901a\u8fc7\u524d\uff0c\u5f53\u524d AIUI ID \u4e0e\u672c APK \u7ed1\u5b9a\u90fd\u4f1a\u4fdd\u6301\u4e0d\u53d8\u3002",
            messageBuilder);
        ((androidx.appcompat.app.e_2) pending.params).f = message;
        pending.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u5173\u95ed"), null);
        // Only the positive button gets a handler here; the negative and neutral buttons get null
        // listeners.
        pending.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5237\u65b0\u72b6\u6001"), new com.example.relay_apk.ui.DialogActionHandler(0, activity));
        pending.setNeutralButton(LanguageStrings.localize(LanguageText.app, "\u64a4\u56de\u7533\u8bf7"), null);
        Dialog pendingDialog = pending.create();
        // The show listener is attached before show(), so it runs on the first display and
        // receives the dialog and the session snapshot.
        pendingDialog.setOnShowListener(new com.example.relay_apk.ui.DialogShowListener4(activity, pendingDialog, sessionSnapshot, 0));
        pendingDialog.show();
        return;
      }
      case 2: {
        RideProgressRenderer renderer = (RideProgressRenderer) host;
        androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) payload;
        // Dismisses before reloading. The cast throws if the renderer's activity is not a
        // BikesActivity.
        dialog.dismiss();
        ((BikesActivity) renderer.activity).reload();
        return;
      }
      case 3: {
        CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) host;
        String mini = (String) payload;
        // Set.add returns false when the id is already present, so one click toggles membership:
        // an absent id is added and a present one is removed.
        if (!activity.expandedIds.add(mini)) activity.expandedIds.remove(mini);
        // Form values are copied into fields before render(true), so the redraw uses what the user
        // has typed.
        activity.syncInputsToFields();
        activity.render(true);
        return;
      }
      case 4: {
        CompanionCoachActivity activity = (CompanionCoachActivity) host;
        // The payload action runs only when the activity reports its auth session as valid.
        if (!activity.session(activity.authSession)) return;
        Runnable action = (Runnable) payload;
        action.run();
        return;
      }
      case 5: {
        GrowthActivity activity = (GrowthActivity) host;
        OnboardingTask task = (OnboardingTask) payload;
        // Skips navigation on a finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Intent intent;
        // Only three task kinds open a screen; any other kind returns without starting anything. A
        // null kind throws NullPointerException in the string switch.
        switch (task.kind) {
          case "run":
            intent = new Intent(activity, WorkoutPickerActivity.class);
            break;
          case "device":
            intent = new Intent(activity, SubScreenActivity.class).putExtra("screen", "devices");
            break;
          case "profile":
            intent = new Intent(activity, EditProfileActivity.class);
            break;
          default:
            return;
        }
        activity.startActivity(intent);
        return;
      }
      case 6: {
        LanguageSettingsActivity145 activity = (LanguageSettingsActivity145) host;
        String choice = (String) payload;
        // Unsupported choices throw before the lifecycle check, so a bad value fails even on a
        // closing screen.
        if (!LanguageText.isSupportedLanguage(choice)) {
          throw new IllegalArgumentException("app_language_unsupported");
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // commit() is used rather than apply() so the write is finished before the locale changes,
        // and a failed write raises an exception instead of passing silently.
        SharedPreferences commit = activity.getApplicationContext().getSharedPreferences("sportmaster_language145", 0);
        if (!commit.edit().putString("selection", choice).commit()) {
          throw new IllegalStateException("app_language_save_failed");
        }
        // The choice "system" maps to an empty locale list, which clears the app override. Any
        // other choice becomes a list built from its locale tag.
        androidx.appcompat.app.q_2.k("system".equals(choice) ? AppLocaleList.EMPTY : AppLocaleList.forLanguageTags(LanguageText.toLocaleTag(choice)));
        // On API 33 and later the platform LocaleManager is also updated, but only when its
        // current app locales differ from the target.
        if (Build.VERSION.SDK_INT >= 33) {
          LocaleManager localeManager = activity.getSystemService(LocaleManager.class);
          if (localeManager != null) {
            LocaleList target = "system".equals(choice) ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(LanguageText.toLocaleTag(choice));
            if (!target.equals(localeManager.getApplicationLocales())) localeManager.setApplicationLocales(target);
          }
        }
        return;
      }
      case 7: {
        PlanPresetActivity activity = (PlanPresetActivity) host;
        JSONObject choice = (JSONObject) payload;
        Intent intent = new Intent(activity, PlanIntakeActivity.class);
        // The preset travels as a JSON string because an Intent extra cannot hold a JSONObject
        // directly.
        intent.putExtra("preset_json", choice.toString());
        activity.startActivity(intent);
        return;
      }
      case 8: {
        RunActivity activity = (RunActivity) host;
        // Labels follow catalog order, so dialog position i maps to builtin.get(i).
        List<SoundSpec> builtin = VoiceCatalog.VOICES;
        String[] labels = new String[builtin.size()];
        for (int i = 0; i < builtin.size(); i++) labels[i] = LanguageStrings.localize(activity, builtin.get(i).label);
        SharedPreferences prefs = OwnerPreferences.getScopedPreferences(activity, "fpsr_metronome");
        String current = prefs.getString("sound", VoiceCatalog.DEFAULT_ID);
        // selected and preview are one-element arrays so the dialog listeners can change the
        // chosen index and the playing player after this method returns.
        int[] selected = {0};
        // Falls back to index 0 when the stored sound key matches no entry in VOICES.
        for (int i = 0; i < builtin.size(); i++) if (builtin.get(i).key.equals(current)) { selected[0] = i; break; }
        final MediaPlayer[] preview = {null};
        com.example.relay_apk.ui.UiActionRunnable stopP = new com.example.relay_apk.ui.UiActionRunnable(12, preview);
        DialogBuilder sel = new DialogBuilder(activity);
        String title = activity.getString(R.string.run_metro_sound);
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) sel.params;
        params.d = title;
        sel.setSingleChoiceItems(labels, selected[0], new RunDialogClickListener(activity, selected, stopP, builtin, preview, 0));
        TextView preText = (TextView) payload;
        // The apply listener gets the prefs and the payload TextView, so it can store the choice
        // and update the visible label.
        sel.setPositiveButton(activity.getString(R.string.run_metro_apply), new RunDialogClickListener(activity, builtin, selected, preText, prefs));
        sel.setNegativeButton(activity.getString(R.string.run_metro_close), null);
        // Stop any sound preview when the picker closes.
        params.o = new DismissClearListener(2, stopP);
        sel.show();
        return;
      }
      case 9: {
        RunDetailActivity activity = (RunDetailActivity) host;
        if (!activity.isSessionAlive()) return;
        // Refuses to start another cloud delete while one is in flight or after it has been
        // acknowledged.
        if (activity.isCloudDeleting || activity.cloudDeleteAcked) return;
        Runnable confirmListener = (Runnable) payload;
        confirmListener.run();
        return;
      }
      case 10: {
        RunDetailActivity activity = (RunDetailActivity) host;
        String imagePath = (String) payload;
        // The image path is fixed when the listener is created, not read at click time.
        activity.openShare(imagePath);
        return;
      }
      case 11: {
        RunGroupActivity activity = (RunGroupActivity) host;
        JSONObject group = (JSONObject) payload;
        // optLong returns 0 when id is missing or not numeric, so the id > 0 guard skips the
        // request in those cases.
        long id = group.optLong("id", 0L);
        // The path is built from the id; for example, id 42 requests /groups/42. The callback is
        // created with mode 1.
        if (id > 0L) activity.groupApi.getUnauthenticatedResult("/groups/" + id, new RunGroupCallback(activity, 1));
        return;
      }
      case 12: {
        PhotoGalleryAdapter adapter = (PhotoGalleryAdapter) host;
        PhotoInfo photo = (PhotoInfo) payload;
        RunPhotoGalleryActivity gallery = adapter.activity;
        // An invalid session clears the gallery. A deletion in progress, a paused gallery or a
        // photo that no longer matches makes the click do nothing.
        if (!gallery.isSessionValid()) {
          gallery.clearGallery();
        } else if (!gallery.deleting && !gallery.paused && gallery.matchesPhoto(photo)) {
          // At most one viewer is kept: any earlier dialog is dismissed before the new one is
          // built.
          androidx.appcompat.app.AppCompatDialog previous = gallery.photoDialog;
          if (previous != null) previous.dismiss();
          // A new generation lets the background loader drop results for closed viewers.
          long generation = gallery.viewerGeneration = 1L + gallery.viewerGeneration;
          LinearLayout content = new LinearLayout(gallery);
          content.setOrientation(1);
          content.setPadding(gallery.dp(18.0F), gallery.dp(8.0F), gallery.dp(18.0F), gallery.dp(8.0F));
          ImageView imageView = new ImageView(gallery);
          // The one-element bitmap array is shared by the background loader and the dismiss
          // listener, so both reach the same loaded bitmap.
          Bitmap[] loaded = new Bitmap[1];
          imageView.setBackgroundColor(-16777216);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          // Fixed 360 dp image area, converted to pixels by the gallery's dp helper.
          int imageHeight = gallery.dp(360.0F);
          content.addView(imageView, new LinearLayout.LayoutParams(-1, imageHeight));
          TextView info = new TextView(gallery);
          info.setPadding(0, gallery.dp(12.0F), 0, gallery.dp(4.0F));
          info.setTextColor(ColorResolver.getColor(gallery, R.color.cyber_white_70));
          info.setTextSize(13.0F);
          // The info text is the capture time with seconds, then one of two localized phrases
          // chosen by hasLocation(), then a further localized suffix added by setLocalizedText.
          StringBuilder infoText = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "\u62cd\u6444\u4e8e "))
              .append(RunPhotoGalleryActivity.formatTime(photo.takenAt, "yyyy-MM-dd HH:mm:ss")).append("\n")
              .append(LanguageStrings.localize(LanguageText.app,
                  photo.hasLocation() ? "\u62cd\u6444\u65f6\u6709\u5b9a\u4f4d" : "\u62cd\u6444\u65f6\u65e0\u5b9a\u4f4d"));
          Utils.setLocalizedText(LanguageText.app, " \u00b7 \u4ec5\u4fdd\u5b58\u5728\u672c\u673a", infoText, info);
          content.addView(info);
          DialogBuilder viewer = new DialogBuilder(gallery);
          String title = LanguageStrings.localize(LanguageText.app, "\u8fd0\u52a8\u7167\u7247");
          androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) viewer.params;
          params.d = title;
          params.t = content;
          viewer.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u5173\u95ed"), null);
          // Save and delete use the same listener class, told apart by the last argument, 0 or 1.
          viewer.setNeutralButton(LanguageStrings.localize(LanguageText.app, "\u4fdd\u5b58\u56fe\u7247"), new PhotoActionListener(gallery, photo, 0));
          viewer.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5220\u9664\u7167\u7247"), new PhotoActionListener(gallery, photo, 1));
          androidx.appcompat.app.i dialog = viewer.create();
          dialog.setOnDismissListener(new ActivityDismissListener2(gallery, dialog, imageView, loaded, 1));
          dialog.show();
          // The dialog is stored after show() so the next click can dismiss it.
          gallery.photoDialog = dialog;
          // Loading is queued on the gallery executor only after the dialog is shown, carrying the
          // generation captured above.
          gallery.executor.execute(new ActionRunnable2(gallery, photo, generation, dialog, info, loaded, imageView, 2));
        }
        return;
      }
      case 13: {
        SaveRunActivity activity = (SaveRunActivity) host;
        String imagePath = (String) payload;
        activity.openShare(imagePath);
        return;
      }
      case 14: {
        SaveRunActivity activity = (SaveRunActivity) host;
        androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) payload;
        // Four stretches, indexed 0..3.
        if (activity.stretchIndex >= 3) {
          dialog.dismiss();
        } else {
          activity.stretchIndex++;
          dialog.setTitle(activity.getString(R.string.save_stretch_title) + (activity.stretchIndex + 1) + "/4");
          String message = activity.buildStretchMessage();
          // The stored message is always replaced; the text view may be null, so it is updated
          // only when present.
          androidx.appcompat.app.h controller = dialog.f;
          controller.e = message;
          TextView messageView = controller.v;
          if (messageView != null) messageView.setText(message);
          // The button label switches to done only once the index reaches 3.
          dialog.h(-1).setText(activity.getString(activity.stretchIndex == 3 ? R.string.btn_done : R.string.btn_next_stretch));
          // Runs after the title, message and button are updated, so it sees the new stretch
          // index.
          activity.onStretchChanged();
        }
        return;
      }
      case 15: {
        SaveRunActivity activity = (SaveRunActivity) host;
        if (!activity.isAlive()) return;
        Account entitlements = activity.entitlements;
        // A null entitlement object or one that does not match the session stops the action.
        if (entitlements == null || !entitlements.matches(activity.session)) return;
        // The banner is shown before the payload action runs.
        activity.showPostRunBanner(activity.getString(R.string.save_post_calibrate_title), activity.getString(R.string.save_post_calibrate_body), null);
        Runnable action = (Runnable) payload;
        action.run();
        return;
      }
      case 16: {
        SaveRunActivity activity = (SaveRunActivity) host;
        if (!activity.isAlive()) return;
        // A click applies only to the run on screen. It is ignored when no run is loaded or when
        // the payload's local id differs from the current run's.
        if (activity.run == null || activity.run.getLocalId() != ((RunEntity) payload).getLocalId()) return;
        RunEntity run = (RunEntity) payload;
        String topic = run.getSportType();
        // The sport type alone is the chat topic; the context joins a title string with a summary
        // built from the sport type and the run's summary value.
        String context = activity.getString(R.string.save_post_context_title) + RelayHelpers.buildSummaryText(run.getSportType(), SaveRunActivity.summaryValue(run));
        activity.startActivity(SubScreenActivity.createChatIntent(activity, topic, context, "chat", null, new JSONObject()));
        return;
      }
      case 17: {
        SettingsActivity activity = (SettingsActivity) host;
        TextView unitText = (TextView) payload;
        // The unit defaults to kilometres when unset. The label uses the value read before
        // flipping: useKm true stores false and shows the first string.
        boolean useKm = activity.settingsPrefs.getBoolean("units_km", true);
        // apply() writes in the background; the label update does not wait for it.
        activity.settingsPrefs.edit().putBoolean("units_km", !useKm).apply();
        unitText.setText(LanguageStrings.localize(LanguageText.app, useKm ? "\u82f1\u91cc" : "\u516c\u91cc"));
        return;
      }
      case 18: {
        ShareCardActivity activity = (ShareCardActivity) host;
        String type = (String) payload;
        if (!activity.isSessionValid()) return;
        if (!activity.isReadyToShare()) return;
        // Proceeds only when the session is valid, sharing is ready and noPhotos is true. The
        // share work itself is deferred until the session is ready.
        if (!activity.noPhotos) return;
        activity.runWhenSessionReady(new ShareCardRunnable2(activity, type, 1));
        return;
      }
      case 19: {
        ShareMakerActivity activity = (ShareMakerActivity) host;
        String path = (String) payload;
        // An invalid session closes the screen; a path that is not enabled is ignored with no
        // message.
        if (!activity.isSessionValid()) {
          activity.finish();
        } else if (activity.isEnabledFor(path)) {
          activity.setTemplate(path);
          activity.refreshMetricButtons();
        }
        return;
      }
      case 20: {
        SportPreflightActivity activity = (SportPreflightActivity) host;
        Runnable action = (Runnable) payload;
        // The flag flips before the payload runs, so the action sees the new expanded state.
        activity.warmupExpanded = !activity.warmupExpanded;
        action.run();
        return;
      }
      case 21: {
        WorkoutStore.Segment segment = (WorkoutStore.Segment) host;
        TextView s_res = (TextView) payload;
        // Any value other than "time", including null, becomes time; "time" becomes distance. The
        // unit label follows: s for time and m for distance.
        segment.targetKind = "time".equals(segment.targetKind) ? "distance" : "time";
        s_res.setText("time".equals(segment.targetKind) ? "s" : "m");
        return;
      }
      case 22: {
        WorkoutPickerActivity activity = (WorkoutPickerActivity) host;
        RequestBuilder guideData = (RequestBuilder) payload;
        // Here the RequestBuilder's title and kind fields carry the sport and the guide name, and
        // both are cast to String.
        String sport = (String) guideData.title;
        String name = (String) guideData.kind;
        Dialog sheet = new Dialog(activity);
        sheet.requestWindowFeature(1);
        LinearLayout sheetRoot = new LinearLayout(activity);
        sheetRoot.setOrientation(1);
        sheetRoot.setPadding(activity.dp(24.0F), activity.dp(26.0F), activity.dp(24.0F), activity.dp(20.0F));
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(-14935010);
        sheetBg.setCornerRadius(activity.dp(26.0F));
        sheetRoot.setBackground(sheetBg);
        TextView title = new TextView(activity);
        title.setText(sport + "  " + GuideDialogs.getActivityLabel(activity, name, false));
        title.setTextColor(ColorResolver.getColor(activity, R.color.cyber_white));
        title.setTextSize(2, 22.0F);
        title.setTypeface(null, Typeface.BOLD);
        sheetRoot.addView(title);
        TextView tip = new TextView(activity);
        tip.setText(GuideDialogs.getActivityTip(activity, name, false));
        tip.setTextColor(ColorResolver.getColor(activity, R.color.signal_green));
        tip.setTextSize(2, 13.0F);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-2, -2);
        tipLp.topMargin = activity.dp(4.0F);
        sheetRoot.addView(tip, tipLp);
        ScrollView scroller = new ScrollView(activity);
        LinearLayout.LayoutParams scrollerLp =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollerLp.topMargin = activity.dp(16.0F);
        scroller.setLayoutParams(scrollerLp);
        TextView body = new TextView(activity);
        body.setText(GuideDialogs.getGuideText(activity, name, false));
        body.setTextColor(ColorResolver.getColor(activity, R.color.cyber_white_70));
        body.setTextSize(2, 14.0F);
        body.setLineSpacing(activity.dp(4.0F), 1.2f);
        scroller.addView(body);
        sheetRoot.addView(scroller);
        View done = activity.makeButton(activity.localized("understood"), true);
        // The done button closes the sheet through a dispatcher of kind 13.
        done.setOnClickListener(new com.example.relay_apk.ui.ClickDispatcher(13, sheet));
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(-1, -2);
        doneLp.topMargin = activity.dp(20.0F);
        sheetRoot.addView(done, doneLp);
        sheet.setContentView(sheetRoot);
        // The window can be null, so it is checked. When present it gets a transparent background
        // so the rounded drawable shows, and it is sized to 88% of screen width and 75% of height;
        // for example, 1080 by 2400 gives 950 by 1800.
        if (sheet.getWindow() != null) {
          sheet.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
          int w = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.88);
          int h = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.75);
          sheet.getWindow().setLayout(w, h);
        }
        sheet.show();
        return;
      }
      case 23: {
        Dialog selected = (Dialog) host;
        Runnable action = (Runnable) payload;
        // Dismisses first, so the action runs with the dialog already closed.
        selected.dismiss();
        action.run();
        return;
      }
      case 24: {
        ((androidx.appcompat.app.i) host).dismiss();
        Activity activity = (Activity) payload;
        activity.startActivity(new Intent(activity, BackgroundLocationActivity.class));
        return;
      }
      case 25: {
        AchievementsFragment fragment = (AchievementsFragment) host;
        View mistloopGlyphContext = (View) payload;
        // The clicked view from the payload is handed to loadAchievements unchanged.
        fragment.loadAchievements(mistloopGlyphContext);
        return;
      }
      case 26: {
        HistoryCalendarFragment fragment = (HistoryCalendarFragment) host;
        String domain = (String) payload;
        Context context = fragment.O();
        SessionManager manager = new SessionManager(context);
        Account cache = fragment.cache;
        // Opens scheduling only when the cached account matches a fresh SessionManager and the
        // payload domain equals the current sport mode; otherwise the click is ignored.
        if (cache == null || !cache.matches(manager)) return;
        if (!domain.equals(CoachHelpers.getCurrentSportMode(fragment.O()))) return;
        context = fragment.O();
        fragment.S(new Intent(context, PreWorkoutScheduleActivity.class).putExtra("coach_domain", domain));
        return;
      }
      case 27: {
        HistoryCalendarFragment fragment = (HistoryCalendarFragment) host;
        RouteRecord run = (RouteRecord) payload;
        fragment.onRunClicked(run);
        return;
      }
      case 28: {
        CoachChatFragment fragment = (CoachChatFragment) host;
        WorkoutStore.Preset preset = (WorkoutStore.Preset) payload;
        Account chatSession = fragment.chatSession;
        // Requires a cached chat account that matches the chat client and a fragment session that
        // is still active.
        if (chatSession == null || !chatSession.matches(fragment.chatClient) || !fragment.isSessionActive()) return;
        Context context = fragment.O();
        WorkoutStore.Workout workout = new WorkoutStore.Workout();
        workout.name = preset.name;
        // The segment list is copied into a new ArrayList, so the saved workout does not share the
        // preset's list, though the segment objects themselves are shared.
        workout.segments = new ArrayList<>(preset.segments);
        RunUploads.saveWorkout(context, workout);
        Context toastContext = fragment.O();
        // The toast is shown after saveWorkout returns.
        TextJoiner.showToast(LanguageText.app, "\u5df2\u52a0\u5165\u300c\u6211\u7684\u8bad\u7ec3\u300d", toastContext, 0);
        return;
      }
      default: {
        // Every kind not matched above ends up here, so any other kind paired with a different
        // host type throws ClassCastException.
        FitnessDevicesFragment fragment = (FitnessDevicesFragment) host;
        com.huawei.hihealth.i returnToScan = (com.huawei.hihealth.i) payload;
        // The pending flag flips first. The Apple Watch status refreshes only when it is now set.
        fragment.resumeScanPending = !fragment.resumeScanPending;
        // The payload runs between the flag flip and the check, so it sees the new flag value.
        returnToScan.run();
        if (fragment.resumeScanPending) fragment.refreshAppleWatchStatus(true);
        return;
      }
    }
  }
}
