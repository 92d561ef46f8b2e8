/*
 * Checks raw text from vehicle and tyre-pressure forms and builds JSON objects from it, raising an
 * IllegalArgumentException with a user-facing message for each rejected input. Text is trimmed and
 * length-capped, and enumerated fields must exactly match the fixed arrays. Odometer kilometres
 * become whole metres, and pressure text becomes a bounded double or JSON null; parseDecimal is
 * the shared number check under both parsers.
 */
package app.vehicle;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleCodec {
    public static final String[] statuses = {"active", "maintenance", "retired"};
    public static final String[] recordKinds = {"check", "inflation", "repair", "replacement"};
    public static final String[] conditions = {"unknown", "good", "worn", "damaged"};

    public static JSONObject toVehicleJson(String name, String brand, String model, String odometer,
                                           String status, String notes) throws JSONException {
        // The name is the only required text, while brand and model become JSON null when blank.
        name = trimLimited(64, name, "爱车名称");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("请填写爱车名称");
        }
        requireAllowed(status, "车辆状态", statuses);
        return new JSONObject()
                .put("name", name)
                .put("brand", trimLimited(64, brand, "品牌").isEmpty() ? JSONObject.NULL : brand.trim())
                .put("model", trimLimited(64, model, "型号").isEmpty() ? JSONObject.NULL : model.trim())
                .put("current_m", parseOdometerMeters(odometer))
                .put("status", status)
                .put("notes", trimLimited(1000, notes, "备注"));
    }

    public static JSONObject toPressureRecordJson(String clientEventId, Instant recordedAt,
                                                  String kind, String unit,
                                                  String frontText, String rearText,
                                                  String frontCondition, String rearCondition,
                                                  String odometer, String notes) throws JSONException {
        // All four enumerated fields are checked before any number is parsed, so an invalid choice
        // is reported ahead of number errors.
        requireAllowed(kind, "记录类型", recordKinds);
        requireAllowed(unit, "压力单位", new String[]{"psi", "bar"});
        requireAllowed(frontCondition, "前胎状态", conditions);
        requireAllowed(rearCondition, "后胎状态", conditions);
        return new JSONObject()
                .put("client_event_id", clientEventId)
                .put("recorded_at", recordedAt.toString())
                .put("kind", kind)
                .put("unit", unit)
                .put("front_pressure", parsePressure(frontText, unit))
                .put("rear_pressure", parsePressure(rearText, unit))
                .put("front_condition", frontCondition)
                .put("rear_condition", rearCondition)
                .put("odometer_m", parseOdometerMeters(odometer))
                .put("notes", trimLimited(1000, notes, "备注"));
    }

    public static String trimLimited(int max, String s, String field) {
        s = s == null ? "" : s.trim();
        // Null is treated as empty, and length is counted in UTF-16 chars after trimming, so an
        // optional blank field comes back as an empty string.
        if (s.length() > max) throw new IllegalArgumentException(field + "长度不得超过 " + max + " 字");
        return s;
    }

    public static void requireAllowed(String value, String field, String[] allowed) {
        // The match is exact and case-sensitive; null never matches, since none of the allowed
        // arrays holds null.
        if (!Arrays.asList(allowed).contains(value)) throw new IllegalArgumentException(field.concat("无效"));
    }

    // Converts a kilometre value to whole metres
    public static long parseOdometerMeters(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("请填写累计里程（首次使用可填 0）");
        BigDecimal km = parseDecimal(value, "里程");
        // The 100000 km bound is inclusive. Example: "12,5" parses to 12.5 km and becomes 12500 m,
        // while "0.0005" gives 0.5 m, so longValueExact throws and the three-decimal message is
        // raised.
        if (km.compareTo(new BigDecimal("100000")) > 0) throw new IllegalArgumentException("累计里程不得超过 100000 km");
        try {
            return km.multiply(new BigDecimal("1000")).longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("里程最多保留 3 位小数");
        }
    }

    public static Object parsePressure(String text, String unit) {
        // The unit is checked again here because this public method uses it to pick the limit.
        requireAllowed(unit, "压力单位", new String[]{"psi", "bar"});
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return JSONObject.NULL;
        BigDecimal pressure = parseDecimal(value, "压力");
        // Both upper bounds are inclusive: 21 for bar and 300 for psi. For example, "2.4" bar
        // returns 2.4, while "301" psi is rejected.
        BigDecimal max = new BigDecimal("bar".equals(unit) ? "21" : "300");
        if (pressure.compareTo(max) > 0) {
            throw new IllegalArgumentException("压力需在 0–" + max + " " + unit + " 范围内");
        }
        return pressure.doubleValue();
    }

    public static BigDecimal parseDecimal(String value, String field) {
        // Only unsigned digits pass, with at most one point or comma that must be followed by
        // digits. So "-1", "1.", ".5" and "1e3" are rejected, and a comma is turned into a point
        // before BigDecimal parses the text.
        if (!value.matches("[0-9]+(?:[.,][0-9]+)?")) {
            throw new IllegalArgumentException(field.concat("请输入非负数字"));
        }
        return new BigDecimal(value.replace(',', '.'));
    }
}
