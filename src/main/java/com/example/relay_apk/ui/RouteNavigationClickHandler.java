/*
 * Handles the clicks of the route navigation screen, one action per instance chosen by the int
 * given at construction; actions 0 to 10 each have a case and any other value stops navigation.
 * Rename, export and delete work on the loaded route and first require canSendCommand, otherwise
 * only refreshing the UI. The lap target, return and resume actions need an active route from
 * getActiveRoute and do nothing without one. Dialogs whose input needs checking get their positive
 * button handler from DialogShowListener3 once shown.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.e_2;

import app.compat.PermissionChecker;

import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.TextJoiner;
import app.route.NavigationSnapshot;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.navigation.RouteNavigationService;

public final class RouteNavigationClickHandler implements View.OnClickListener {

    public final int action;
    public final RouteNavigationActivity activity;

    public RouteNavigationClickHandler(RouteNavigationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                RouteNavigationActivity activity = this.activity;
                // Edit loaded route name
                if (!activity.canSendCommand()) { activity.refreshUi(); return; }
                // owner, sport and id are read now and handed to the dialog, so the rename targets
                // the route loaded at click time even if the activity fields change while the
                // dialog is open.
                final String owner = activity.owner, sport = activity.sportType, id = activity.routeId;
                final EditText input = new EditText(activity);
                // The input is one line, starts with the current name fully selected and accepts
                // at most 120 characters.
                input.setSingleLine(true); input.setText(activity.loadedRoute.name); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); input.selectAll();
                DialogBuilder builder = new DialogBuilder(activity);
                String title = LanguageStrings.translate(LanguageText.current, "\u91cd\u547d\u540d\u8def\u7ebf");
                e_2 params = (e_2) builder.params;
                params.d = title;
                params.t = input;
                builder.setNegativeButton(LanguageStrings.translate(LanguageText.current, "\u53d6\u6d88"), null);
                // A null listener here leaves the button to DialogShowListener3, which replaces
                // its click handler when the dialog is shown.
                builder.setPositiveButton(LanguageStrings.translate(LanguageText.current, "\u4fdd\u5b58"), null);
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener3(activity, dialog, owner, sport, id, input));
                dialog.show();
                return;
            }
            case 1: {
                this.activity.startRun();
                return;
            }
            case 2: {
                RouteNavigationActivity activity = this.activity;
                // Any result other than granted (0) for fine location asks for fine and coarse
                // together through the launcher; when it is granted, location updates start at
                // once.
                if (PermissionChecker.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    String[] permissions = {"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"};
                    activity.locationPermissionLauncher.launch(permissions);
                } else {
                    activity.startLocationUpdates();
                }
                return;
            }
            case 3: {
                this.activity.startRun();
                return;
            }
            case 4: {
                RouteNavigationActivity activity = this.activity;
                // Export one loaded route as GPX
                if (!activity.canSendCommand()) { activity.refreshUi(); return; }
                // The export target is stored on the activity because startActivityForResult
                // delivers the chosen document to the activity, not to this handler.
                activity.exportOwner = activity.owner; activity.exportSport = activity.sportType; activity.exportId = activity.routeId;
                // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
                // and control characters each become an underscore, so a route named Loop 5/10 is
                // offered as Loop 5_10.gpx.
                String baseName = activity.loadedRoute.name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/gpx+xml").putExtra(Intent.EXTRA_TITLE, baseName + ".gpx");
                // exportRequestSeq grows by one per export request; the new value is kept as
                // exportVersion, and the failure path passes it to refreshIfVersion.
                activity.exportPending = true; final long exportVersion = ++activity.exportRequestSeq; activity.refreshUi();
                // If no app can take the create-document intent, the RuntimeException path clears
                // the export target and shows a status message in place of the picker.
                activity.exportVersion = exportVersion; try { activity.startActivityForResult(intent, 1810); }
                catch (RuntimeException ignored) { activity.exportOwner = null; activity.exportSport = null; activity.exportId = null; activity.refreshIfVersion(activity.exportVersion); activity.statusText.setText(LanguageStrings.translate(LanguageText.current, "\u65e0\u6cd5\u6253\u5f00\u4fdd\u5b58\u4f4d\u7f6e\uff0c\u8bf7\u91cd\u8bd5")); }
                return;
            }
            case 5: {
                RouteNavigationActivity activity = this.activity;
                // Delete only this device's route copy
                if (!activity.canSendCommand()) { activity.refreshUi(); return; }
                // As with rename, the route key is captured now and passed to the
                // DialogActionClickListener of kind 1 that the positive button triggers.
                final String owner = activity.owner, sport = activity.sportType, id = activity.routeId;
                DialogBuilder builder = new DialogBuilder(activity);
                // The title is built by TextJoiner.appendAll from a translated prefix, the route
                // name and a fixed closing fragment.
                String title = TextJoiner.appendAll(new StringBuilder().append(LanguageStrings.translate(LanguageText.current, "\u5220\u9664\u300c")),
                        activity.loadedRoute.name, "\u300d\uff1f");
                ((e_2) builder.params).d = title;
                String message = LanguageStrings.translate(LanguageText.current,
                        "\u53ea\u5220\u9664\u672c\u673a\u526f\u672c\uff0c\u539f\u8def\u7ebf\u6587\u4ef6\u548c\u4e91\u7aef\u526f\u672c\u4fdd\u7559\u3002\u5df2\u9009\u7528\u8be5\u8def\u7ebf\u7684\u8fd0\u52a8\u6a21\u5f0f\u4e5f\u4f1a\u53d6\u6d88\u9009\u7528\u3002");
                ((e_2) builder.params).f = message;
                builder.setNegativeButton(LanguageStrings.translate(LanguageText.current, "\u4fdd\u7559"), null);
                builder.setPositiveButton(LanguageStrings.translate(LanguageText.current, "\u5220\u9664"), new DialogActionClickListener(activity, owner, sport, id, 1));
                builder.show();
                return;
            }
            case 6: {
                RouteNavigationActivity activity = this.activity;
                NavigationSnapshot snapshot = activity.getActiveRoute();
                if (snapshot != null) activity.sendCommand(snapshot, "ADD_LAPS", 1);
                return;
            }
            case 7: {
                final RouteNavigationActivity activity = this.activity;
                final NavigationSnapshot snapshot = activity.getActiveRoute(); if (snapshot == null) return;
                // The number keyboard and a 3 character limit allow targets up to 999; the box
                // starts at the current targetLaps, fully selected.
                final EditText input = new EditText(activity); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)}); input.setText(String.valueOf(snapshot.targetLaps)); input.selectAll();
                DialogBuilder builder = new DialogBuilder(activity);
                String title = LanguageStrings.translate(LanguageText.current, "\u8bbe\u7f6e\u76ee\u6807\u603b\u5708\u6570");
                ((e_2) builder.params).d = title;
                // The message shows completedLaps between two translated fragments, joined by
                // TextJoiner.appendTranslated.
                StringBuilder completed = new StringBuilder().append(LanguageStrings.translate(LanguageText.current, "\u5df2\u5b8c\u6210 "))
                        .append(snapshot.completedLaps);
                String message = TextJoiner.appendTranslated(LanguageText.current,
                        " \u5708\u3002\u603b\u76ee\u6807\u4e0d\u80fd\u5c11\u4e8e\u5df2\u5b8c\u6210\u5708\u6570\uff1b\u5b9e\u9645\u8fd0\u52a8\u8ddd\u79bb\u7ee7\u7eed\u72ec\u7acb\u8bb0\u5f55\u3002",
                        completed);
                e_2 params = (e_2) builder.params;
                params.f = message;
                params.t = input;
                builder.setNegativeButton(LanguageStrings.translate(LanguageText.current, "\u53d6\u6d88"), null);
                builder.setPositiveButton(LanguageStrings.translate(LanguageText.current, "\u66f4\u65b0\u76ee\u6807"), null);
                AlertDialog dialog = builder.create();
                // The snapshot read at click time goes with the input to DialogShowListener3 kind
                // 2, which handles the positive button.
                dialog.setOnShowListener(new DialogShowListener3(activity, dialog, input, snapshot, 2));
                dialog.show();
                return;
            }
            case 8: {
                RouteNavigationActivity activity = this.activity;
                NavigationSnapshot snapshot = activity.getActiveRoute();
                if (snapshot != null) {
                    DialogBuilder builder = new DialogBuilder(activity);
                    String message = LanguageStrings.translate(LanguageText.current,
                            "\u4f7f\u7528\u672c\u6b21\u72ec\u7acb\u5bfc\u822a\u671f\u95f4\u7684\u5b9e\u8d70\u8f68\u8ff9\u8fd4\u56de\u3002\u5b9a\u4f4d\u4e2d\u65ad\u7684\u8def\u6bb5\u4fdd\u7559\u65ad\u70b9\uff0c\u8bf7\u6838\u5b9e\u5730\u5f62\u548c\u901a\u8def\u3002\u5b9e\u9645\u8fd0\u52a8\u8bb0\u5f55\u7ee7\u7eed\u72ec\u7acb\u4fdd\u5b58\u3002");
                    ((e_2) builder.params).f = message;
                    // Confirming hands the same snapshot to DialogActionListener kind 7.
                    builder.setPositiveButton(LanguageStrings.translate(LanguageText.current, "\u5f00\u59cb\u8fd4\u56de"), new DialogActionListener(activity, 7, snapshot));
                    builder.setNegativeButton(LanguageStrings.translate(LanguageText.current, "\u53d6\u6d88"), null);
                    builder.show();
                }
                return;
            }
            case 9: {
                RouteNavigationActivity activity = this.activity;
                NavigationSnapshot snapshot = activity.getActiveRoute();
                if (snapshot != null) activity.sendCommand(snapshot, "RESUME", 0);
                return;
            }
            case 10: {
                RouteNavigationActivity activity = this.activity;
                // Sync is requested only when isHudReady is true; otherwise the click has no
                // effect.
                if (activity.isHudReady()) HudSessionManager.Companion.getInstance(activity).requestSync();
                return;
            }
            default: {
                RouteNavigationActivity activity = this.activity;
                // Stopping is done by sending the STOP action to RouteNavigationService, and only
                // while isNavigating reports true.
                if (activity.isNavigating()) activity.startService(new Intent(activity, RouteNavigationService.class).setAction("aisportagent.navigation.STOP"));
                return;
            }
        }
    }
}
