/*
 * Keeps a share poster's editor settings in a private SharedPreferences file, under keys prefixed
 * by share point and run, and moves them over when a locally saved run also has a cloud id.
 * fromIntent picks the run segment from the intent's ids and, when both ids are present, copies
 * the local run's photos and settings to the cloud prefix before building the store. Most getters
 * and setters touch prefs only while active is true and otherwise fall back to defaults. The photo
 * list and the per-photo placement keys are kept in step: placements are indexed by list position
 * and remapped whenever the list changes or is migrated. A second constructor reuses the same
 * fields as a list of okhttp3 calls and a TokenCallback, which activate and fail use to cancel the
 * calls and report an error.
 */
package app.plan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BaseBundle;

import com.example.relay_apk.ui.RunShareHelper;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.journey.TextJoiner;
import app.relay.Utils;
import app.session.TokenCallback;

public final class PosterEditorStore {
    private static final String PREFS_NAME = "fpsr_share_poster_editor";
    /**
     * Upper bound on poster photos; it sizes the index map in fromIntent, limits the slots cleared
     * in setPhotoUris and matches the 0-5 digit in the placement-key regex.
     */
    private static final int MAX_PHOTOS = 6;

    /**
     * Holds the SharedPreferences file for the run-based constructor but an ArrayList for the
     * LocalDate constructor, so each method casts it to the form it expects.
     */
    public final Object prefs;
    public boolean active;
    /**
     * Prefix for run-level keys such as tagline, template and the photo list; it holds a LocalDate
     * in the other constructor.
     */
    public Object runKey;
    /**
     * Prefix for photo placement keys, joined from the run key and the template; it holds the
     * TokenCallback in the other constructor.
     */
    public Object globalRunKey;
    /**
     * In-memory hidden-device value returned while inactive; it holds a LinkedHashMap in the other
     * constructor.
     */
    public Object payload;

    public PosterEditorStore(Context context, String runKey, String template, boolean active) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.runKey = runKey;
        this.globalRunKey = TextJoiner.join(runKey, template, "/");
        this.active = active;
    }

    public static PosterEditorStore fromIntent(Context context, String point, Intent intent) {
        long localRunId = intent.getLongExtra("share_local_run_id", 0L);
        long serverRunId = intent.getLongExtra("server_run_id", 0L);
        // A run with either id counts as saved; an unsaved preview stays inactive, so most of its
        // setters write nothing and its getters return defaults.
        boolean active = localRunId > 0L || serverRunId > 0L;
        String runSegment;
        // The cloud id wins when both ids are present, so an uploaded run reads and writes under
        // its cloud segment after the migration below.
        if (serverRunId > 0L) {
            runSegment = Utils.concatLongString(serverRunId, "cloud:");
        } else if (localRunId > 0L) {
            runSegment = Utils.concatLongString(localRunId, "local:");
        } else {
            runSegment = "unsaved-preview";
        }

        // Copy the settings saved under the local run id over to the cloud run id.
        if (serverRunId > 0L && localRunId > 0L) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String localPrefix = sanitizeKey(point) + "/local:" + localRunId + "/";
            String serverPrefix = sanitizeKey(point) + "/cloud:" + serverRunId + "/";
            Map<String, ?> all = prefs.getAll();
            SharedPreferences.Editor editor = prefs.edit();
            // If the cloud run already has photos, the local photo list and its legacy placement
            // keys are not carried over, and the cloud values stay as they are.
            boolean serverHasPhoto = all.containsKey(serverPrefix + "photo_uris_json") || all.containsKey(serverPrefix + "photo_uri");

            // Maps each local photo slot to its slot in the migrated list, or -1 when that photo
            // was dropped; local [a, b, c] with b unresolvable gives [0, -1, 1, -1, -1, -1].
            int[] indexMap = new int[MAX_PHOTOS];
            Arrays.fill(indexMap, -1);
            ArrayList<String> resolvedUris = new ArrayList<>();
            if (!serverHasPhoto) {
                Object json = all.get(localPrefix + "photo_uris_json");
                if (json instanceof String) {
                    try {
                        org.json.JSONArray array = new org.json.JSONArray((String) json);
                        // Only the first six local entries are considered, so every slot set here
                        // is within indexMap.
                        for (int i = 0; i < array.length() && i < MAX_PHOTOS; i++) {
                            String uri = array.optString(i, null);
                            String resolved = resolveImageUri(context, point, localRunId, serverRunId, uri);
                            if (resolved != null && !resolvedUris.contains(resolved)) {
                                indexMap[i] = resolvedUris.size();
                                resolvedUris.add(resolved);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Falls back to the single photo_uri key when the JSON list was missing,
                // unparsable or had no usable entries; that photo then takes slot 0.
                if (resolvedUris.isEmpty()) {
                    Object uri = all.get(localPrefix + "photo_uri");
                    String resolved = resolveImageUri(
                            context,
                            point,
                            localRunId,
                            serverRunId,
                            uri instanceof String ? (String) uri : null
                    );
                    if (resolved != null) {
                        indexMap[0] = 0;
                        resolvedUris.add(resolved);
                    }
                }
                if (!resolvedUris.isEmpty()) {
                    // Both the list and its first entry are written, the same pair that
                    // setPhotoUris keeps.
                    editor.putString(TextJoiner.key(serverPrefix, "photo_uris_json"), new org.json.JSONArray(resolvedUris).toString());
                    editor.putString(serverPrefix + "photo_uri", resolvedUris.get(0));
                }
            }

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (!entry.getKey().startsWith(localPrefix)) {
                    continue;
                }
                // The suffix may hold further slash-separated segments; only the part after the
                // last slash is matched as the setting name, and the segments before it are kept
                // in the target key.
                String suffix = entry.getKey().substring(localPrefix.length());
                if ("photo_uri".equals(suffix) || "photo_uris_json".equals(suffix)) {
                    continue;
                }
                int slash = suffix.lastIndexOf('/') + 1;
                String name = suffix.substring(slash);
                // Indexed placement keys move with their photo: the digit at position 6 is the
                // local slot and substring(8) is the field, so in the example above local
                // photo_2_x becomes photo_1_x and local photo_1_x is dropped.
                if (name.matches("photo_[0-5]_(x|y|scale|cover_scale|canvas_x|canvas_y|canvas_size)")) {
                    int sourceIndex = name.charAt(6) - '0';
                    int targetIndex = indexMap[sourceIndex];
                    if (targetIndex < 0) {
                        continue;
                    }
                    String targetKey = new StringBuilder(serverPrefix)
                            .append(suffix.substring(0, slash))
                            .append("photo_")
                            .append(targetIndex)
                            .append("_")
                            .append(name.substring(8))
                            .toString();
                    // Existing cloud values win; local values only fill keys the cloud run lacks.
                    if (!all.containsKey(targetKey)) {
                        putValue(editor, targetKey, entry.getValue());
                    }
                    continue;
                }
                // The unindexed legacy placement belongs to the first photo, so it is copied only
                // when the cloud had no photos and local slot 0 landed in cloud slot 0.
                if (name.matches("photo_(x|y|scale)") && (serverHasPhoto || indexMap[0] != 0)) {
                    continue;
                }
                String targetKey = TextJoiner.key(serverPrefix, suffix);
                if (!all.containsKey(targetKey)) {
                    putValue(editor, targetKey, entry.getValue());
                }
            }
            // commit writes synchronously, so the migrated keys are stored before the store built
            // below reads them.
            editor.commit();
        }

        // The run key ends with '/' so setting names can be appended directly; the template extra
        // is sanitized before it is joined into the placement prefix.
        return new PosterEditorStore(
                context,
                sanitizeKey(point) + "/" + runSegment + "/",
                sanitizeKey(intent.getStringExtra("share_template")),
                active
        );
    }

    /**
     * Only String, Integer, Long, Boolean and Float values are copied; any other stored type, such
     * as a string set, is skipped.
     */
    public static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
    }

    /**
     * Migrates the poster image and checks that it decodes; if not, it deletes the migrated copy
     * and migrates once more, and if that also fails it deletes again and returns null so the
     * caller drops the photo.
     */
    public static String resolveImageUri(Context context, String point, long localRunId, long serverRunId, String uri) {
        String resolved = RunShareHelper.migratePoster(context, point, localRunId, serverRunId, uri);
        if (resolved == null) {
            return null;
        }
        if (isDecodableImage(context, resolved)) {
            return resolved;
        }

        // The delete helper takes an intent; only the cloud run id is put in it.
        Intent receiptIntent = new Intent().putExtra("server_run_id", serverRunId);
        RunShareHelper.deleteSharePoster(context, receiptIntent, point, resolved);
        resolved = RunShareHelper.migratePoster(context, point, localRunId, serverRunId, uri);
        if (resolved != null && isDecodableImage(context, resolved)) {
            return resolved;
        }
        RunShareHelper.deleteSharePoster(context, receiptIntent, point, resolved);
        return null;
    }

    /**
     * Decodes at one sixteenth of each dimension, which proves the data is an image without
     * allocating a full-size bitmap; any exception, such as a missing file or a denied permission,
     * gives false.
     */
    public static boolean isDecodableImage(Context context, String uri) {
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 16;
            android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) {
                return false;
            }
            bitmap.recycle();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Replaces every character that is not a letter, digit, '.', '_', ':' or '-' with '_', so
     * "share/5 km" becomes "share_5_km" and a value cannot add its own '/' separators to a key;
     * null gives an empty string.
     */
    public static String sanitizeKey(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[^\\p{L}\\p{N}._:-]", "_");
    }

    /**
     * Used with the LocalDate constructor: it marks the instance done and cancels every okhttp3
     * call held in the prefs list.
     */
    public synchronized void activate() {
        active = true;
        for (Object call : (ArrayList<?>) prefs) ((okhttp3.Call) call).cancel();
    }

    /**
     * Reports only if the instance was not yet activated: it activates under the lock, re-entering
     * it through the synchronized activate, and then calls the callback outside the lock, so later
     * calls return early.
     */
    public void fail(String msg) {
        synchronized (this) {
            if (active) return;
            activate();
        }
        ((TokenCallback) globalRunKey).onError(msg);
    }

    public String getTagline() {
        // An inactive store never reads prefs and always shows the default tagline.
        return active ? ((SharedPreferences) prefs).getString((String) runKey + "tagline", "每一次出发，都算数。") : "每一次出发，都算数。";
    }

    public double getMassKg() {
        // The mass is stored as the raw long bits of a double, so it must be written with
        // doubleToLongBits; with nothing stored, the bits of 0.0 give 0.0.
        return active ? Double.longBitsToDouble(((SharedPreferences) prefs).getLong(TextJoiner.appendKey(new StringBuilder(), (String) runKey, "mass_kg"), Double.doubleToLongBits(0.0))) : 0.0;
    }

    public String getHiddenDevicesJson() {
        // While inactive, the last value given to setHiddenDevicesJson is returned from memory, so
        // an unsaved preview keeps its choice without writing prefs.
        return active ? ((SharedPreferences) prefs).getString((String) runKey + "hidden_devices_json", null) : (String) payload;
    }

    /** The share maker's name for getHiddenDevicesJson. */
    public String getHiddenDevices() {
        return getHiddenDevicesJson();
    }

    public void setHiddenDevicesJson(String value) {
        // Only the result of firstNormalizedDevice is kept, in memory always and, for an active
        // store, in prefs under the run key.
        String firstDevice = RunShareHelper.firstNormalizedDevice(value);
        payload = firstDevice;
        if (active) {
            ((SharedPreferences) prefs).edit().putString((String) runKey + "hidden_devices_json", firstDevice).apply();
        }
    }

    public String getTemplate() {
        // The template is read from the run key, not the placement prefix, and is "km" when
        // inactive or unset.
        return active ? ((SharedPreferences) prefs).getString((String) runKey + "template", "km") : "km";
    }

    public void setTemplate(String value) {
        if (active) {
            ((SharedPreferences) prefs).edit().putString((String) runKey + "template", value).apply();
        }
    }

    public int getPhotoValue(int index, String field) {
        // Scale fields default to 0 and position fields to 50; stored values are clamped to
        // 0..100.
        int defaultValue = "scale".equals(field) || "cover_scale".equals(field) ? 0 : 50;
        if (index < 0 || index >= MAX_PHOTOS) {
            return defaultValue;
        }
        SharedPreferences store = (SharedPreferences) prefs;
        String key = (String) globalRunKey + "photo_" + index + "_" + field;
        // The indexed key wins, and for slot 0 the legacy unindexed key is tried next, so index 0,
        // field "x" with only photo_x = 130 stored returns 100 after clamping.
        if (active && store.contains(key)) {
            return Math.max(0, Math.min(100, store.getInt(key, 50)));
        }
        return index == 0 && active && store.contains((String) globalRunKey + "photo_" + field)
                ? getIntSetting("photo_".concat(field))
                : defaultValue;
    }

    public int getIntSetting(String key) {
        // A missing key reads as 50 and any stored value is clamped, so -5 returns 0.
        return active ? Math.max(0, Math.min(100, ((SharedPreferences) prefs).getInt((String) globalRunKey + key, 50))) : 50;
    }

    /**
     * Clamps before writing, so 120 is stored as 100; field is the whole key name appended to the
     * placement prefix.
     */
    public void setPhotoSetting(int value, String field) {
        if (active) {
            ((SharedPreferences) prefs).edit()
                    .putInt(TextJoiner.appendKey(new StringBuilder(), (String) globalRunKey, field), Math.max(0, Math.min(100, value)))
                    .apply();
        }
    }

    /**
     * With no indexed key, every field but cover_scale falls back to the legacy key, so an unset
     * "scale" returns 50 here but 0 from getPhotoValue(0, "scale").
     */
    public int getFirstPhotoValue(String field) {
        String key = Utils.appendAll(new StringBuilder(), (String) globalRunKey, "photo_0_", field);
        return active && ((SharedPreferences) prefs).contains(key)
                ? getPhotoValue(0, field)
                : "cover_scale".equals(field) ? 0 : getIntSetting("photo_".concat(field));
    }

    public boolean isPhotoOverlay() {
        String key = (String) globalRunKey + "photo_overlay";
        return active && ((SharedPreferences) prefs).getBoolean(key, false);
    }

    public int getCanvasPosition(int index, int total, String axis) {
        // A single photo, or an index outside the list, gets the centre value 50.
        if (index >= 0 && total >= 2 && index < total) {
            String key = (String) globalRunKey + "photo_" + index + "_" + axis;
            if (active && ((SharedPreferences) prefs).contains(key)) {
                return getPhotoValue(index, axis);
            }
            if ("canvas_x".equals(axis)) {
                // The default layout has two columns: even indices sit at the left edge (0) and
                // odd ones at the right (100).
                return index % 2 == 0 ? 0 : 100;
            }
            if ("canvas_y".equals(axis)) {
                int rows = (total + 1) / 2;
                // Spreads rows over 0..100. With total 5 there are 3 rows, so indices 2 and 3
                // give 50 and index 4 gives 100.
                return rows <= 1 ? 0 : Math.round((index / 2) * 100f / (rows - 1));
            }
        }
        // Other axes, such as canvas_size, also default to 50 when nothing is stored.
        return 50;
    }

    /**
     * Returns at most six distinct content-scheme URIs in stored order; an inactive store returns
     * an empty list.
     */
    public ArrayList getPhotoUris() {
        ArrayList<String> result = new ArrayList<>();
        if (!active) {
            return result;
        }
        SharedPreferences store = (SharedPreferences) prefs;
        String json = store.getString(TextJoiner.appendKey(new StringBuilder(), (String) runKey, "photo_uris_json"), null);
        if (json != null) {
            try {
                org.json.JSONArray array = new org.json.JSONArray(json);
                for (int i = 0; i < array.length() && result.size() < MAX_PHOTOS; i++) {
                    // A missing entry reads as "", which has no scheme and is skipped.
                    String uri = array.optString(i, "");
                    if ("content".equals(Uri.parse(uri).getScheme()) && !result.contains(uri)) {
                        result.add(uri);
                    }
                }
            } catch (Exception ignored) {
                // A parse error discards any partial result, so the list falls back to the single
                // photo_uri entry below.
                result.clear();
            }
        }
        if (result.isEmpty()) {
            String uri = store.getString((String) runKey + "photo_uri", null);
            if (uri != null && "content".equals(Uri.parse(uri).getScheme())) {
                result.add(uri);
            }
        }
        return result;
    }

    /** The share maker's name for setPhotoUris: the run's poster photos, in order. */
    public void setItems(ArrayList items) {
        setPhotoUris(items);
    }

    /**
     * Filters input the way getPhotoUris reads it (content scheme, no duplicates, at most six) and
     * writes nothing when inactive; an empty result removes both list keys.
     */
    public void setPhotoUris(ArrayList uris) {
        if (!active) {
            return;
        }
        // The old list is read before any edit so that placements can be matched by URI.
        ArrayList<String> oldUris = getPhotoUris();
        ArrayList<String> nextUris = new ArrayList<>();
        if (uris != null) {
            for (Object item : uris) {
                String text = (String) item;
                if (text != null
                        && "content".equals(Uri.parse(text).getScheme())
                        && !nextUris.contains(text)
                        && nextUris.size() < MAX_PHOTOS) {
                    nextUris.add(text);
                }
            }
        }

        SharedPreferences store = (SharedPreferences) prefs;
        SharedPreferences.Editor editor = store.edit();
        if (nextUris.isEmpty()) {
            editor.remove((String) runKey + "photo_uri");
            editor.remove((String) runKey + "photo_uris_json");
        } else {
            editor.putString(TextJoiner.key((String) runKey, "photo_uri"), nextUris.get(0));
            editor.putString((String) runKey + "photo_uris_json", new org.json.JSONArray(nextUris).toString());
        }

        // Carry each photo's placement over to its new position in the list.
        for (int i = 0; i < MAX_PHOTOS; i++) {
            for (String field : new String[] {"x", "y", "scale", "cover_scale", "canvas_x", "canvas_y", "canvas_size"}) {
                String targetKey = (String) globalRunKey + "photo_" + i + "_" + field;
                if (i >= nextUris.size()) {
                    editor.remove(targetKey);
                } else {
                    // New slot i takes the placement of the same URI's old slot, so old [a, b, c]
                    // to new [c, a] copies photo_2_* to photo_0_* and photo_0_* to photo_1_*, and
                    // clears slots 2 to 5.
                    int oldIndex = oldUris.indexOf(nextUris.get(i));
                    if (oldIndex < 0) {
                        editor.remove(targetKey);
                    } else {
                        String oldKey = (String) globalRunKey + "photo_" + oldIndex + "_" + field;
                        // Reads come from the store, not the pending editor, so a swap such as [a,
                        // b] to [b, a] copies the old values rather than ones already rewritten in
                        // this loop; a new URI, or one with no stored value, has its key removed
                        // so no stale placement is left.
                        if (store.contains(oldKey)) {
                            editor.putInt(targetKey, store.getInt(oldKey, 50));
                        } else {
                            editor.remove(targetKey);
                        }
                    }
                }
            }
        }
        editor.apply();
    }

    /**
     * Builds the call-tracking form: prefs starts as an empty list of calls for activate to
     * cancel, globalRunKey holds the callback fail reports to, and active starts false.
     */
    public PosterEditorStore(LocalDate day, TokenCallback callback) {
        this.prefs = new ArrayList<>();
        this.payload = new LinkedHashMap<>();
        this.runKey = day;
        this.globalRunKey = callback;
    }

}
