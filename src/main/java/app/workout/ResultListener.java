package app.workout;

/**
 * Hears when voice sessions start (true) or the last one ends (false); kept in SessionRegistry.listeners.
 * As an AudioListener it also hears the intercom take (true) and give back (false) the phone's audio.
 */
public interface ResultListener extends app.intercom.AudioListener {
    void onResult(boolean active);
}
