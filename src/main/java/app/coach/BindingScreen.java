package app.coach;

import app.events.Encoding;
import app.events.TransportProvider;

import java.util.Set;

/** Makes transports for one destination: the encodings it takes, its context and the runtime that sends (a TransportRuntime). */
public final class BindingScreen implements TransportProvider {
    public final Set<Encoding> supportedEncodings;
    public final TransportContext destination;
    public final Object transportRuntime;

    public BindingScreen(Set<Encoding> supportedEncodings, TransportContext destination, Object transportRuntime) {
        this.supportedEncodings = supportedEncodings;
        this.destination = destination;
        this.transportRuntime = transportRuntime;
    }
}
