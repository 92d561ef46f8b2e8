/*
 * Holds one record draft and also acts as a JSON callback, with two constructors that fill the
 * same fields with different kinds of objects. The first puts a LocalDate in date and a String in
 * target, which key() and ReminderSchedule need; the second puts a DiscoveryFragment in date and
 * an Account in target, which both callbacks need. Each callback hands its fields to a UI task run
 * on that fragment.
 */
package app.workout;

import java.time.LocalDate;

import org.json.JSONObject;

import app.session.Account;
import app.session.JsonCallback2;
import app.ui4.DiscoveryFragment;
import com.example.relay_apk.ui.ListUiTask;
import com.example.relay_apk.ui.DeferredUiTask3;

public final class RecordDraft implements JsonCallback2 {
  public final String tag;
  public void onSuccess(JSONObject data) {
    Object owner = date;
    DiscoveryFragment fragment = (DiscoveryFragment) owner;
    fragment.runOnUi(new ListUiTask(this, (Account) target, id, round, tag, note, data, 4));
  }
  public void onError(String msg) {
    Object owner = date;
    DiscoveryFragment fragment = (DiscoveryFragment) owner;
    fragment.runOnUi(new DeferredUiTask3(this, (Account) target, id, round, tag, note));
  }
  public final long id;
  public final Object target;
  public final String note;

  public RecordDraft(long id, String tag, long round, LocalDate date, String note, String target) {
    this.id = id;
    this.tag = tag;
    this.round = round;
    this.date = date;
    this.note = note;
    this.target = target;
  }

  public RecordDraft(DiscoveryFragment fragment, Account account, long id, long round, String tag, String note) {
    date = fragment;
    target = account;
    this.id = id;
    this.round = round;
    this.tag = tag;
    this.note = note;
  }
  /**
   * Builds tag + ":r" + round + ":" + date, e.g. tag run and round 2 give run:r2: followed by the
   * date; the cast throws if date holds a fragment.
   */
  public String key() { return tag + ":r" + round + ":" + (LocalDate) date; }
  public final Object date;
  public final long round;
}
