/*
 * Performs blocking file work for two screens; the constructor used decides which. The first
 * constructor (kind 0) prepares a route for cloud upload: it gets GPX bytes from the local route
 * store or from a content URI, validates and parses them, and returns a PendingUpload. The second
 * (kind 1) writes an export string to a document the user picked and returns null. Both check the
 * account before and after their I/O, so a sign-out or switch during the work becomes an
 * exception.
 */
package com.example.relay_apk.ui;

import android.net.Uri;

import app.route.Route;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.session.Account;
import app.session.CloudRouteClient;
import app.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class RouteFileTask implements IoCallable2, IoCallable {
    public final int kind;
    public final androidx.appcompat.app.l_2 context;
    public final String data;
    public final Object payload;
    public final Comparable target;

    public RouteFileTask(CloudRouteLibraryActivity uploadCallback, String dataMode, String source, String routeName) {
        this.kind = 0;
        this.context = uploadCallback;
        this.data = dataMode;
        this.payload = source;
        this.target = routeName;
    }

    public RouteFileTask(SettingsActivity dataExporter, Account account, Uri uri, String json) {
        this.kind = 1;
        this.context = dataExporter;
        this.payload = account;
        this.target = uri;
        this.data = json;
    }

    @Override
    public final Object run() throws IOException {
        Comparable target = this.target;
        Object payload = this.payload;
        androidx.appcompat.app.l_2 context = this.context;
        String data = this.data;
        switch (this.kind) {
            case 0: {
                CloudRouteLibraryActivity uploadCallback = (CloudRouteLibraryActivity) context;
                uploadCallback.cloudRouteClient.ensureLoggedIn();
                final byte[] totalRead;
                // data is the source mode: "local" means payload is a route id in the no-backup
                // local_routes store, and any other value means payload is a content URI string.
                if ("local".equals(data)) {
                    totalRead = RouteUtils.toGpxBytes(new RouteStore(new File(uploadCallback.getNoBackupFilesDir(), "local_routes"), uploadCallback.cloudRouteClient.ownerKey(), null, null).readRoute((String) payload));
                } else {
                    try (InputStream in = uploadCallback.getContentResolver().openInputStream(Uri.parse((String) payload))) {
                        // The document is read through readLimited with a cap of 5,242,880 bytes
                        // (5 MiB).
                        totalRead = CloudRouteClient.readLimited(in, 5242880);
                        CloudRouteClient.validateGpx(totalRead);
                    }
                }
                CloudRouteClient.validateGpx(totalRead);
                // Checked again after the read, which can be slow, so a sign-out during it stops
                // the upload before parsing.
                uploadCallback.cloudRouteClient.ensureLoggedIn();
                Route parsed = RouteUtils.parseGpx(new ByteArrayInputStream(totalRead));
                String name = (String) target;
                return new PendingUpload(totalRead, name, parsed);
            }
            default: {
                SettingsActivity dataExporter = (SettingsActivity) context;
                SessionManager accountStore = new SessionManager(dataExporter);
                Account account = (Account) payload;
                if (!account.isUsable(accountStore)) throw new IllegalStateException("账号已变化，导出已取消");
                // Mode "wt" truncates the document, so a shorter export does not leave bytes of
                // earlier content at the end.
                try (OutputStream output = dataExporter.getContentResolver().openOutputStream((Uri) target, "wt")) {
                    if (output == null) throw new IOException("无法写入所选文档");
                    output.write(data.getBytes(StandardCharsets.UTF_8));
                    output.flush();
                }
                if (!account.isUsable(new SessionManager(dataExporter))) throw new IllegalStateException("保存期间账号已变化，请检查所选文档");
                return null;
            }
        }
    }
}
