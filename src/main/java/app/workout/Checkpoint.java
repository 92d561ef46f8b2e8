/*
 * Immutable pair of an integer code and a millisecond time; EMPTY holds code 0 and time -1.
 */
package app.workout;

public final class Checkpoint {
    public static final Checkpoint EMPTY = new Checkpoint(0, -1L);
    public final int code;
    public final long timeMillis;

    public Checkpoint(int code, long timeMillis) {
        this.code = code;
        this.timeMillis = timeMillis;
    }
}
