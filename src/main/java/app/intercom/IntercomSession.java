/*
 * Keeps the state of one intercom room's WebSocket link and routes its incoming audio to the
 * screen's player. The epoch field is a generation counter. Callers capture it and pass it back to
 * isCurrent or post, and reset bumps it, so work from an older connection is dropped. The
 * floorGuard's armed flag, read under its lock, gates both playback and isConnected.
 * handleAudioFrame parses a binary frame and checks its lease against pendingFloor. It tracks
 * lastLeaseId and lastSeq to play each speaker's frames in order. reset releases the floor and
 * then tears the link down.
 */
package app.intercom;

import com.example.relay_apk.intercom.IntercomActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import app.jaldaren.session.HeartRateTracker;
import app.ble.DispatchTask;
import app.journey.TextJoiner;
import okhttp3.WebSocket;

public final class IntercomSession {
    public final OkHttpClient client;
    public final String roomId;
    public final String audioUrl;
    public final HandlerExecutor executor;
    public final ConditionSupplier networkCheck;
    public final ElapsedRealtimeSupplier listener;
    public final IntercomCallback audioPlayer;
    public final String ownerName;
    public final long ownerId;
    /** ownerId under the name the room readers use. */
    public final long userId;
    /**
     * Set to null by reset before the old socket is cancelled, so sendJson and isConnected stop
     * seeing it from that point.
     */
    public volatile WebSocket socket;
    /**
     * Latest parsed room snapshot; handleAudioFrame reads its revision as the floor holder id and
     * its savedRevision as the active lease id.
     */
    public volatile RouteDraft pendingFloor;
    public final PendingRequest floorGuard = new PendingRequest();
    /**
     * Incremented by each reset, so any task or callback tagged with an earlier value fails
     * isCurrent and post.
     */
    public volatile long epoch;
    public long lastLeaseId;
    /**
     * Starts at -1 so that sequence 0, the smallest unsigned value, is accepted as the first frame
     * of a lease.
     */
    public long lastSeq = -1L;
    public long lastPingAt;
    public long lastPongAt;
    public final AtomicInteger sendSequence = new AtomicInteger();

    public IntercomSession(
            OkHttpClient client,
            String roomId,
            long ownerId,
            String ownerName,
            ConditionSupplier networkCheck,
            ElapsedRealtimeSupplier listener,
            HandlerExecutor executor,
            IntercomCallback audioPlayer) {
        this.client = client;
        // The parse and reformat round trip rejects a malformed id with IllegalArgumentException
        // and stores the canonical lowercase form used in the audio URL.
        this.roomId = UUID.fromString(roomId).toString();
        // A non-positive id, an empty name or the local guest name aborts construction; a null
        // name throws NullPointerException here.
        if (ownerId <= 0L || ownerName.isEmpty() || "guest-local".equals(ownerName)) {
            throw new IllegalArgumentException("authenticated owner required");
        }
        // The scheme swap turns an https base into wss, and a single trailing slash is removed so
        // the path appended below does not start with a double slash.
        String wsSystem = "https://service.example/api/coach-svc".replaceFirst("^http", "ws").replaceAll("/$", "");
        this.audioUrl = TextJoiner.concat(new StringBuilder().append(wsSystem).append("/intercom/rooms/"), this.roomId, "/audio");
        this.ownerId = ownerId;
        this.userId = ownerId;
        this.ownerName = ownerName;
        this.networkCheck = networkCheck;
        this.listener = listener;
        this.executor = executor;
        this.audioPlayer = audioPlayer;
    }

    /** Frame layout: 4-byte lease id, 4-byte sequence, 640 bytes of PCM, all big-endian. */
    public static void handleAudioFrame(IntercomSession session, long generation, byte[] bytes) {
        // Frames for an old generation, or arriving while the network check fails, are dropped
        // before any parsing.
        if (session.isCurrent(generation)) {
            PendingRequest guard = session.floorGuard;
            boolean active;
            // The armed flag is read under the guard's lock, the same lock reset takes to clear
            // it.
            synchronized (guard) {
                active = guard.armed;
            }
            if (active) {
                AudioFrame frame = null;
                // Any other length is ignored; 648 is the 8 header bytes plus the 640 PCM bytes.
                if (bytes != null && bytes.length == 648) {
                    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
                    // Header words are read as unsigned 32-bit values, so 0xFFFFFFFF becomes
                    // 4294967295 rather than -1; a lease id of 0 marks no lease and the frame is
                    // discarded.
                    long leaseId = Integer.toUnsignedLong(buffer.getInt());
                    if (leaseId != 0L) {
                        frame = new AudioFrame(leaseId, Integer.toUnsignedLong(buffer.getInt()),
                                Arrays.copyOfRange(bytes, 8, 648));
                    }
                }
                RouteDraft room = session.pendingFloor;
                // Only play frames of the current lease held by someone else, in sequence order.
                if (frame != null && room != null && room.revision != session.ownerId) {
                    long roomLeaseId = room.savedRevision;
                    long frameLeaseId = frame.leaseId;
                    if (roomLeaseId == frameLeaseId) {
                        // A new lease resets the sequence watermark, so a new speaker's first
                        // frame plays even if its sequence is below the previous speaker's last
                        // one.
                        if (session.lastLeaseId != frameLeaseId) {
                            session.lastLeaseId = frameLeaseId;
                            session.lastSeq = -1L;
                        }
                        long sequence = frame.sequence;
                        // Duplicate and late frames are skipped: after frames 5 and 7, a late 6
                        // fails 6 > 7.
                        if (sequence > session.lastSeq) {
                            session.lastSeq = sequence;
                            IntercomCallback callback = session.audioPlayer;
                            byte[] pcm = (byte[]) frame.pcm;
                            if (callback.isSessionCurrent()) {
                                IntercomActivity activity = callback.activity;
                                if (activity.getListening() && activity.getAudioEngine() != null) {
                                    IntercomAudioEngine player = callback.activity.getAudioEngine();
                                    // A copy of the PCM is queued; if the queue refuses it, the
                                    // frame is lost and the engine is given a message to post.
                                    if (player.playing && pcm != null && pcm.length == 640
                                            && !player.frameQueue.offer(Arrays.copyOf(pcm, pcm.length))) {
                                        player.postMessage("\u97f3\u9891\u64ad\u653e\u8ddf\u4e0d\u4e0a\uff0c\u5bf9\u8bb2\u5df2\u505c\u6b62\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static String closeMessage(int code) {
        // Codes 4001 and 4003 share one message, 4010, 4011 and 4009 each have their own, and
        // every other code gets the generic one.
        return code != 4001 && code != 4003
                ? code == 4010
                ? "\u540c\u4e00\u8d26\u53f7\u5df2\u5728\u53e6\u4e00\u5904\u8fde\u63a5\uff0c\u5bf9\u8bb2\u5df2\u505c\u6b62"
                : code == 4011 ? "\u623f\u95f4\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u521b\u5efa\u6216\u52a0\u5165"
                : code == 4009
                ? "\u7f51\u7edc\u64ad\u653e\u8ddf\u4e0d\u4e0a\uff0c\u5bf9\u8bb2\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5"
                : "\u5bf9\u8bb2\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u70b9\u51fb\u91cd\u65b0\u8fde\u63a5"
                : "\u767b\u5f55\u6216\u623f\u95f4\u6743\u9650\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u52a0\u5165";
    }

    public final void reset() {
        // Runs while the old socket is still set, so the floor cancel or release message can still
        // be sent over it.
        releaseFloor();
        // Bumped before state is cleared, so callbacks holding the previous generation already
        // fail isCurrent and post.
        epoch += 1L;
        PendingRequest guard = this.floorGuard;
        synchronized (guard) {
            guard.armed = false;
            guard.takePending();
        }
        pendingFloor = null;
        lastLeaseId = 0L;
        lastSeq = -1L;
        WebSocket current = this.socket;
        this.socket = null;
        if (current != null) {
            current.cancel();
        }
    }

    public final boolean isCurrent(long generation) {
        // Both must hold: a stale generation is rejected even with the network up, and a current
        // one is rejected while the network check fails.
        return generation == this.epoch && networkCheck.getAsBoolean();
    }

    public final boolean post(Runnable runnable, long generation) {
        // A stale generation is refused without touching the executor, and a rejected submission
        // returns false instead of throwing.
        if (generation != this.epoch) {
            return false;
        }
        try {
            executor.execute(runnable);
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    public final void postCommand(long generation, String text) {
        post(new DispatchTask(this, generation, text, 8), generation);
    }

    /** A socket is open and the room has said ready. */
    public final boolean isConnected() {
        return socket != null && isActive();
    }

    public final boolean isActive() {
        PendingRequest guard = this.floorGuard;
        boolean active;
        synchronized (guard) {
            active = guard.armed;
        }
        // True only while the guard is armed and the network condition holds; isConnected adds the
        // socket check on top.
        return active && networkCheck.getAsBoolean();
    }

    public final void releaseFloor() {
        // The pending request is taken once. A request id means a floor request still in flight,
        // which is cancelled. A non-zero lease id means a held floor, which is released.
        HeartRateTracker request = floorGuard.takePending();
        String requestId = request.recordingId;
        if (requestId != null) {
            try {
                sendJson(new JSONObject().put("type", "floor_cancel").put("request_id", requestId));
            } catch (Exception ignored) {
                return;
            }
        }
        long leaseId = request.lastFrameSeq;
        if (leaseId != 0L) {
            try {
                sendJson(new JSONObject().put("type", "floor_release").put("lease_id", leaseId));
            } catch (Exception ignored) { }
        }
    }

    public final boolean sendJson(JSONObject object) {
        WebSocket current = socket;
        // False when there is no socket or the network check fails; otherwise it returns OkHttp's
        // send result, which is false when the message cannot be enqueued.
        return current != null && networkCheck.getAsBoolean() && current.send(object.toString());
    }
}
