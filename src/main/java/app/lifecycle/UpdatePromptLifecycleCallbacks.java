package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import app.lock.UpdatePromptManager;

/**
 * Tells the update prompt which activities run: the started ones are tracked, the one resumed
 * last shows a pending prompt, and a destroyed one drops its dialog.
 */
public final class UpdatePromptLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final UpdatePromptManager manager;

    public UpdatePromptLifecycleCallbacks(UpdatePromptManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        manager.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        manager.activityRef = new WeakReference<>(activity);
        manager.showUpdateDialog();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        manager.activities.remove(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        manager.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
