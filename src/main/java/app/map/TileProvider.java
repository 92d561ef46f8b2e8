package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;

import app.achievements.AppSupport;
import app.session.SessionManager;

import java.util.Collection;
import java.util.Objects;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.Projection;

import tianditu.TiandituClient;

/**
 * The online basemap of the route map: Tianditu tiles through one TileLoader, allowed only while
 * the map consent and the session it was made for still hold.
 */
public final class TileProvider extends MapTileProviderArray {
    public final TileLoader loader;
    public final Collection<Handler> handlers;
    public final Context context;
    /** The zoom and box last reported by updateCoverage, so a repeat reports no change. */
    public String coverageKey = "";

    public TileProvider(Context context) {
        this(context.getApplicationContext(), newLoader(context.getApplicationContext()));
    }

    private TileProvider(Context context, TileLoader loader) {
        super(new TiandituTileSource("Tianditu", 1, 18, 256, ".png"), null, new MapTileModuleProviderBase[]{loader});
        this.context = context;
        this.loader = loader;
        this.handlers = getTileRequestCompleteHandlers();
    }

    private static TileLoader newLoader(Context context) {
        SessionManager session = new SessionManager(context);
        PermissionStillValid check = new PermissionStillValid(AppSupport.currentUserKey(session), session,
                session.getClientEpoch(), context, RecordSupport.getConsentGeneration(context));
        return new TileLoader(AppSupport.isLicenseFormatValid() && RecordSupport.hasConsent(context),
                new TiandituClient(check), check);
    }

    /** Empty while tiles load normally; otherwise the setup, consent, loading or failure text. */
    public String getStatusText() {
        if (AppSupport.isLicenseFormatValid() && !RecordSupport.hasConsent(context)) {
            return "使用天地图前请阅读并同意地图服务说明";
        }
        return loader.statusText;
    }

    /** Records the area in view; true when it differs from the last one. */
    public boolean updateCoverage(Projection projection, boolean horizontalWrap, boolean verticalWrap) {
        BoundingBox box = projection.getBoundingBox();
        String key = Math.round(projection.getZoomLevel()) + ":" + box.getLatNorth() + ":" + box.getLatSouth() + ":"
                + box.getLonEast() + ":" + box.getLonWest() + ":" + horizontalWrap + ":" + verticalWrap;
        if (Objects.equals(key, coverageKey)) return false;
        coverageKey = key;
        return true;
    }

    /** A new area needs fresh tiles only while the loader may still load them. */
    public boolean shouldRefresh(Projection projection, boolean horizontalWrap, boolean verticalWrap) {
        return loader.enabled && !loader.closed && updateCoverage(projection, horizontalWrap, verticalWrap);
    }

    /** The road layer with the label layer drawn over it, as a new bitmap. */
    public static Bitmap compose(Bitmap vec, Bitmap cva) {
        Bitmap result = vec.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(cva, 0f, 0f, null);
        return result;
    }
}
