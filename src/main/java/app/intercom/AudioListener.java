package app.intercom;

/** Told when the voice intercom starts or stops holding the phone's audio (busy true while it does). */
public interface AudioListener {
    default void onBusyChanged(boolean busy) {
        onResult(busy);
    }

    default void onResult(boolean busy) {
    }
}
