package app.workout;

/** Hears when voice sessions start (true) or the last one ends (false); kept in SessionRegistry.listeners. */
public interface ResultListener {
    void onResult(boolean active);
}
