package com.example.relay_apk.ui;

import android.view.KeyEvent;

import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.Objects;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import app.achievements.AppSupport;
import app.session.SessionManager;

import app.ble2.CallbackTask;

/**
 * Forwards a note-save result to the UI thread with the index and timestamp fixed at creation. The
 * owner must be a SaveRunActivity. As a photo marker's click listener the owner is the RouteMapView,
 * the index the marker's and the timestamp the photo set's version.
 */
public final class RunSaveCallback implements RunNoteListener, Marker.OnMarkerClickListener {
  public final long timestamp;
  public final int index;
  public final KeyEvent.Callback owner;

  public RunSaveCallback(KeyEvent.Callback owner, int index, long timestamp) {
    this.owner = owner;
    this.index = index;
    this.timestamp = timestamp;
  }

  @Override
  public void onNoteSaved(RunEntity entity, String message) {
    int[] stageTitleIds = SaveRunActivity.STAGE_TITLE_IDS;
    SaveRunActivity activity = (SaveRunActivity) owner;
    activity.runOnUiThread(new CallbackTask(activity, index, entity, timestamp));
  }

  @Override
  public boolean onMarkerClick(Marker marker, MapView mapView) {
    RouteMapView view = (RouteMapView) owner;
    SessionManager session = new SessionManager(view.getContext());
    // A marker of an older photo set, or one shown before the account or session changed, does
    // nothing; the click is consumed either way.
    if (timestamp == view.photoVersion && view.photoPinClickListener != null
        && Objects.equals(view.photoUserKey, AppSupport.currentUserKey(session))
        && Objects.equals(view.photoClientEpoch, session.getClientEpoch())) {
      view.photoPinClickListener.accept(view.photoPointIndices.get(index));
    }
    return true;
  }
}
