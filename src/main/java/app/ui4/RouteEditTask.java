/*
 * Prepares a downloaded route for the route editor in two steps. Mode 0 runs on the host's
 * loadExecutor: it parses the response body as GPX, writes the re-serialized route to a UUID-named
 * file under the cache directory, records it as the host's tempGpxFile and posts a mode 1 task to
 * the UI thread. Every other mode opens RouteDrawActivity on that file and clears the host's
 * download state. Throughout, DiscoveryFragment.isDownloadCurrent is rechecked with all captured
 * values, and the file is deleted whenever the download has gone stale or a step fails.
 */
package app.ui4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.Route;
import app.route.RouteUtils;

import com.example.relay_apk.ui.RouteDrawActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class RouteEditTask implements Runnable {
    public final int mode;
    public final RouteFetchCallback callback;
    public final Context context;
    public final long time_start;
    public final long time_end;
    public final long distance;
    public final String sourceName;
    public final String label;
    public final long sourceId;
    public final String sourceToken;
    /**
     * Holds the response body String in mode 0 and the written File in every other mode.
     */
    public final Object payload;
    /**
     * Filled positionally from RouteFetchCallback: distance receives its routeId, sourceName its
     * label, label its sourceName, and sourceId its version.
     */
    public RouteEditTask(RouteFetchCallback callback, Context context, long timeStart, long timeEnd, long distance, String sourceName, String label, long sourceId, String sourceToken, Object payload, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.context = context;
        time_start = timeStart;
        time_end = timeEnd;
        this.distance = distance;
        this.sourceName = sourceName;
        this.label = label;
        this.sourceId = sourceId;
        this.sourceToken = sourceToken;
        this.payload = payload;
    }
    @Override
    public void run() {
        switch (mode) {
            default: {
                RouteFetchCallback owner = callback;
                Context ctx = context;
                long start = time_start;
                long end = time_end;
                long routeDistance = distance;
                String sourceName = this.sourceName;
                String label = this.label;
                long id = sourceId;
                String token = sourceToken;
                File file = (File) payload;
                // If the download went stale while this task waited for the UI thread, the cached
                // file is removed and the editor is not opened.
                if (!DiscoveryFragment.isDownloadCurrent(owner.host, ctx, start, end, routeDistance, sourceName, label, id, token)) {
                  file.delete();
                  return;
                }
                try {
                  DiscoveryFragment host2 = owner.host;
                  Intent intent = host2.sportIntent(RouteDrawActivity.class)
                      .putExtra("full_route_source", file.getName().substring(0, 36))
                      .putExtra("source_token", token);
                  host2.startActivity(intent);
                  DiscoveryFragment host3 = owner.host;
                  host3.tempGpxFile = null;
                  host3.downloadTask = null;
                } catch (RuntimeException unused) {
                  file.delete();
                  DiscoveryFragment host4 = owner.host;
                  host4.tempGpxFile = null;
                  host4.downloadTask = null;
                  host4.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u7f16\u8f91\u5668\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5"));
                }

                return;
            }

            case 0: {
                Context ctx = context;
                long start = time_start;
                long end = time_end;
                long routeDistance = distance;
                String sourceName = this.sourceName;
                String label = this.label;
                long id = sourceId;
                String token = sourceToken;
                // Despite its name, this is the downloaded response body, parsed below as UTF-8
                // GPX.
                String staleKey = (String) payload;
                RouteFetchCallback owner = callback;
                File file = null;

                try {
                  if (!DiscoveryFragment.isDownloadCurrent(owner.host, ctx, start, end, routeDistance, sourceName, label, id, token)) {
                    // A stale request returns silently, without calling onError.
                    return;
                  }
                  Route builtRoute = RouteUtils.parseGpx(new ByteArrayInputStream(staleKey.getBytes(StandardCharsets.UTF_8)));
                  // Checked again after parsing, since the selection may have changed while the
                  // parse ran.
                  if (!DiscoveryFragment.isDownloadCurrent(owner.host, ctx, start, end, routeDistance, sourceName, label, id, token)) {
                    return;
                  }
                  File dir = new File(ctx.getCacheDir(), "route_edit_sources");
                  if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("\u65e0\u6cd5\u51c6\u5907\u7f16\u8f91\u5668");
                  }
                  // Refuses a symlinked folder, or one whose real parent is not the app's cache
                  // directory, so the write stays inside the cache.
                  if (Files.isSymbolicLink(dir.toPath()) || !dir.getCanonicalFile().getParentFile().equals(ctx.getCacheDir().getCanonicalFile())) {
                    throw new IOException("invalid_edit_scope");
                  }
                  file = new File(dir, UUID.randomUUID() + ".gpx");
                  // The file gets RouteUtils' serialization of the parsed route, not the raw
                  // response bytes.
                  final byte[] bs = RouteUtils.toGpxBytes(builtRoute);

                  try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(bs);
                    // Forces the bytes to storage before the file is handed to the editor.
                    stream.getFD().sync();
                  }

                  // A third check after writing. If the download is stale, or the fragment has no
                  // activity, control falls through to delete the file.
                  if (DiscoveryFragment.isDownloadCurrent(owner.host, ctx, start, end, routeDistance, sourceName, label, id, token)) {
                    DiscoveryFragment host = owner.host;
                    host.tempGpxFile = file;
                    Activity ac = host.k();
                    if (ac != null) {
                      // Mode 1 reaches the default branch, which opens the editor on the UI
                      // thread.
                      ac.runOnUiThread(new RouteEditTask(owner, ctx, start, end, routeDistance, sourceName, label, id, token, file, 1));
                      return;
                    }
                  }
                  file.delete();
                  return;
                } catch (Exception ex) {
                  if (file != null) {
                    file.delete();
                  }

                  owner.onError("invalid_gpx");
                }

                return;
            }
        }
    }

}
