/*
 * Synchronized state machine for one speech exchange at a time. begin issues a SpeechRequest with
 * a new sequence number, and recordReply, recordResult and complete accept only that exact request
 * in the required phase. Incrementing sequence in begin and in reset invalidates every earlier
 * request.
 */
package app.workout;

import java.util.Objects;

// 同一类也用作步频快照：current 为步频，reply 为传感器名，result 为状态，sequence 为时长，phase 为步数。
public final class SpeechSessionState {
    public Object current;
    public long sequence;
    // 1 空闲，2 进行中，3 已有回复，4 已有结果，5 已结束
    public int phase;
    public String reply;
    public String result;

    public SpeechSessionState() {
        phase = 1;
    }

    public SpeechSessionState(Integer cadence, String sensorName, String status, long ageMs, int stepCount) {
        this.current = cadence;
        this.reply = sensorName;
        this.result = status;
        this.sequence = ageMs;
        this.phase = stepCount;
    }

    public synchronized SpeechRequest begin(String owner, String token) {
        // Refuses an empty owner or token. It also refuses a repeated begin while the same owner
        // and token are still active, but a different owner or token replaces the active request.
        if (owner == null || token == null || owner.isEmpty() || token.isEmpty()) return null;
        if (isActive() && matches((SpeechRequest) current, owner, token)) return null;
        SpeechRequest request = new SpeechRequest(owner, ++sequence, token);
        current = request;
        phase = 2;
        reply = null;
        result = null;
        return request;
    }

    public synchronized boolean recordReply(SpeechRequest request, String owner, String token, String text) {
        if (!matches(request, owner, token) || phase != 2) return false;
        reply = text;
        phase = 3;
        return true;
    }

    public synchronized boolean recordResult(SpeechRequest request, String owner, String token, String text) {
        if (!matches(request, owner, token) || phase != 3) return false;
        result = text;
        phase = 4;
        return true;
    }

    public synchronized void reset() {
        sequence++; current = null; phase = 1; reply = null; result = null;
    }

    public synchronized boolean complete(SpeechRequest request, String owner, String token) {
        // Only a request in phase 2 or 3 can be completed, so one that has already recorded a
        // result in phase 4 cannot move to 5.
        if (!matches(request, owner, token) || !isActive()) return false;
        phase = 5;
        return true;
    }

    public synchronized boolean isActive() { return phase == 2 || phase == 3; }

    public synchronized boolean matches(SpeechRequest request, String owner, String token) {
        // Because sequence is checked as well as identity, a request issued before a reset fails
        // even if its owner and token match.
        return request != null && (SpeechRequest) current == request && request.sequence == sequence
                && Objects.equals(request.owner, owner) && Objects.equals(request.token, token);
    }
}
