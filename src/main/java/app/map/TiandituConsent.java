package app.map;

import android.content.Context;

import app.achievements.AppSupport;

import java.util.Objects;

/**
 * The Tianditu setup a poster basemap is rendered for: whether a key is configured and the map
 * review number shown with it. A poster rendered for another setup is stale.
 */
public final class TiandituConsent {
    private TiandituConsent() {
    }

    public static String getConfigKey(Context context) {
        return AppSupport.isLicenseFormatValid() ? "tianditu:vec_w+cva_w" : "";
    }

    public static String getConfigLabel(Context context) {
        return context.getString(2131824519, "GS(2026)4921号");
    }

    public static boolean isConfigCurrent(Context context, String key, String label) {
        return Objects.equals(key, getConfigKey(context)) && Objects.equals(label, getConfigLabel(context));
    }
}
