/*
 * Applies a change to the offline map store for one map file: kind 0 makes the file the active
 * map, and every other kind deletes it. Deletion first clears the active map when it is the same
 * file. It then holds a data lease from AppUtils around the account check, the scope check and the
 * delete, and releases it in finally even when one of them throws.
 */
package com.example.relay_apk.ui;

import app.route.MapFileRef;
import app.route.RouteStore;
import app.backup.AppUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MapFileOperation implements IoHandler {
    public final int kind;
    public final MapFileRef mapFile;

    public MapFileOperation(MapFileRef mapFile, int kind) {
        this.kind = kind;
        this.mapFile = mapFile;
    }

    @Override
    public final void handle(RouteStore routes) throws IOException {
        MapFileRef mapFile = this.mapFile;
        switch (this.kind) {
            case 0: {
                routes.setActiveMap(mapFile.file);
                return;
            }
            default: {
                MapFileRef active = routes.getActiveMap();
                File file = mapFile.file;
                if (active != null && active.file.equals(file)) {
                    routes.setActiveMap(null);
                }
                if (!AppUtils.acquireDataLease()) {
                    throw new IOException("正在处理本机数据，请稍后重试");
                }
                try {
                    routes.checkAccount();
                    // Only files directly inside the map directory may be deleted.
                    if (!file.getCanonicalFile().getParentFile().equals(((File) routes.directory).getCanonicalFile())) {
                        throw new IOException("invalid_map_scope");
                    }
                    Files.deleteIfExists(file.toPath());
                } finally {
                    AppUtils.releaseDataLease();
                }
                return;
            }
        }
    }
}
