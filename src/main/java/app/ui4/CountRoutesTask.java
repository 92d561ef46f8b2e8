/*
 * Counts the photo and video items that a MediaExporter lists for a media key, then posts the
 * counts back to ProfileFragment through postIfStillCurrent, together with the anchor view,
 * request token and key. An IOException posts a different TaskRunnable instead of the counts.
 */
package app.ui4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.coach.MediaExporter;
import app.journey.JourneyMediaItem;
import com.example.relay_apk.ui.TaskRunnable;

import java.io.IOException;
import java.util.Iterator;

public final class CountRoutesTask implements Runnable {
    public final ProfileFragment fragment;
    public final Context context;
    public final String media;
    public final View anchorView;
    public final long requestToken;
    public final String requestKey;
    public final long profileId;
    public final TextView photoView;
    public final TextView videoView;

    public CountRoutesTask(ProfileFragment fragment, Context context, String media, View anchorView, long requestToken, String requestKey, long profileId, TextView photoView, TextView videoView) {
        this.fragment = fragment;
        this.context = context;
        this.media = media;
        this.anchorView = anchorView;
        this.requestToken = requestToken;
        this.requestKey = requestKey;
        this.profileId = profileId;
        this.photoView = photoView;
        this.videoView = videoView;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String media = this.media;
        View anchorView = this.anchorView;
        long requestToken = this.requestToken;
        String requestKey = this.requestKey;
        long profileId = this.profileId;
        TextView photoView = this.photoView;
        TextView videoView = this.videoView;
        ProfileFragment profileFragment = this.fragment;
        try {
            // Keeps the IOException handler legal whether or not listItems declares it.
            if (false) {
                throw (IOException) null;
            }
            // Each listed item counts as a video when isVideo() is true and as a photo otherwise,
            // so three items with one video give photoCount 2 and videoCount 1.
            Iterator it = new MediaExporter(context, 4).listItems(media).iterator();
            int photoCount = 0;
            int videoCount = 0;
            while (it.hasNext()) {
                if (((JourneyMediaItem) it.next()).isVideo()) {
                    videoCount++;
                } else {
                    photoCount++;
                }
            }
            // The token, key and anchor view go to postIfStillCurrent along with the updater,
            // which carries each count paired with its text view, the profile id and the media
            // key.
            profileFragment.postIfStillCurrent(anchorView, requestToken, requestKey, new RouteStatsUpdater(profileFragment, profileId, media, context, photoView, photoCount, videoView, videoCount));
        } catch (IOException e) {
            // On IOException no counts are posted, and only videoView is passed to the fallback
            // runnable.
            profileFragment.postIfStillCurrent(anchorView, requestToken, requestKey, new TaskRunnable(profileFragment, profileId, videoView, 28));
        }
    }
}
