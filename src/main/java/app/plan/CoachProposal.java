/*
 * Parses one Coach proposal object into immutable fields and turns its parameters into a
 * multi-line summary for display. The parameters are read in two shapes. With a payload object,
 * the week, period and message come from the payload and the user's answers come from
 * payload.answers. Without one, parameters itself supplies both. copyParameters and
 * confirmedPayload hand callers separate copies, so the stored parameters stay unchanged.
 */
package app.plan;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoachProposal {
    public final String proposalId, type, title, summary, domain, operation;
    public final JSONArray missingFields; public final JSONObject parameters;
    /**
     * The five string keys are required and throw JSONException when absent. operation is null
     * when it is missing or JSON null. missing_fields and parameters are copied through their
     * text, defaulting to an empty array and an empty object.
     */
    public CoachProposal(JSONObject j) throws JSONException {
        proposalId=j.getString("proposal_id"); type=j.getString("type"); title=j.getString("title");
        summary=j.getString("summary"); domain=j.getString("domain");
        operation=j.isNull("operation")?null:j.optString("operation",null);
        missingFields=new JSONArray(j.optJSONArray("missing_fields")==null?"[]":j.getJSONArray("missing_fields").toString());
        parameters=new JSONObject(j.optJSONObject("parameters")==null?"{}":j.getJSONObject("parameters").toString());
    }
    public String buildSummaryText() {
        StringBuilder s = new StringBuilder(summary);
        JSONObject parameters = this.parameters; JSONObject payload = parameters.optJSONObject("payload");
        // Example: parameters {"days_per_week":3,"session_minutes":40} with no payload reads both
        // values from parameters itself, giving the summary plus a line for 3 sessions of 40
        // minutes each. With a payload that has no answers object, answers is null and that whole
        // block is skipped.
        JSONObject answers = payload == null ? parameters : payload.optJSONObject("answers");
        JSONObject base = payload == null ? parameters : payload; String weekStart = base.optString("week_start", "");
        if (!weekStart.isEmpty()) s.append("\n计划周：").append(weekStart);
        if (payload != null && payload.has("week_count")) s.append("\n训练周期：").append(payload.optInt("week_count")).append(" 周");
        if (answers != null) { if (answers.has("days_per_week")) s.append("\n每周 ").append(answers.optInt("days_per_week")).append(" 次");
            // The minutes part is added with its separator to the days line, even when
            // days_per_week is absent.
            if (answers.has("session_minutes")) s.append(" · 每次 ").append(answers.optInt("session_minutes")).append(" 分钟");
            if (answers.has("goal")) s.append("\n目标：").append(goalLabel(answers.optString("goal")));
            if (answers.has("intensity")) s.append(" · ").append(intensityLabel(answers.optString("intensity")));
            // A present key whose value is not an array shows a to-be-filled placeholder, an empty
            // array shows the no-restriction text, and any other array shows weekday labels joined
            // by the list separator.
            if (answers.has("off_days")) { s.append("\n不方便训练："); JSONArray off = answers.optJSONArray("off_days");
                s.append(off == null ? "待补齐" : off.length() == 0 ? "无日期限制" : joinList(weekdayNames(off))); }
            // Injuries follow the same three cases, with a no-discomfort text for an empty array.
            if (answers.has("injuries")) { s.append("\n不适情况："); JSONArray inj = answers.optJSONArray("injuries");
                s.append(inj == null ? "待补齐" : inj.length() == 0 ? "本人表示没有不适" : joinList(injuryNames(inj))); } }
        if (payload != null && payload.has("message")) s.append("\n调整要求：").append(payload.optString("message"));
        // Only the count of missing fields is shown, not their names.
        if (missingFields.length() > 0) s.append("\n还需补齐 ").append(missingFields.length()).append(" 项本人条件");
        return s.toString();
    }
    /**
     * goalLabel and intensityLabel map the same seven keys to the same labels, and any other value
     * is shown as given.
     */
    private static String goalLabel(String g) { switch (g) {
        case "endurance": return "提升耐力"; case "fatloss": return "减脂塑形";
        case "keep": return "保持状态"; case "race": return "备战比赛";
        case "aggressive": return "偏积极"; case "standard": return "标准";
        case "conservative": return "保守";
        default: return g; } }
    private static String intensityLabel(String i) { switch (i) {
        case "endurance": return "提升耐力"; case "fatloss": return "减脂塑形";
        case "keep": return "保持状态"; case "race": return "备战比赛";
        case "conservative": return "保守"; case "standard": return "标准";
        case "aggressive": return "偏积极"; default: return i; } }
    private static java.util.List<String> weekdayNames(JSONArray days) { java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < days.length(); i++) {
            // WEEKDAY_CODES and WEEKDAY_LABELS are read by the same index, so the two arrays must
            // stay aligned; a code that is not found gets a placeholder label.
            String code = days.optString(i); int idx = Arrays.asList(TrainingPlanUtils.WEEKDAY_CODES).indexOf(code);
            out.add(idx < 0 ? "待核对" : TrainingPlanUtils.WEEKDAY_LABELS[idx]);
        } return out; }
    private static java.util.List<String> injuryNames(JSONArray values) { java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            // Only four injury keys get labels, and any other value becomes the placeholder label.
            switch (values.optString(i)) { case "knee": out.add("膝盖"); break; case "ankle": out.add("脚踝"); break;
                case "calf": out.add("小腿 / 跟腱"); break; case "shin": out.add("胫部"); break; default: out.add("待核对"); } }
        return out; }
    private static String joinList(java.util.List<String> values) { StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.size(); i++) { if (i > 0) out.append("、"); out.append(values.get(i)); } return out.toString(); }
    /**
     * Returns a fresh copy made through the text form, or an empty object if that copy fails.
     */
    public JSONObject copyParameters() {
        try { return new JSONObject(parameters.toString()); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * Returns null when operation is null or empty, or when parameters has no payload object.
     * Otherwise it returns a copy of the payload flagged chat_proposal_confirmed true.
     */
    public JSONObject confirmedPayload() { try { if (operation == null || operation.isEmpty()) return null;
        JSONObject p = new JSONObject(parameters.getJSONObject("payload").toString());
        p.put("chat_proposal_confirmed", true); return p; } catch (Exception ignored) { return null; } }
}
