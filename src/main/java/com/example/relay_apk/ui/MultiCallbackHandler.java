/*
 * Sends several kinds of callback to the activity or view stored in target: window-inset changes,
 * activity or permission results, a string-and-success result and a task failure. kind picks the
 * branch and the type that target is cast to, so a kind that does not match its target fails with
 * ClassCastException. Most result branches first check that the owning activity or session is
 * still valid, and return or clean up when it is not. Kinds without their own one-argument result
 * case fall through to the trainer Bluetooth-permission handling at the end.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import compat.PermissionHelper;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import app.onboarding.OnboardingDrafts;
import app.results.ResultCallback2;
import com.google.android.gms.tasks.OnFailureListener;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.Map;

import org.json.JSONObject;

public final class MultiCallbackHandler implements OnApplyWindowInsetsListener, ResultCallback2, ResultListener, OnFailureListener {
    public final int kind;
    public final Object target;
    public MultiCallbackHandler(int kind, Object target) { this.kind = kind; this.target = target; }

    /**
     * Ignores kind. target must always be a RunDetailPresenter, and the result is posted on its
     * RunDetailActivity's UI thread.
     */
    @Override
    public void onResult(String message, boolean success) {
        RunDetailPresenter callback = (RunDetailPresenter) target;
        RunDetailResultTask task = new RunDetailResultTask(callback, success, message, 1);
        ((RunDetailActivity) callback.owner).runOnUiThread(task);
    }

    /**
     * The type of arg depends on kind. Kinds 3 and 7 get an ActivityResult, kinds 4, 15 and 18 get
     * a Uri, and kinds 11, 12 and 13 get a permission-grant Map. The trailing trainer branch
     * ignores arg.
     */
    @Override
    public void onResult(Object arg) {
        Bitmap thumb = null;
        switch (kind) {
        case 3: {
            HuaweiHealthActivity activity = (HuaweiHealthActivity) target;
            ActivityResult result = (ActivityResult) arg;
            // A result that arrives after the activity is destroyed or finishing is dropped
            // without touching any pending state.
            if (activity.destroyed || activity.isFinishing()) return;
        // When the service is unavailable, pending state is cleared and the flow is aborted before
        // the result is read.
        if (!activity.isServiceAvailable()) {
            activity.resetPending();
            activity.abortFlow();
            return;
        }
        // pendingError holds a string resource id
        if (activity.cancelled && activity.ready && activity.authHelper != null) {
            if (activity.pendingIntent == null && activity.pendingError == 0) {
                Intent data = result.getData();
                if (result.getResultCode() != -1 || data == null) activity.pendingError = 2131820879;
                else activity.pendingIntent = data;
            }
        } else {
            // Otherwise any pending state is dropped and replaced by a different error id.
            activity.resetPending();
            activity.pendingError = 2131820881;
        }
        // When the activity is not resumed, the stored intent or error stays set and is not
        // handled here.
        if (activity.resumed) activity.handleAuthIntent();
            return;
        }
        case 4: {
            Uri saved = (Uri) arg;
            IndoorGameResultActivity136 activity = (IndoorGameResultActivity136) target;
            // A null Uri is ignored.
            if (saved != null) {
                // If the owner no longer matches, the saved document is deleted instead of kept,
                // and a failing delete is swallowed.
                if (!activity.isOwnerValid()) {
                try {
                    activity.getContentResolver().delete(saved, null, null);
                } catch (Exception e) {
                    return;
                }
            } else {
                // Otherwise the Uri is kept in pendingUri, and the report is loaded right away
                // only while the activity is active.
                activity.pendingUri = saved;
                if (activity.active) {
                    activity.loadReport(new ReportRunnable(activity, 0));
                }
            }
            }
            return;
        }
        case 7: {
            ActivityResult result = (ActivityResult) arg;
            OnboardingSetupActivity activity = (OnboardingSetupActivity) target;
            if (!activity.isSessionValid()) return;
        Intent data = result.getData();
        // saved is true only for RESULT_OK with data, and it gates every extra read below.
        boolean saved = result.getResultCode() == -1 && data != null;
        // Without an account, a locally saved draft is copied back into the height and weight
        // inputs. updatingFields is true only while those two setText calls run.
        if (activity.account == null) {
            if (saved && data.getBooleanExtra("body_local_draft_saved", false)) {
                JSONObject draft = OnboardingDrafts.loadDraft(activity, activity.ownerId);
                activity.updatingFields = true;
                activity.heightInput.setText(draft.optString("height", ""));
                activity.weightInput.setText(draft.optString("weight", ""));
                activity.updatingFields = false;
                activity.statusText.setText(activity.buildSummary(true));
            }
            activity.refreshButtons();
        } else {
            // With an account, the profile is fetched again and told which of height and weight
            // changed. Both flags are false when the result was not saved.
            boolean heightChanged = saved && data.getBooleanExtra("body_height_changed", false);
            boolean weightChanged = saved && data.getBooleanExtra("body_weight_changed", false);
            activity.fetchProfile(heightChanged, weightChanged);
        }
            return;
        }
        case 11: {
            Map result = (Map) arg;
            RouteDrawActivity activity = (RouteDrawActivity) target;
            if (!activity.viewModel.initialized || !activity.viewModel.isSessionValid(activity)) return;
        // The grant map is not read. The current permission state is checked again through
        // locationHelper, and a fixed status message is shown when permission is missing.
        if (activity.locationHelper.hasLocationPermission()) activity.startLocating();
        else {
            activity.statusMessage = "\u5b9a\u4f4d\u6743\u9650\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u786e\u5b9a\u5730\u56fe\u8d77\u70b9";
            activity.refreshUi();
        }
            return;
        }
        case 12: {
            RouteNavigationActivity activity = (RouteNavigationActivity) target;
            Map grants = (Map) arg;
            // This branch has no session check. Only the fine-location permission is checked
            // again: a result of 0 leads to the route-distance check, and anything else sets a
            // localized status text.
            if (PermissionHelper.checkPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) activity.checkDistanceToRoute();
        else activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u9700\u8981\u7cbe\u786e\u5b9a\u4f4d\u624d\u80fd\u8ddf\u968f\u8def\u7ebf\uff1b\u4ecd\u53ef\u67e5\u770b\u79bb\u7ebf\u5730\u56fe"));
            return;
        }
        case 13: {
            RoutePlannerActivity activity = (RoutePlannerActivity) target;
            Map grants = (Map) arg;
            // Ignored until the activity is ready and its key is current. After that, it re-checks
            // permission through guidePlan the same way kind 11 does.
            if (!activity.ready || !activity.isKeyCurrent()) return;
        if (activity.guidePlan.hasLocationPermission()) activity.fetchLocation();
        else activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u5b9a\u4f4d\u6743\u9650\u672a\u5f00\u542f\uff1b\u8bf7\u6388\u6743\u540e\u91cd\u8bd5\u6216\u8fd4\u56de\u5bfc\u5165\u8def\u7ebf\u6587\u4ef6"));
            return;
        }
        case 15: {
            Uri uri = (Uri) arg;
            RunPhotoGalleryActivity activity = (RunPhotoGalleryActivity) target;
            // The pending photo is read and cleared before any check, so each result consumes it
            // once, even on the early returns.
            final String uriString = activity.pendingDocumentPhoto;
        activity.pendingDocumentPhoto = null;
        // With a null Uri nothing is saved, and the gallery is cleared only if the session has
        // become invalid.
        if (uri == null) {
            if (!activity.isSessionValid()) activity.clearGallery();
            return;
        }
        // A document created with no pending photo, or after the session became invalid, is
        // deleted rather than left behind.
        if (uriString == null || !activity.isSessionValid()) {
            activity.deleteDocumentQuietly(uri);
            if (!activity.isSessionValid()) activity.clearGallery();
            return;
        }
        activity.saveToAlbum(uri, uriString);
            return;
        }
        case 18: {
            ShareMakerActivity activity = (ShareMakerActivity) target;
            Uri uri = (Uri) arg;
            // An invalid session closes the activity outright.
            if (!activity.isSessionValid()) {
            activity.finish();
            return;
        }
        if (uri == null) return;
        // The limit is six photos: once six are added, a further pick is rejected with a toast.
        if (activity.photoUris.size() >= 6) {
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "\u4e00\u5f20\u6d77\u62a5\u6700\u591a 6 \u5f20\u7167\u7247"), 0).show();
            return;
        }
        // The photo is copied into a free poster slot before anything is decoded. On a copy
        // failure, including OutOfMemoryError, the toast shows the exception's own message when it
        // starts with a specific prefix, and a fixed fallback text otherwise.
        int slot = RunShareHelper.findFreePosterSlot(activity, activity.getIntent(), activity.ownerNamespace, activity.photoUriStrings());
        Uri displayUri;
        try {
            displayUri = RunShareHelper.savePhotoToFile(activity, activity.getIntent(), activity.ownerNamespace, uri, slot);
        } catch (Exception | OutOfMemoryError e) {
            String error = e.getMessage();
            Toast.makeText(activity, error == null || !error.startsWith("\u7167\u7247") ? LanguageStrings.localize(LanguageText.app, "\u56fe\u7247\u65e0\u6cd5\u5b8c\u6574\u8bfb\u53d6\uff0c\u8bf7\u9009\u62e9\u8f83\u5c0f\u7684\u539f\u56fe") : error, 0).show();
            return;
        }
        try {
            // The 256 decode only probes that the copy is readable, and the bitmap is recycled
            // right after. A throwing decode counts the same as a null result.
            thumb = RunShareHelper.decodePhoto(activity, displayUri, 256);
        } catch (Exception | OutOfMemoryError e) {
            thumb = null;
        }
        // An unreadable copy is deleted from its poster slot before the toast, so no broken entry
        // is added.
        if (thumb == null) {
            RunShareHelper.deleteSharePoster(activity, activity.getIntent(), activity.ownerNamespace, displayUri.toString());
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"), 0).show();
            return;
        }
        thumb.recycle();
        activity.photoUris.add(displayUri);
        // The first photo in the list stays the main photo after each add.
        activity.setPhotoUri((Uri) activity.photoUris.get(0));
        activity.refreshPhotos();
        activity.setTab(true);
        activity.refreshMetricButtons();
            return;
        }
        }
        // Reached for any kind without a case above, with target a TrainerControlActivity. It acts
        // only if a permission request was pending, and it clears that flag first. Then an invalid
        // session finishes the activity, and a requested search with Bluetooth permissions granted
        // starts searching. Otherwise the status text shows the not-granted message.
        TrainerControlActivity activity = (TrainerControlActivity) target;
        boolean wasWaiting = activity.permissionRequested;
        activity.permissionRequested = false;
        if (wasWaiting && !activity.isSessionValid()) activity.finish();
        else if (wasWaiting && activity.isSessionValid() && activity.searchRequested && activity.hasBlePermissions()) activity.startSearch();
        else if (wasWaiting && activity.statusText != null) activity.statusText.setText(LanguageStrings.translate("\u672a\u83b7\u5f97\u84dd\u7259\u6743\u9650\uff0c\u8bf7\u5141\u8bb8\u540e\u91cd\u8bd5\u641c\u7d22\u3002", "Bluetooth permission was not granted. Allow it, then search again."));
    }

    /**
     * Inset type mask 7 is the status, navigation and caption bars together, and 8 is the IME.
     * Most kinds pad the given view by the bar insets plus fixed dp margins. Kind 9 pads the
     * activity's scroll view instead. Every branch returns the insets unchanged.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (kind) {
        case 0: {
            BikesActivity activity = (BikesActivity) target;
            Insets bars = insets.getInsets(7);
            view.setPadding(bars.left + RunShareHelper.dpToPx(activity, 20), bars.top + RunShareHelper.dpToPx(activity, 12), bars.right + RunShareHelper.dpToPx(activity, 20), bars.bottom + RunShareHelper.dpToPx(activity, 12));
            return insets;
        }
        case 2: {
            BodyProfileWizardActivity activity = (BodyProfileWizardActivity) target;
            WindowInsetsCompat compatInsets = insets;
            Insets bars = compatInsets.getInsets(7);
            Insets keyboard = compatInsets.getInsets(8);
            // Example: a bar bottom of 48 px and a keyboard bottom of 900 px give a bottom padding
            // of 900. With the keyboard hidden its inset is 0, so the bar's 48 wins.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            if (compatInsets.isVisible(8)) activity.scrollToEnd();
            return insets;
        }
        case 5: {
            LanguageSettingsActivity145 activity = (LanguageSettingsActivity145) target;
            Insets bars = insets.getInsets(7);
            view.setPadding(bars.left + RunShareHelper.dpToPx(activity, 20), bars.top + RunShareHelper.dpToPx(activity, 12), bars.right + RunShareHelper.dpToPx(activity, 20), bars.bottom + RunShareHelper.dpToPx(activity, 16));
            return insets;
        }
        case 6: {
            Activity activity = (Activity) target;
            Insets bars = insets.getInsets(7);
            view.setPadding(bars.left + RunShareHelper.dpToPx(activity, 20), bars.top + RunShareHelper.dpToPx(activity, 12), bars.right + RunShareHelper.dpToPx(activity, 20), bars.bottom + RunShareHelper.dpToPx(activity, 12));
            return insets;
        }
        case 8: {
            OutdoorPlanActivity activity = (OutdoorPlanActivity) target;
            WindowInsetsCompat compatInsets = insets;
            Insets bars = compatInsets.getInsets(7);
            Insets keyboard = compatInsets.getInsets(8);
            // Uses the same max rule as kind 2, then adds a 12 dp margin on top of whichever
            // bottom inset is larger.
            view.setPadding(bars.left + RunShareHelper.dpToPx(activity, 20), bars.top + RunShareHelper.dpToPx(activity, 12), bars.right + RunShareHelper.dpToPx(activity, 20), Math.max(bars.bottom, keyboard.bottom) + RunShareHelper.dpToPx(activity, 12));
            return insets;
        }
        case 9: {
            PreWorkoutScheduleActivity activity = (PreWorkoutScheduleActivity) target;
            Insets bars = insets.getInsets(7);
            // Only the top and bottom bars are applied, to the scroll view rather than the passed
            // view, with no side padding.
            activity.scrollView.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        }
        default: {
            // Handles any kind not listed above, with the same 16 dp bottom margin as kind 5.
            PublicInfoActivity148 activity = (PublicInfoActivity148) target;
            Insets bars = insets.getInsets(7);
            view.setPadding(bars.left + RunShareHelper.dpToPx(activity, 20), bars.top + RunShareHelper.dpToPx(activity, 12), bars.right + RunShareHelper.dpToPx(activity, 20), bars.bottom + RunShareHelper.dpToPx(activity, 16));
            return insets;
        }
        }
    }

    /**
     * Hides the map view (8 is View.GONE) when the task it listens to fails. The exception is not
     * inspected.
     */
    @Override
    public void onFailure(Exception arg) {
        ((RouteMapView) target).setVisibility(8);
    }
}
