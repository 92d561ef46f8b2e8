/*
 * Singleton that shows an update prompt dialog on the most recently resumed activity once a
 * pending update has been stored in its DialogState. getInstance creates it with the application
 * context and registers UpdatePromptLifecycleCallbacks once. onActivityResumed records the
 * activity and calls showUpdateDialog. showUpdateDialog checks the activity, the consent condition
 * and the predicate, then marks the state shown under its lock before it builds the dialog.
 * onActivityStarted can begin a new generation, which makes older claims fail.
 */
package app.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.e_2;
import androidx.appcompat.app.i;

import app.intercom.ConditionSupplier;
import app.intercom.IntercomDialogClickListener;
import app.lifecycle.UpdatePromptLifecycleCallbacks;
import app.map.LocationConsentController;
import app.ui.dialog.DialogBuilder;
import app.workout.RequestGuard;
import app.workout.SwitchRunnable;
import app.ui4.CallbackWrapper;

import com.example.relay_apk.ui.DialogClickHandler2;
import com.example.relay_apk.ui.DialogDismissHandler;
import com.example.relay_apk.ui.RunShareHelper;
import com.huawei.hihealth.model.a_2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class UpdatePromptManager {
	/**
	 * Created lazily by getInstance while holding the class lock.
	 */
	public static UpdatePromptManager instance;
	public final CallbackWrapper wrapper;
	public final ConditionSupplier conditions;
	public final a_2 predicate;
	public final DialogState state;
	public final Handler mainHandler;
	/**
	 * Holds the dialog built here while it is current; showUpdateDialog returns early while it is
	 * set, so only one prompt exists at a time.
	 */
	public i dialog;
	public WeakReference<Activity> activityRef;
	/**
	 * Compares by identity, so each activity object is tracked once whatever its equals does.
	 */
	public final Set<Activity> activities;
	public String pendingVersion;
	/**
	 * When set, the next start seen with no tracked activities begins a new generation.
	 */
	public boolean promptPending;
	public boolean lifecycleRegistered;

	public UpdatePromptManager(final CallbackWrapper wrapper, final ConditionSupplier conditionSupplier, final a_2 predicate) {
		this.state = new DialogState();
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.activityRef = new WeakReference<Activity>(null);
		this.activities = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
		// The generation starts at 1, so a claim made with epoch 0 does not match the first cycle.
		this.state.generation = 1L;
		this.wrapper = wrapper;
		this.conditions = conditionSupplier;
		this.predicate = predicate;
	}

	public static synchronized UpdatePromptManager getInstance(final Context context) {
		if (UpdatePromptManager.instance == null) {
			// Holding the application context keeps the singleton from pinning an activity.
			final Context applicationContext = context.getApplicationContext();
			UpdatePromptManager.instance = new UpdatePromptManager(new CallbackWrapper(), new ConditionSupplier(4, applicationContext), new a_2(1));
		}
		final Context applicationContext2 = context.getApplicationContext();
		if (applicationContext2 instanceof Application) {
			final UpdatePromptManager instance = UpdatePromptManager.instance;
			final Application application = (Application) applicationContext2;
			// The flag limits registration to once per instance, however many times getInstance is
			// called.
			if (!instance.lifecycleRegistered) {
				instance.lifecycleRegistered = true;
				application.registerActivityLifecycleCallbacks(new UpdatePromptLifecycleCallbacks(instance));
			}
		}
		return UpdatePromptManager.instance;
	}

	public final void showUpdateDialog() {
		if (this.dialog != null) {
			return;
		}
		// This is null if no activity was resumed yet or its reference was cleared; the checks
		// below then skip showing.
		final Activity activity = this.activityRef.get();
		// stay hidden while the location consent UI is visible on this activity
		final LocationConsentController current = LocationConsentController.instance;
		if (current != null && current.activityRef.get() == activity) {
			final LocationConsentController visibleController = LocationConsentController.instance;
			if (visibleController.active && (visibleController.dialog != null || visibleController.secondaryDialog != null || visibleController.locationPending)) {
				return;
			}
		}
		RequestGuard pendingUpdate = null;
		pending:
		{
			// Showing needs a live activity, RunShareHelper.needsConsentPrompt on the stored
			// context, and the predicate; if any fails, pendingUpdate stays null.
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && RunShareHelper.needsConsentPrompt((Context) this.conditions.ref) && this.predicate.test(activity)) {
				final DialogState state = this.state;
				synchronized (state) {
					// Setting shown inside the lock lets a second caller see it and not show the
					// same update twice; a dismissed cycle is not shown.
					if (!state.dismissed && !state.shown && state.pendingUpdate != null) {
						state.shown = true;
						pendingUpdate = state.pendingUpdate;
						break pending;
					}
				}
			}
			// Reached only when some check failed, since the success path breaks out of the block
			// first.
			pendingUpdate = null;
		}
		if (pendingUpdate == null) {
			return;
		}
		final DialogBuilder dialogBuilder = new DialogBuilder(activity);
		dialogBuilder.setTitle(2131824490);
		// The stored version name, kept in the epoch field, fills the message format.
		final String string = activity.getString(2131824488, new Object[]{pendingUpdate.epoch});
		((e_2) dialogBuilder.target).f = string;
		dialogBuilder.setPositiveButton(2131824489, new DialogClickHandler2(this, activity, pendingUpdate, 16));
		dialogBuilder.setNegativeButton(2131824487, new IntercomDialogClickListener(4, this));
		dialogBuilder.setNotCancelable();
		final i buildDialog = dialogBuilder.buildDialog();
		buildDialog.setCanceledOnTouchOutside(false);
		buildDialog.setOnDismissListener(new DialogDismissHandler(this, buildDialog, activity, 4));
		// Stored before show so that the catch below can tell whether this is still the current
		// dialog.
		this.dialog = buildDialog;
		try {
			buildDialog.show();
		} catch (WindowManager.BadTokenException ex) {
			final i dialog = this.dialog;
			if (dialog == buildDialog) {
				this.dialog = null;
				final DialogState state2 = this.state;
				synchronized (state2) {
					state2.shown = false;
				}
			}
		}
	}

	public final void onActivityStarted(final Activity activity) {
		// A new cycle begins only when no activity is tracked and a prompt is pending;
		// promptPending is cleared so this happens once.
		if (this.activities.isEmpty() && this.promptPending) {
			this.promptPending = false;
			final DialogState state = this.state;
			synchronized (state) {
				// Bumping the generation invalidates callbacks that hold the old epoch; with the
				// generation now 4, a claim with epoch 3 returns false.
				++state.generation;
				state.started = false;
				state.claimed = false;
				state.shown = false;
				state.dismissed = false;
			}
		}
		this.activities.add(activity);
	}

	/** The resumed activity is where a pending update prompt is shown. */
	public final void onActivityResumed(final Activity activity) {
		this.activityRef = new java.lang.ref.WeakReference<>(activity);
		showUpdateDialog();
	}

	public final void runOnMain(final Runnable runnable) {
		// Runs inline when already on the main looper; otherwise it posts to the main handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			this.mainHandler.post(runnable);
		}
	}

	public final void onActivityDestroyed(final Activity activity) {
		// Acts only when the destroyed activity is the one the prompt targets.
		if (this.activityRef.get() == activity) {
			this.runOnMain(new SwitchRunnable(18, this));
		}
	}
}
