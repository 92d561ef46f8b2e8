package com.example.relay_apk.workouts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The shapes of a structured workout: its segments, the built-in presets and the user's saved workouts. */
public final class WorkoutStore {
    private WorkoutStore() {
    }

    /**
     * One segment: its type (warmup, easy, tempo, interval, recovery, cooldown, stationary), what
     * ends it (time in seconds or distance in meters), a target pace and heart rate zone.
     */
    public static final class Segment {
        public String type = "easy";
        public String targetKind = "time";
        public double targetValue;
        public int paceS;
        public int hrZone;
        public boolean gpsFree;

        /** Seconds the segment takes: its time, or its distance at its pace (6:00/km without one). */
        public long estimatedSeconds() {
            if ("time".equals(targetKind)) return Math.round(targetValue);
            return Math.round(targetValue / 1000.0 * (paceS > 0 ? paceS : 360));
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("type", type).put("target_kind", targetKind).put("target_value", targetValue)
                    .put("pace_s", paceS).put("hr_zone", hrZone).put("gps_free", gpsFree);
        }

        public static Segment fromJson(JSONObject json) {
            Segment s = new Segment();
            s.type = json.optString("type", "easy");
            s.targetKind = json.optString("target_kind", "time");
            s.targetValue = json.optDouble("target_value", 0.0);
            s.paceS = json.optInt("pace_s", 0);
            s.hrZone = json.optInt("hr_zone", 0);
            s.gpsFree = json.optBoolean("gps_free", false);
            return s;
        }
    }

    /** A workout the user built or added from a preset. */
    public static final class Workout {
        public long id;
        public long createdTs;
        public String name = "";
        public ArrayList<Segment> segments = new ArrayList<>();

        public int estimatedDurationSec() {
            long total = 0;
            for (Segment s : segments) total += s.estimatedSeconds();
            return (int) total;
        }

        public JSONObject toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (Segment s : segments) array.put(s.toJson());
            return new JSONObject().put("id", id).put("created_ts", createdTs).put("name", name).put("segments", array);
        }

        public static Workout fromJson(JSONObject json) throws JSONException {
            Workout w = new Workout();
            w.id = json.getLong("id");
            w.createdTs = json.optLong("created_ts", w.id);
            w.name = json.optString("name", "");
            JSONArray array = json.optJSONArray("segments");
            if (array != null) for (int i = 0; i < array.length(); i++) w.segments.add(Segment.fromJson(array.getJSONObject(i)));
            return w;
        }
    }

    /** A built-in workout template. */
    public static final class Preset {
        public final String key;
        public final String name;
        public final String description;
        public final String emoji;
        public final ArrayList<Segment> segments;

        public Preset(String key, String name, String description, String emoji, ArrayList<Segment> segments) {
            this.key = key;
            this.name = name;
            this.description = description;
            this.emoji = emoji;
            this.segments = segments;
        }
    }
}
