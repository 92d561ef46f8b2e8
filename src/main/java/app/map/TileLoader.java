/*
 * osmdroid tile provider for zooms 1 to 22, whose loading runs through DispatchingTileFetcher. It
 * keeps a small bitmap cache, per-key locks, a closed flag and a permission snapshot.
 * throwIfCancelled checks the flag and snapshot so work stops on detach or when consent or the
 * session changes.
 */
package app.map;

import broadcast.DispatchingTileFetcher;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tianditu.TiandituClient;

public final class TileLoader extends MapTileModuleProviderBase {
        /**
         * LruCache without sizeOf counts entries, so at most 24 bitmaps are kept.
         */
        public final LruCache<Long, Bitmap> tileCache = new LruCache<>(24);
        public final ConcurrentHashMap.KeySetView<Long, Boolean> activeKeys = ConcurrentHashMap.newKeySet();
        public final Object lock = new Object();
        /**
         * Holds 32 distinct lock objects, filled in the constructor.
         */
        public final Object[] locks = new Object[32];
        public final boolean enabled;
        public final TiandituClient tileSource;
        public final PermissionStillValid permissionCheck;
        public Set<Long> pendingKeys;
        public volatile String statusText;
        public volatile boolean closed;

        public TileLoader(boolean enabled, TiandituClient tileSource, PermissionStillValid permissionCheck) {
            // osmdroid's base constructor takes the thread pool size (4) and the pending queue
            // size (96).
            super(4, 96);
            this.enabled = enabled;
            this.tileSource = tileSource;
            this.permissionCheck = permissionCheck;
            for (int i = 0; i < locks.length; i++) {
                locks[i] = new Object();
            }
            // When disabled, the status holds a not-configured message instead of the loading
            // text.
            statusText = enabled ? "Tianditu loading" : "天地图尚未配置：需要企业应用 Key 和对应底图审图号";
        }

        @Override
        public final String getName() {
            return "tianditu-viewport";
        }

        @Override
        public final int getMaximumZoomLevel() {
            return 22;
        }

        @Override
        public final int getMinimumZoomLevel() {
            return 1;
        }

        @Override
        public final boolean getUsesDataConnection() {
            return true;
        }

        @Override
        public final String getThreadGroupName() {
            return "tianditu";
        }

        @Override
        public final MapTileModuleProviderBase.TileLoader getTileLoader() {
            return new DispatchingTileFetcher(this, 5);
        }

        @Override
        public final void setTileSource(ITileSource loader) {
        }

        @Override
        public final void detach() {
            // closed is set before the client closes so in-flight work sees it through
            // throwIfCancelled.
            closed = true;
            tileSource.close();
            tileCache.evictAll();
            super.detach();
        }

        /**
         * Checks closing and thread interruption first, then the permission snapshot. A permission
         * failure also empties the cache so bitmaps loaded under the old consent are not reused.
         */
        public static void throwIfCancelled(app.map.TileLoader loader) throws IOException {
            if (loader.closed || Thread.currentThread().isInterrupted()) {
                throw new IOException("Map view closed");
            }
            if (!loader.permissionCheck.getAsBoolean()) {
                loader.tileCache.evictAll();
                throw new IOException("Map permission changed");
            }
        }
    }
