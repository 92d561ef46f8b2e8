package app.coach;

import app.events.Encoding;
import app.events.Event;

/** What sends a transport's events: the runtime that made the transport. */
public interface TransportInternal {
    /** Stores the event for context, its payload made into bytes of encoding by transformer, and schedules its upload. */
    void send(TransportContext context, String transportName, Encoding encoding, Object transformer, Event event);
}
