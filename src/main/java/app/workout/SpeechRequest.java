/*
 * Immutable ticket for one speech exchange. SpeechSessionState accepts results for it only when
 * its identity and all three fields match.
 */
package app.workout;

public final class SpeechRequest {
    public final long sequence;
    public final String owner;
    public final String token;

    public SpeechRequest(String owner, long sequence, String token) {
        this.sequence = sequence;
        this.owner = owner;
        this.token = token;
    }
}
