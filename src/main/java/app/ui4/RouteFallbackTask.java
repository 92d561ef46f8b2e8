/*
 * Runnable that, if the download it describes is still the host's current one, clears the host's
 * download task and shows a localized message in the status text saying the full route could not
 * be fetched and should be retried.
 */
package app.ui4;

import android.content.Context;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class RouteFallbackTask implements Runnable {
    public final RouteFetchCallback owner;
    public final Context context;
    public final long routeId;
    public final long startTime;
    public final long endTime;
    public final String routeName;
    public final String filePath;
    public final long lineId;
    public final String fileName;

    public RouteFallbackTask(RouteFetchCallback owner, Context context, long routeId,
            long startTime, long endTime, String routeName, String filePath, long lineId,
            String fileName) {
        this.owner = owner;
        this.context = context;
        this.routeId = routeId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.routeName = routeName;
        this.filePath = filePath;
        this.lineId = lineId;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        // All nine captured values go to isDownloadCurrent; if they no longer describe the current
        // download, the task returns without touching the host, leaving a newer download's state
        // intact.
        if (!DiscoveryFragment.isDownloadCurrent(
                owner.host,
                context,
                routeId,
                startTime,
                endTime,
                routeName,
                filePath,
                lineId,
                fileName
        )) {
            return;
        }
        // downloadTask is cleared only after the currency check, so a late run cannot null out a
        // task that was started afterwards.
        owner.host.downloadTask = null;
        owner.host.statusText.setText(LanguageStrings.localize(
                LanguageText.app,
                "完整路线未能取得，请重试；地图预览不能替代编辑文件"
        ));
    }
}
