package tasks;

import com.example.relay_apk.ui.CloudRouteLibraryActivity;

/**
 * Posted on the cloud route screen when it returns to the front (kind 18): once a list is shown,
 * the cards are drawn again so the publish actions follow the current freshness of the server
 * check.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final CloudRouteLibraryActivity activity;

    public PostedTask(int kind, CloudRouteLibraryActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.resumed && activity.loaded && activity.isCloudAvailable()) {
            activity.renderRoutes();
            activity.updateButtons();
        }
    }
}
