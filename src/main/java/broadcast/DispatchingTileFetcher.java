/*
 * Serves osmdroid tile requests from the owning loader's bitmap cache. On a miss it fetches the
 * vec and cva layers for the tile's zoom, x and y, composes them and puts the result in the cache.
 * Cancellation of the loader is checked before and between the two fetches. statusText is cleared
 * after a tile is served, and set to a failure notice on an IOException unless the loader is
 * closed.
 */
package broadcast;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.map.TileProvider;

import java.io.IOException;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Loads the tiles a TileLoader is asked for; kind 5 composes the Tianditu road and label layers
 * into one tile and keeps it in the loader's cache.
 */
public final class DispatchingTileFetcher extends MapTileModuleProviderBase.TileLoader {
    public final app.map.TileLoader loader;
    public final int kind;

    public DispatchingTileFetcher(app.map.TileLoader loader, int kind) {
        // The superclass is an inner class, so it needs the given loader as its enclosing
        // instance.
        loader.super();
        this.loader = loader;
        this.kind = kind;
    }

    @Override
    public Drawable loadTile(long tileIndex) {
        app.map.TileLoader loader = this.loader;
        // A disabled loader gives no tile and leaves statusText as it is.
        if (!loader.enabled) return null;
        try {
            app.map.TileLoader.throwIfCancelled(loader);
            Bitmap cached = loader.tileCache.get(tileIndex);
            if (cached == null) {
                int zoom = MapTileIndex.getZoom(tileIndex), x = MapTileIndex.getX(tileIndex), y = MapTileIndex.getY(tileIndex);
                Bitmap vec = loader.tileSource.fetchTile("vec", zoom, x, y);
                app.map.TileLoader.throwIfCancelled(loader);
                Bitmap cva = loader.tileSource.fetchTile("cva", zoom, x, y);
                app.map.TileLoader.throwIfCancelled(loader);
                cached = TileProvider.compose(vec, cva);
                loader.tileCache.put(tileIndex, cached);
            }
            loader.statusText = "";
            return new BitmapDrawable(null, cached);
        } catch (IOException e) {
            // A closed loader keeps its status text; only an open one shows the failure notice.
            if (!loader.closed) loader.statusText = "天地图加载失败，请检查网络及应用配置后重试";
            return null;
        }
    }
}
