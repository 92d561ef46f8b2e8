/*
 * Routes four callback interfaces through one object: each callback casts the stored target to the
 * type it expects and acts on it, so an instance must be built with a target that matches the
 * callback it will receive, or the cast throws ClassCastException. The long value is a request or
 * session token in the UI callbacks, compared or passed along so stale results are dropped, but in
 * apply it is the value written to the database. The kind value is read only by onItemsLoaded.
 */
package app.util;

import app.coach.TransportContext;
import app.mapping.PriorityMapper;
import app.route.LocationCallback;
import app.route.LocationSession;
import app.ui4.CoachPlanFragment;
import app.ui4.SportsOverviewFragment;
import app.ui4.TaggedRunnable;
import app.ui4.CoachTask;
import app.video.MapExportViewModel;

import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.JsonCallback;
import com.example.relay_apk.ui.TaskRunnable;
import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.ItemsListener;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.widget.RouteMapView;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.List;

import org.json.JSONObject;

public final class EventStoreAdapter implements EventCallback, JsonCallback, LocationCallback, ItemsListener {
   /**
    * Read only in onItemsLoaded, where 5 selects CoachPlanFragment and any other value selects
    * SportsOverviewFragment; the first constructor sets it to 0.
    */
   public final int kind;
   /**
    * Column value in apply; a request id or session token in the other callbacks.
    */
   public final long nextRequestMs;
   /**
    * Cast per callback to TransportContext, RouteDrawActivity, LocationSession,
    * CompanionCoachActivity, one of the two fragments, or MapExportViewModel.
    */
   public final Object target;

   /**
    * Builds the database-write form that apply expects, with a TransportContext target.
    */
   public EventStoreAdapter(long nextRequestMs, TransportContext target) {
      this.kind = 0;
      this.nextRequestMs = nextRequestMs;
      this.target = target;
   }

   public EventStoreAdapter(Object target, long nextRequestMs, int kind) {
      this.kind = kind;
      this.target = target;
      this.nextRequestMs = nextRequestMs;
   }

   /**
    * Kind 3: a fix for the route drawing screen's latest location request, or for the location
    * consent's session, handed to the session on its main thread with this request's id, as
    * RouteStore hands over a cached fix.
    */
   @Override
   public void onLocation(Location location, String message) {
      // Any target that is not RouteDrawActivity is cast to LocationSession below.
      if (this.target instanceof RouteDrawActivity) {
         RouteDrawActivity activity = (RouteDrawActivity) this.target;
         // Drops the fix if a newer request replaced this one (requestId 7 against a token of 6
         // returns here), if the screen is paused, the session is invalid, loading is running,
         // there is no route, or the route already has points.
         if (this.nextRequestMs != activity.requestId || !activity.resumed || !activity.viewModel.isSessionValid(activity) || activity.viewModel.loading || activity.viewModel.route == null || activity.viewModel.route.pointCount() > 0) {
            return;
         }

         RouteMapView mapView = activity.mapView;
         // A map that already shows content is left where it is.
         if (mapView.hasContent) {
            return;
         }

         if (location == null) {
            activity.statusMessage = message;
         } else {
            mapView.centerMapOn(location.getLatitude(), location.getLongitude());
            activity.statusMessage = "";
         }
         // Runs on both branches so the new status text is shown.
         activity.refreshUi();
         return;
      }
      LocationSession session = (LocationSession) this.target;
      // A missing fix is reported at once on the calling thread, with the same request id.
      if (location == null) {
         session.onResult(this.nextRequestMs, null);
         return;
      }
      // The Location copy constructor gives the posted task its own object, so later changes to
      // the caller's fix do not reach it.
      session.mainHandler.post(new TaskRunnable(session, this.nextRequestMs, new Location(location), 18));
   }

   // Updates the row for this transport context, inserting it when none exists yet.
   @Override
   public Object apply(Object input) {
      SQLiteDatabase database = (SQLiteDatabase)input;
      ContentValues values = new ContentValues();
      values.put("next_request_ms", nextRequestMs);
      String[] whereArgs = new String[2];
      TransportContext context = (TransportContext) target;
      whereArgs[0] = context.backendName;
      // Uses the same PriorityMapper conversion as the insert, so an inserted row matches this
      // where clause next time.
      whereArgs[1] = String.valueOf(PriorityMapper.toInt(context.priority));
      // update returns the number of rows changed; 0 means no row has this backend name and
      // priority, so the two key columns are added to values and a new row is inserted.
      if (database.update("transport_contexts", values, "backend_name = ? and priority = ?", whereArgs) < 1) {
         values.put("backend_name", context.backendName);
         values.put("priority", PriorityMapper.toInt(context.priority));
         database.insert("transport_contexts", null, values);
      }

      // The insert result is discarded; the caller always gets null.
      return null;
   }

   @Override
   public void onResult(JSONObject profile) {
      CompanionCoachActivity activity = (CompanionCoachActivity) target;
      // optLong yields -1 when "id" is missing, so such a profile is rejected unless
      // authSession.id is itself -1.
      if (profile == null || profile.optLong("id", -1L) != activity.authSession.id) {
         activity.profileState = "\u672c\u4eba\u8d44\u6599\u54cd\u5e94\u672a\u786e\u8ba4";
      } else {
         activity.me = profile;
         activity.profileState = "";
         // Without AI consent only insightState changes; with consent and a valid session, the
         // coach task carrying this token runs behind the paid-access check for "ai_coach".
         if (!activity.aiAccepted()) {
            activity.insightState = "\u4f7f\u7528\u4e91\u7aef\u966a\u4f34\u8bc4\u4f30\u9700\u5148\u786e\u8ba4\u7b2c\u4e09\u65b9 AI \u6570\u636e\u8bb8\u53ef\u3002";
         } else if (activity.session(activity.authSession) && activity.aiAccepted()) {
            RunShareHelper.requirePaidAccess(activity, "ai_coach", new CoachTask(activity, this.nextRequestMs, false, 2));
         }
      }

      // Runs on every path, including a rejected profile.
      activity.render();
   }

   @Override
   public void onItemsLoaded(List items) {
      switch (this.kind) {
         case 5:
            CoachPlanFragment planFragment = (CoachPlanFragment) target;
            // runIfCurrent receives the token, so results from a superseded load can be skipped.
            planFragment.runIfCurrent(new TaggedRunnable(planFragment, 6, items), nextRequestMs);
            break;
         default:
            SportsOverviewFragment overviewFragment = (SportsOverviewFragment) target;
            overviewFragment.postIfSameSession(new TaggedRunnable(overviewFragment, 14, items), nextRequestMs);
            break;
      }
   }

   public boolean isAvailable() {
      MapExportViewModel viewModel = (MapExportViewModel) target;
      // True only when the token is still the view model's current request and its map is valid.
      return viewModel.isCurrentRequest(nextRequestMs) && viewModel.hasValidMap();
   }
}
