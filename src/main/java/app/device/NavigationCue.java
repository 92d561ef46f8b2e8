/*
 * Immutable navigation cue whose constructor validates ids, counters, measurements and segment,
 * and which renders localized summary and status lines for the HUD. Distance and speed may be NaN,
 * meaning unknown, and then drop out of the summary; any negative or infinite value throws
 * instead. Both text builders check guidanceOn first, and buildStatus then lets offRoute take
 * precedence over the plain guidance text, with returning choosing the return-trip wording.
 */
package app.device;

import app.i18n.LocalizedText;

import java.util.Locale;

public final class NavigationCue {
    public final String cueId;
    public final String routeId;
    public final long sequence;
    public final long observedAt;
    public final String instruction;
    public final double distanceM;
    public final double speedMps;
    public final boolean offRoute;
    public final boolean returning;
    public final boolean guidanceOn;
    public final HudRoute segment;

    public NavigationCue(String cueId,
                         String routeId,
                         long sequence,
                         long observedAt,
                         String instruction,
                         double distanceM,
                         double speedMps,
                         boolean offRoute,
                         boolean returning,
                         boolean guidanceOn,
                         HudRoute segment) {
        // A segment, when present, must carry the same id as routeId; e.g. a segment whose id
        // differs from routeId throws even if both ids are valid text.
        if (!isValidText(cueId)
                || !isValidText(routeId)
                || sequence < 0
                || observedAt < 0
                || !(Double.isNaN(distanceM)
                || Double.isFinite(distanceM) && distanceM >= 0)
                || !(Double.isNaN(speedMps)
                || Double.isFinite(speedMps) && speedMps >= 0)
                || segment != null && (!isValidText(segment.id)
                || !segment.id.equals(routeId))) {
            throw new IllegalArgumentException("invalid navigation cue");
        }
        this.cueId = cueId;
        this.routeId = routeId;
        this.sequence = sequence;
        this.observedAt = observedAt;
        // A null instruction becomes empty text, which buildSummary replaces with the localized
        // next-waypoint label.
        this.instruction = instruction == null ? "" : instruction.trim();
        this.distanceM = distanceM;
        this.speedMps = speedMps;
        this.offRoute = offRoute;
        this.returning = returning;
        this.guidanceOn = guidanceOn;
        this.segment = segment;
    }

    // Picks the text for the language; Chinese is the fallback.
    public static String localize(String language,
                                  String zh, String en, String ja, String fr) {
        // Only the exact results en, fr and ja pick another text, so the choice rests on
        // normalizeLanguage's output.
        String normalized = LocalizedText.normalizeLanguage(language);
        return switch (normalized) {
            case "en" -> en;
            case "fr" -> fr;
            case "ja" -> ja;
            default -> zh;
        };
    }

    public final String buildSummary(String language) {
        if (!guidanceOn) {
            return localize(language,
                    "暂停方向与距离提示", "Direction and distance paused",
                    "方向・距離の案内は停止中", "Direction et distance suspendues");
        }
        String action = instruction.isEmpty() ? localize(language,
                "下一路点", "Next waypoint", "次の経由点", "Prochain point") : instruction;
        // Long instructions keep 36 UTF-16 units plus an ellipsis; e.g. a 40-unit instruction
        // becomes 37 units.
        if (action.length() > 36) action = action.substring(0, 36) + "…";
        String distance = formatDistance(distanceM);
        String remaining = Double.isNaN(speedMps) ? ""
                : String.format(Locale.ROOT, "%.1f m/s", speedMps);
        // Parts join only when present; e.g. in English with empty instruction, distance 1250 and
        // speed NaN the result is Next waypoint · 1.3 km.
        return action + (distance.isEmpty() ? "" : " · " + distance)
                + (remaining.isEmpty() ? "" : localize(language,
                "  速度 ", "  Speed ", "  速度 ", "  Vitesse ") + remaining);
    }

    public final String buildStatus(String language) {
        if (!guidanceOn) {
            return localize(language,
                    "定位不稳 · 请查看手机路线", "GPS uncertain · Check phone",
                    "GPS不安定 · スマホ確認", "GPS incertain · Voir tél.");
        }
        if (offRoute) {
            return returning ? localize(language,
                    "返航偏离 · 请核对路线", "Return off route · Check path",
                    "帰路のルート外 · 確認", "Retour hors tracé · Vérifiez")
                    : localize(language,
                    "已偏离路线 · 请核对位置", "Off route · Check position",
                    "ルート外 · 位置を確認", "Hors tracé · Vérifiez la position");
        }
        return returning ? localize(language,
                "沿原轨迹返航", "Retrace your route",
                "元の軌跡を戻る", "Reprenez le trajet inverse")
                : localize(language, "沿路线前进", "Follow the route",
                "ルートに沿って進む", "Suivez l’itinéraire");
    }

    public static String formatDistance(double meters) {
        if (Double.isNaN(meters)) return "";
        // The km branch tests the unrounded value; e.g. 1500 gives 1.5 km and 999.6 gives 1000 m.
        return meters >= 1000
                ? String.format(Locale.ROOT, "%.1f km", meters / 1000)
                : Math.round(meters) + " m";
    }

    public static boolean isValidText(String text) {
        // Length is counted on the untrimmed text, so surrounding spaces count toward the 256
        // limit.
        return text != null && !text.trim().isEmpty() && text.length() <= 256;
    }
}
