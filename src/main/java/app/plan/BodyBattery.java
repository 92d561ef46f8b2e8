package app.plan;

/** A cached body battery reading (1..100) as the sport home reads it from the watch cache. */
public final class BodyBattery {
    public final int value;

    public BodyBattery(int value) {
        this.value = value;
    }
}
