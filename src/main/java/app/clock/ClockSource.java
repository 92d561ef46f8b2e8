package app.clock;

/** The wall clock a journey cache reads its expiry times from; the kind names its user. */
public final class ClockSource {
    public final int kind;

    public ClockSource(int kind) {
        this.kind = kind;
    }
}
