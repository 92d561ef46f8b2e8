/*
 * Acts both as a small result holder and as a JSON callback. One constructor carries a parsed
 * MetricsSample with its more-data bit and field mask; the others carry a RunSession with a
 * request kind, a PendingCommand, or a validated growth result. As a callback it reads target as a
 * RunSession and posts success or error tasks to its handler tagged with count, and parse checks a
 * server run-growth object against the expected ids before building the growth holder.
 */
package app.ble2;

import app.plan.RunFetchTask;
import app.plan.RunSession;
import app.plan.TaskRunnable;
import app.session.JsonCallback2;

import com.example.relay_apk.ui.GrowthState;

import stopRunnable.PendingCommand;

import org.json.JSONException;
import org.json.JSONObject;

// Shared holder: a target object with an int and a boolean whose meaning depends on the constructor used.
public final class RunGrowthCallback implements JsonCallback2 {
   public RunGrowthCallback(MetricsSample sample, boolean flag, int fields) {
      this.target = sample;
      this.flag = flag;
      this.count = fields;
   }
   public RunGrowthCallback(RunSession runSession, int type, boolean flag) {
      this.target = runSession;
      this.count = type;
      this.flag = flag;
   }
   public RunGrowthCallback(PendingCommand pendingCommand, int type) {
      this.target = pendingCommand;
      this.count = type;
      // flag is true only for type 1.
      this.flag = type == 1;
   }
   public RunGrowthCallback(boolean eligible, int contributionXp, GrowthState growth) {
      this.flag = eligible;
      this.count = contributionXp;
      this.target = growth;
   }
   public RunGrowthCallback() {
      // Here count and flag keep their defaults, 0 and false.
      this.target = new byte[256_000];
   }
   @Override
   public void onError(String string) {
      RunSession runsession = (RunSession) this.target;
      // The error is handed to the session's handler with the text, count and kind 3.
      runsession.handler.post(new TaskRunnable(this.count, 3, this, string));
   }
   /**
    * Only Integer or Long values pass, so a decimal such as 1.5 or a numeric string is refused; a
    * missing key throws JSONException from get.
    */
   public static long requireLong(String string, JSONObject jSONObject) throws JSONException {
      Object object = jSONObject.get(string);
      if (!(object instanceof Integer) && !(object instanceof Long)) {
         throw new IllegalArgumentException((new StringBuilder("invalid ")).append(string).toString());
      }
      return ((Number)object).longValue();
   }
   public static RunGrowthCallback parse(long stateInt, String expected_run_id_end, JSONObject jSONObject) {
      
        try {
           // Only version 1 from source server with basis current_projection is accepted.
           if (RunGrowthCallback.requireLong("version", jSONObject) == 1L && "server".equals(jSONObject.get("source")) && "current_projection".equals(jSONObject.get("basis"))) {
              long l = RunGrowthCallback.requireLong("run_id", jSONObject);
              // run_id must be positive and equal to the expected id.
              if (l <= 0L || l != stateInt) throw new IllegalArgumentException("run growth identity mismatch");
              Object object = jSONObject.get("client_run_id");
              // client_run_id may be JSON null; otherwise it must be a string equal to the
              // expected one.
              if (object != JSONObject.NULL && (!(object instanceof String) || !object.equals(expected_run_id_end))) throw new IllegalArgumentException("run growth client identity mismatch");
              Object eligible = jSONObject.get("eligible");
              if (!(eligible instanceof Boolean)) throw new IllegalArgumentException("run growth eligibility missing");
              boolean eligible_bool = ((Boolean) eligible).booleanValue();
              long contribution_xp = RunGrowthCallback.requireLong("contribution_xp", jSONObject);
              GrowthState growth = GrowthState.fromJson(jSONObject.getJSONObject("growth"));
              // contribution_xp must lie in 0..growth.exerciseXp, and an ineligible run may
              // contribute only 0: eligible false with 50 is refused.
              if (contribution_xp >= 0L && contribution_xp <= growth.exerciseXp && (eligible_bool || contribution_xp == 0L)) {
                 return new RunGrowthCallback(eligible_bool, (int)contribution_xp, growth);
              }
              throw new IllegalArgumentException("inconsistent run contribution");
           }
           throw new IllegalArgumentException("unsupported run growth contract");
        } catch (JSONException jSONException) {
           throw new IllegalArgumentException("invalid run growth contract", jSONException);
        }
   }
   @Override
   public void onSuccess(JSONObject jSONObject) {
      RunSession runSession = (RunSession) this.target;
      RunFetchTask runFetchTask = new RunFetchTask(this, this.count, jSONObject, this.flag);
      runSession.handler.post(runFetchTask);
   }
   public final Object target;
   public int count;
   public boolean flag;
}
