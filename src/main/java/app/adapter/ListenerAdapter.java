package app.adapter;

import app.ble.PairingState;
import app.ble.StatusListener2;

/** Hands pairing states on to the wrapped listener (kind 1: system pairing of a heart-rate device). */
public final class ListenerAdapter implements StatusListener2 {
    public final int kind;
    public final StatusListener2 listener;

    public ListenerAdapter(int kind, StatusListener2 listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onStatusChanged(PairingState state, String message) {
        listener.onStatusChanged(state, message);
    }
}
