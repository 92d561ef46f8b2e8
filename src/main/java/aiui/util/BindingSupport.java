package aiui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import app.session.ClientProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared support helpers: the glasses agent's AIUI ID format and request errors, the fields of
 * play-services parcels (the served SafeParcelReader reads them), track point fields, encoded
 * durations and the map's route and chip drawing.
 */
public class BindingSupport {
    protected BindingSupport() {
    }

    // ─── AIUI ID ───

    /** An AIUI ID without spaces or hyphens, in upper case; null gives "". */
    public static String normalizeCode(String code) {
        if (code == null) return "";
        return code.trim().replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
    }

    public static String normalizeId(String code) {
        return normalizeCode(code);
    }

    /** Eight letters or digits holding at least one letter and one digit. */
    public static boolean isValidActivationCode(String code) {
        if (code == null) return false;
        String normalized = normalizeCode(code);
        return normalized.matches("[A-Z0-9]{8}") && normalized.matches(".*[A-Z].*") && normalized.matches(".*[0-9].*");
    }

    public static boolean isValidId(String code) {
        return isValidActivationCode(code);
    }

    /** A valid ID as "ABCD 1234"; any other text in its normalised form ("" for none). */
    public static String formatCodeWithSpace(String code) {
        String normalized = normalizeCode(code);
        if (!isValidActivationCode(normalized)) return normalized;
        return normalized.substring(0, 4) + " " + normalized.substring(4);
    }

    public static String formatId(String code) {
        return formatCodeWithSpace(code);
    }

    // ─── request errors ───

    static String lower(String error) {
        return error == null ? "" : error.toLowerCase(Locale.ROOT);
    }

    /** True for an HTTP 401 answer (the sign-in is no longer valid). */
    public static boolean isUnauthorizedError(String error) {
        String text = lower(error);
        return text.contains("http 401") || text.contains("unauthorized");
    }

    /** True for a conflict about this installation's own binding. */
    public static boolean isLocalInstallationError(String error) {
        String text = lower(error);
        return text.contains("installation") || text.contains("this apk") || text.contains("本 apk");
    }

    /** The message shown to the user for a failed binding request. */
    public static String toUserErrorMessage(String error) {
        String text = lower(error);
        if (isUnauthorizedError(error)) return "登录已失效，请重新登录后再管理眼镜绑定";
        if (text.contains("http 403")) return "当前账号无权执行此操作";
        if (text.contains("http 404")) return "绑定记录不存在，请刷新后重试";
        if (text.contains("http 409")) return "绑定状态已变化，请刷新后重试";
        if (text.contains("http 429")) return "操作过于频繁，请稍后再试";
        if (text.contains("http 5")) return "服务暂时不可用，请稍后重试";
        if (text.startsWith("network") || text.contains("timeout") || text.contains("unable to resolve")) {
            return "网络连接失败，请检查网络后重试";
        }
        return "操作未完成，请稍后重试";
    }

    // ─── play-services parcels ───

    public static int readObjectHeader(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    public static int readIntField(Parcel parcel, int header) {
        return SafeParcelReader.readInt(parcel, header);
    }

    public static boolean readBooleanField(Parcel parcel, int header) {
        return SafeParcelReader.readBoolean(parcel, header);
    }

    public static String readStringField(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    public static <T extends Parcelable> T readParcelableField(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createParcelable(parcel, header, creator);
    }

    public static void checkAllDataRead(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }

    // ─── unbind requests of a glasses binding ───

    /** The record of a service reply: its "binding" under "data", else "data", else the reply itself. */
    public static JSONObject unwrapBinding(JSONObject reply) {
        JSONObject data = reply.optJSONObject("data");
        if (data == null) data = reply;
        JSONObject binding = data.optJSONObject("binding");
        return binding != null ? binding : data;
    }

    /**
     * An unbind request: accountId its id, accessToken the binding it asks to release, deviceId the
     * AIUI ID it names, locale its status, region when it was made and label its reason.
     */
    public static ClientProfile parseBindingRequest(JSONObject request) {
        return new ClientProfile(request.optString("id", ""), request.optString("binding_id", ""),
                request.optString("aiui_id", ""), request.optString("status", ""),
                request.optString("requested_at", ""), "", request.optString("reason", ""));
    }

    /** The unbind requests of a reply ("requests" under "data" or at the top); one that is not an object fails the list. */
    public static List<ClientProfile> parseBindingRequests(String body) throws JSONException {
        JSONObject reply = new JSONObject(body);
        JSONObject data = reply.optJSONObject("data");
        if (data == null) data = reply;
        JSONArray requests = data.getJSONArray("requests");
        ArrayList<ClientProfile> result = new ArrayList<>();
        for (int i = 0; i < requests.length(); i++) result.add(parseBindingRequest(requests.getJSONObject(i)));
        return result;
    }

    /**
     * The glasses bindings of a reply ("bindings" under "data" or at the top): accountId the
     * binding's id, aiuiId, assignedAgentId, note and sequence its revision.
     */
    public static List<app.session.BindingRecord> parseBindingList(String body) throws JSONException {
        JSONObject reply = new JSONObject(body);
        JSONObject data = reply.optJSONObject("data");
        if (data == null) data = reply;
        JSONArray bindings = data.getJSONArray("bindings");
        ArrayList<app.session.BindingRecord> result = new ArrayList<>();
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject binding = bindings.getJSONObject(i);
            result.add(new app.session.BindingRecord(binding.optString("binding_id", binding.optString("id", "")),
                    binding.optString("aiui_id", ""), binding.optString("agent_id", ""), binding.optString("note", ""),
                    binding.optLong("revision", 0L)));
        }
        return result;
    }

    /**
     * A glasses-agent binding as the service lists it: binding_id (else id), aiui_id, agent_id, note
     * and revision.
     */
    public static app.session.BindingRecord parseDeviceBinding(JSONObject binding) {
        return new app.session.BindingRecord(binding.optString("binding_id", binding.optString("id", "")),
                binding.optString("aiui_id", ""), binding.optString("agent_id", ""),
                binding.optString("note", ""), binding.optLong("revision", 0L));
    }

    /** The newest request (by when it was made, ISO time) for the binding, or null. */
    public static ClientProfile findLatestBinding(String bindingId, List<ClientProfile> requests) {
        ClientProfile latest = null;
        if (bindingId == null || requests == null) return null;
        for (ClientProfile request : requests) {
            if (!bindingId.equals(request.accessToken)) continue;
            if (latest == null || request.region.compareTo(latest.region) >= 0) latest = request;
        }
        return latest;
    }

    // ─── track point fields ───

    /** The point's segment_id when it is a whole number from 0 to 250000, else null. */
    public static Integer parseSegmentId(JSONObject point) {
        Object value = point.opt("segment_id");
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        if (number < 0 || number > 250_000 || number != Math.rint(number)) return null;
        return (int) number;
    }

    /** The point's time "t" in epoch milliseconds, or 0 when absent or not positive. */
    public static long parseTimestamp(JSONObject point) {
        Object value = point.opt("t");
        if (!(value instanceof Number)) return 0L;
        long time = ((Number) value).longValue();
        return time > 0L ? time : 0L;
    }

    // ─── durations ───

    /** A duration of millis milliseconds in its encoded form (millis shifted left, unit bit 1). */
    public static long encodeDurationRaw(long millis) {
        return (millis << 1) + 1L;
    }

    // ─── map drawing ───

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A round-line stroke paint of color and width. */
    public static Paint createStrokePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    /** A white rounded chip behind map labels on light maps. */
    public static Drawable createChipBackground(Context context, float radiusDp) {
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(0xF2FFFFFF);
        chip.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);
        chip.setStroke(Math.max(1, dpToPx(context, 1f)), 0x1F000000);
        return chip;
    }

    /** Draws path as a route line with a soft dark halo and a white edge under the colour. */
    public static void drawGlowPath(Canvas canvas, Path path, int color, float coreWidthPx, float density, Paint paint) {
        Paint.Style style = paint.getStyle();
        int oldColor = paint.getColor();
        float oldWidth = paint.getStrokeWidth();
        Paint.Cap cap = paint.getStrokeCap();
        Paint.Join join = paint.getStrokeJoin();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0x2424242E);
        paint.setStrokeWidth(coreWidthPx + 5f * density);
        canvas.drawPath(path, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(coreWidthPx + 3f * density);
        canvas.drawPath(path, paint);
        paint.setColor(color);
        paint.setStrokeWidth(coreWidthPx);
        canvas.drawPath(path, paint);
        paint.setStyle(style);
        paint.setColor(oldColor);
        paint.setStrokeWidth(oldWidth);
        paint.setStrokeCap(cap);
        paint.setStrokeJoin(join);
    }

    /** Shows the system touch ripple on view while it can be tapped, none otherwise. */
    public static void setTouchFeedback(View view, boolean tappable) {
        if (!tappable) {
            view.setForeground(null);
            return;
        }
        TypedArray attrs = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        try {
            view.setForeground(attrs.getDrawable(0));
        } finally {
            attrs.recycle();
        }
    }
}
