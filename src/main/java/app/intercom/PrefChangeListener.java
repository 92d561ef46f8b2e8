/*
 * Reacts to shared preference changes for many hosts; the kind chosen at construction picks both
 * the host type in target and the keys that matter. Most branches watch the account keys token,
 * user_id and sometimes client_epoch, and post a refresh task onto the host's main thread. Other
 * branches react to device selection keys, to any change at all, or ignore the key entirely.
 */
package app.intercom;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.widget.RouteMapView;

import app.device.CloseTask;
import app.device.DemoHudController;
import app.device.NotifyTask;
import app.device.SessionTracker;
import app.dispatch.DispatchRunnable;
import app.journey.JourneyRunnable;
import app.recap.MapTask;
import app.route.LocationSession;
import app.ui4.AiAccessFragment;
import app.ui4.HistoryCalendarFragment;
import app.ui4.LeaderboardFragment;
import app.ui4.RunHistoryRepository;
import app.workout.SwitchRunnable;

/** 偏好变更监听，按 kind 把 token/user_id/client_epoch 等变更分发给各宿主。 */
public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

  public final int kind;
  public final Object target;

  public PrefChangeListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences p, String k) {
    switch (kind) {
      case 0: { final IntercomActivity a = (IntercomActivity) target;
            if ("token".equals(k) || "user_id".equals(k)) {
              // Posts the account check, which finishes the screen when the account is no longer
              // current.
              a.getMainHandler().post(new IntercomRunnable(a, 0));
            }; return; }
      case 1: { final JourneyActivity a = (JourneyActivity) target;
            // Unlike kind 0, client_epoch also triggers the refresh here.
            if ("token".equals(k) || "user_id".equals(k) || "client_epoch".equals(k)) {
              a.mainHandler.post(new JourneyRunnable(a, 0));
            }; return; }
      case 2: { final Activity a = (JourneyFilmActivity) target;
            if ("token".equals(k) || "user_id".equals(k)) {
              a.runOnUiThread(new DispatchRunnable(11, a));
            }; return; }
      case 3: { final LocationSession lr = (LocationSession) target;
            // The key is not examined. Any change resets the session when a callback is pending
            // and the session is no longer current.
            if (lr.pendingCallback != null && !lr.isCurrent()) {
              lr.reset();
            }; return; }
      // Kinds 4 and 5 match the same three account keys.
      case 4: { if (java.util.Arrays.asList(new String[] {"token", "user_id", "client_epoch"}).contains(k)) {
              final SessionTracker t = (SessionTracker) target;
              t.mainHandler.post(new CloseTask(t, 1));
            }; return; }
      case 5: { if (java.util.Arrays.asList(new String[] {"token", "user_id", "client_epoch"}).contains(k)) {
              final DemoHudController hud = (DemoHudController) target;
              hud.handler.post(new NotifyTask(hud, 1));
            }; return; }
      case 6: {
            if (java.util.Arrays.asList(new String[] {
                    "address", "selection_disabled", "selection_revision",
                    "primary_revision", "awaiting_primary" }).contains(k)) {
              // A new main-looper Handler is made each time, so the task runs on the main thread
              // whichever thread sent the change.
              // The service connects again to the device now selected.
              final RunRecordingService service = (RunRecordingService) target;
              new Handler(Looper.getMainLooper()).post(
                  () -> service.connectDevice(service.buildBleSelection()));
            }; return; }
      case 7: { final RunHistoryRepository r = (RunHistoryRepository) target;
            // Every change, whatever its key, advances the generation counter before the refresh
            // task is posted.
            r.generation.incrementAndGet();
            r.mainHandler.post(new SwitchRunnable(3, r));
            return; }
      case 8: { final HistoryCalendarFragment f = (HistoryCalendarFragment) target;
            // Any key posts the refresh onto the UI thread.
            f.runOnUiThread(new SwitchRunnable(4, f));
            return; }
      case 9: { final androidx.fragment.app.u_2 f = (LeaderboardFragment) target;
            // Needs one of the three account keys and a non-null f.k().
            if (("token".equals(k) || "user_id".equals(k) || "client_epoch".equals(k))
                && f.k() != null) {
              f.N().runOnUiThread(new SwitchRunnable(6, f));
            }; return; }
      case 10: { final androidx.fragment.app.u_2 f = (AiAccessFragment) target;
            // A null key also gets through; only a non-null key outside the three account keys
            // returns early.
            if (k != null && !"token".equals(k) && !"user_id".equals(k)
                && !"client_epoch".equals(k)) {
              return;
            }
            Activity a = f.k();
            // Nothing is posted when f.k() is null.
            if (a != null) a.runOnUiThread(new SwitchRunnable(17, f));
            return; }
      default: { final RouteMapView view = (RouteMapView) target;
            MapTask clearTask = view.clearTask;
            // 主线程直接执行，其它线程合并投递到主线程
            if (Looper.myLooper() == Looper.getMainLooper()) clearTask.run();
            else {
              Handler uiHandler = view.uiHandler;
              // Removing the queued task before posting leaves at most one clear pending in this
              // handler, however many changes arrive.
              uiHandler.removeCallbacks(clearTask);
              uiHandler.post(clearTask);
            }; return; }
    }
  }
}
