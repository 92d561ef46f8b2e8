package app.transport;

import app.coach.EventData;

/** A backend that transport events are sent to; it may add its own metadata to each event first. */
public interface TransportBackend {
    EventData decorate(EventData event);
}
