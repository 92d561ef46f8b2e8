package tianditu;

import android.graphics.Bitmap;

import app.achievements.AppSupport;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Fetches Tianditu basemap tiles while its check still holds. This build carries no Tianditu key
 * (AppSupport.isLicenseFormatValid is false), so every fetch is refused and no tile server is
 * called.
 */
public final class TiandituClient {
    public final BooleanSupplier condition;
    public volatile boolean closed;

    public TiandituClient(BooleanSupplier condition) {
        this.condition = condition;
    }

    /** One 256 px tile of a layer ("vec" roads, "cva" labels) at zoom/x/y. */
    public Bitmap fetchTile(String layer, int zoom, int x, int y) throws IOException {
        if (closed || !condition.getAsBoolean()) throw new IOException("Map permission changed");
        if (!AppSupport.isLicenseFormatValid()) {
            throw new IOException("天地图尚未配置：需要企业应用 Key 和对应底图审图号");
        }
        throw new IOException("天地图加载失败，请检查网络及应用配置后重试");
    }

    public void close() {
        closed = true;
    }
}
