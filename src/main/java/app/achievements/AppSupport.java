package app.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Window;

import androidx.core.view.WindowCompat;

import app.backup.OwnerPreferences;
import app.session.SessionManager;
import com.example.relay_apk.shoes.ShoeStore$Shoe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers: owner keys of local data ("guest:local" for the guest, "user:" plus the id for a
 * signed-in user, "legacy:unclaimed" for runs recorded before accounts), the shoe list, distances
 * on the globe and a few small platform helpers.
 */
public final class AppSupport {
    public static final String GUEST_KEY = "guest:local";
    public static final String UNCLAIMED_NAMESPACE = "legacy:unclaimed";
    private static final String USER_PREFIX = "user:";
    private static final String OWNER_KEY_PATTERN = "guest:local|user:[1-9][0-9]*";
    /** Tianditu basemap key of this build. None is shipped, so the online basemap stays off. */
    private static final String TIANDITU_KEY = "";
    /** Radius around each privacy centre inside which shared track points are dropped. */
    private static final double PRIVACY_RADIUS_M = 200.0;
    private static final double EARTH_RADIUS_M = 6371008.8;

    private AppSupport() {}

    // ---- owner keys ----

    public static String userKey(long userId) {
        return USER_PREFIX + userId;
    }

    /**
     * The owner key of a stored session: null when nobody is signed in (no token), "guest:local"
     * for the guest token, "user:" plus the id for a positive id, otherwise null.
     */
    public static String resolveUserKey(long userId, String token) {
        if (token == null || token.trim().isEmpty()) return null;
        if ("guest-local".equals(token)) return GUEST_KEY;
        return userId > 0 ? userKey(userId) : null;
    }

    public static String currentUserKey(SessionManager session) {
        if (session == null) return null;
        return resolveUserKey(session.getUserId(), session.getToken());
    }

    /** The signed-in user's id as text, null for the guest or nobody. */
    public static String currentUserId(SessionManager session) {
        String key = currentUserKey(session);
        return isUserKey(key) ? String.valueOf(parseUserId(key)) : null;
    }

    public static String namespaceFor(SessionManager session) { return currentUserKey(session); }
    public static String ownerNamespace(SessionManager session) { return currentUserKey(session); }
    public static String accountId(SessionManager session) { return currentUserKey(session); }

    /** True when key is the owner key of the session's current user or guest. */
    public static boolean isCurrentUser(SessionManager session, String key) {
        String current = currentUserKey(session);
        return current != null && current.equals(key);
    }

    public static boolean matchesUser(SessionManager session, String key) { return isCurrentUser(session, key); }
    public static boolean isActiveNamespace(SessionManager session, String namespace) { return isCurrentUser(session, namespace); }
    public static boolean ownsNamespace(SessionManager session, String namespace) { return isCurrentUser(session, namespace); }

    /** "guest:local" or "user:" plus a positive id without leading zeros. */
    public static boolean isGuestOrLocalUser(String key) {
        return key != null && key.matches(OWNER_KEY_PATTERN);
    }

    public static boolean isValidUserKey(String key) { return isGuestOrLocalUser(key); }
    public static boolean isKnownNamespace(String namespace) { return isGuestOrLocalUser(namespace); }
    public static boolean isValidNamespace(String namespace) { return isGuestOrLocalUser(namespace); }
    public static boolean isUserNamespace(String namespace) { return isGuestOrLocalUser(namespace); }

    /** A signed-in user's key only ("user:" plus a positive id); the guest key is not one. */
    public static boolean isUserKey(String key) {
        return key != null && key.matches("user:[1-9][0-9]*");
    }

    /** An owner key, or the namespace of runs recorded before accounts existed. */
    public static boolean isUnclaimedOrLocal(String namespace) {
        return UNCLAIMED_NAMESPACE.equals(namespace) || isGuestOrLocalUser(namespace);
    }

    /** The id of a "user:" key, 0 for any other key. */
    public static long parseUserId(String key) {
        if (!isUserKey(key)) return 0L;
        try {
            return Long.parseLong(key.substring(USER_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static long userId(String key) { return parseUserId(key); }

    /**
     * Recording state of the owner's workout: "running", "paused", or "idle" when the recording
     * service holds no workout of that owner.
     */
    public static String statusOf(String owner) {
        String state = app.workout.CoachHelpers.getRunState(owner);
        return state == null ? "idle" : state;
    }

    // ---- licence ----

    /** True only when a Tianditu key of the documented form (32 hex digits) is configured. */
    public static boolean isLicenseFormatValid() {
        return TIANDITU_KEY.matches("[0-9a-f]{32}");
    }

    // ---- shoes (owner-scoped "fpsr_shoes": "list" JSON array, "active_id") ----

    public static ArrayList<ShoeStore$Shoe> loadShoes(Context context) {
        ArrayList<ShoeStore$Shoe> shoes = new ArrayList<>();
        String raw = OwnerPreferences.getScopedPreferences(context, "fpsr_shoes").getString("list", "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) shoes.add(ShoeStore$Shoe.fromJson(o));
            }
        } catch (JSONException ignored) {
            // A damaged list reads as empty.
        }
        return shoes;
    }

    public static void saveShoes(Context context, List<ShoeStore$Shoe> shoes) {
        JSONArray array = new JSONArray();
        try {
            for (ShoeStore$Shoe shoe : shoes) array.put(shoe.toJson());
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid shoe", e);
        }
        OwnerPreferences.getScopedPreferences(context, "fpsr_shoes").edit()
                .putString("list", array.toString()).apply();
    }

    public static long loadActiveShoeId(Context context) {
        return OwnerPreferences.getScopedPreferences(context, "fpsr_shoes").getLong("active_id", 0L);
    }

    public static void saveActiveShoeId(Context context, long id) {
        OwnerPreferences.getScopedPreferences(context, "fpsr_shoes").edit().putLong("active_id", id).apply();
    }

    public static void setDefaultShoe(Context context, long id) { saveActiveShoeId(context, id); }

    // ---- plan presets shown when the server has none ----

    public static JSONArray buildPlans() {
        JSONArray plans = new JSONArray();
        try {
            plans.put(preset("5k_beginner", "5 公里入门", "从走跑结合到连续跑完 5 公里", "5k", 8, 3));
            plans.put(preset("10k_improve", "10 公里提升", "节奏跑与间歇提升 10 公里成绩", "10k", 10, 4));
            plans.put(preset("half_marathon", "半程马拉松", "逐步拉长长距离，完成半马", "half_marathon", 12, 4));
            plans.put(preset("marathon", "全程马拉松", "系统化准备全马", "marathon", 16, 5));
            plans.put(preset("fat_loss", "减脂慢跑", "低强度有氧为主，稳定消耗", "fat_loss", 6, 4));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return plans;
    }

    private static JSONObject preset(String key, String title, String summary, String goal, int weeks,
                                     int sessionsPerWeek) throws JSONException {
        return new JSONObject().put("key", key).put("title", title).put("summary", summary)
                .put("goal", goal).put("weeks", weeks).put("sessions_per_week", sessionsPerWeek);
    }

    // ---- platform helpers ----

    /** The preferences file Firebase Messaging keeps its own flags in. */
    public static SharedPreferences getFirebaseMessagingPrefs(Context context) {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** Draws behind the system bars when enabled; otherwise the content fits inside them. */
    public static void setEdgeToEdge(Window window, boolean enabled) {
        WindowCompat.setDecorFitsSystemWindows(window, !enabled);
    }

    /**
     * Copies picked media into target, refusing more than limit bytes and stopping when the
     * journey is no longer ready for it.
     */
    public static void copyPickedMedia(Context context, Uri uri, File target, int limit,
                                       speedSmoothing.PrefsWrapper guard) throws IOException {
        long copied = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("media_unavailable");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                copied += n;
                if (copied > limit) throw new IOException("media_too_large");
                if (!guard.isJourneyReady()) throw new IOException("journey_changed");
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
        if (copied == 0) {
            target.delete();
            throw new IOException("media_empty");
        }
    }

    // ---- geometry ----

    /** Great-circle distance in metres between two {lat, lng} points. */
    public static double haversineDistance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    public static double distanceMeters(double[] a, double[] b) { return haversineDistance(a, b); }

    /** Keeps the {lat, lng, …} entries with valid coordinates, in order. */
    public static ArrayList<double[]> toGeoPoints(List<?> points) {
        ArrayList<double[]> result = new ArrayList<>();
        if (points == null) return result;
        for (Object item : points) {
            if (item instanceof double[] p && isValidPoint(p)) result.add(p);
        }
        return result;
    }

    public static ArrayList<double[]> buildRouteSegments(List<?> points) { return toGeoPoints(points); }

    /**
     * Drops missing points and every point within the privacy radius of a centre. centers holds
     * {lat, lng} pairs one after another; null means no zones.
     */
    public static ArrayList<double[]> applyPrivacyZones(List<double[]> points, double[] centers) {
        ArrayList<double[]> kept = new ArrayList<>();
        for (double[] p : points) {
            if (!isValidPoint(p)) continue;
            boolean hidden = false;
            if (centers != null) {
                for (int i = 0; i + 1 < centers.length && !hidden; i += 2) {
                    hidden = haversineDistance(p, new double[]{centers[i], centers[i + 1]}) <= PRIVACY_RADIUS_M;
                }
            }
            if (!hidden) kept.add(p);
        }
        return kept;
    }

    private static boolean isValidPoint(double[] p) {
        return p != null && p.length >= 2 && Double.isFinite(p[0]) && Double.isFinite(p[1])
                && Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180;
    }
}
