package app.intercom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import okio.ByteString;

/**
 * Sends captured microphone frames of an intercom session: each 640-byte PCM frame goes out as one
 * binary message of 648 bytes, the granted lease id and the frame's sequence (4 bytes each, big
 * endian) before the PCM, the layout IntercomSession.handleAudioFrame reads. Nothing is sent
 * without a granted lease.
 */
public final class FrameForwarder implements Consumer<byte[]> {
    public final int kind;
    public final IntercomSession session;

    public FrameForwarder(int kind, IntercomSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void accept(byte[] pcm) {
        if (pcm == null || pcm.length != 640) return;
        long leaseId;
        PendingRequest guard = session.floorGuard;
        synchronized (guard) {
            leaseId = guard.armed ? guard.pendingId : 0L;
        }
        if (leaseId == 0L || !session.networkCheck.getAsBoolean()) return;
        ByteBuffer frame = ByteBuffer.allocate(648).order(ByteOrder.BIG_ENDIAN);
        frame.putInt((int) leaseId);
        frame.putInt(session.sendSequence.getAndIncrement());
        frame.put(pcm);
        okhttp3.WebSocket socket = session.socket;
        if (socket != null) socket.send(ByteString.of(frame.array()));
    }
}
