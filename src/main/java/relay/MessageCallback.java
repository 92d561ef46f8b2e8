/*
 * Relays a watch app message to RelayService: post() stamps it with the elapsedRealtime clock,
 * which counts from boot and ignores wall-clock changes, and queues a TaskRunnable on the
 * service's handler. That task then runs on the handler's thread instead of the caller's, and
 * carries the tracker given at construction.
 */
package relay;

import app.jaldaren.session.TaskRunnable;

import android.os.SystemClock;

import com.example.relay_apk.service.RelayService;

import app.device.WatchSessionTracker;

public final class MessageCallback {

  public final RelayService service;

  public final WatchSessionTracker eventSink;

  public MessageCallback(RelayService service, WatchSessionTracker eventSink) {
    this.service = service;
    this.eventSink = eventSink;
  }

  public final void post(String watchUuid, String appUuid, String dataB64) {
    int seenRev = RelayService.ZERO_CODE;
    long timestamp = SystemClock.elapsedRealtime();
    String watchCopy = watchUuid == null ? null : watchUuid.toString();
    service.handler.post(new TaskRunnable(service, eventSink, appUuid, dataB64, watchCopy, timestamp, 10));
  }
}
