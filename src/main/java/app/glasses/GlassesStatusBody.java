package app.glasses;

import app.plan.DispatchingCallback;
import app.session.GlassesData;

import org.json.JSONException;
import org.json.JSONObject;

/** The body of a glasses status post: the AIUI binding it is sent for and one battery sample. */
public final class GlassesStatusBody {
    private GlassesStatusBody() { }

    /** Throws IllegalArgumentException when there is no sample or its level is outside 0-100. */
    public static JSONObject buildGlassesStatusBody(DispatchingCallback binding, GlassesData data) {
        if (data == null || data.level == null || data.level < 0 || data.level > 100) {
            throw new IllegalArgumentException("battery level out of range");
        }
        try {
            return new JSONObject()
                    .put("public_device_id", binding.context)
                    .put("aiui_id", binding.target)
                    .put("ownership_epoch", binding.sequence)
                    .put("link_generation", data.generation)
                    .put("active", data.active)
                    .put("battery_level", data.level.intValue())
                    .put("charging", data.enabled)
                    .put("observed_at_ms", data.timestampMs);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
