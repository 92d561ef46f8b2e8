/*
 * Issues at most one in-flight ticket at a time and numbers each one with a rising sequence; every
 * method synchronizes on the instance.
 */
package app.route;

import com.example.relay_apk.ui.DeviceListCallback;

import java.util.UUID;

public final class TicketSequencer {
    public final String sessionId = UUID.randomUUID().toString();
    public long sequence;
    public long lastSequence;
    public boolean inFlight;
    public boolean confirmed;
    public long confirmedSequence = Long.MIN_VALUE;

    public synchronized DeviceListCallback acquireTicket(long generation) {
        if (inFlight) return null;
        // Once a ticket for this generation has been confirmed, later calls return a cached ticket
        // without bumping the sequence.
        if (confirmed && confirmedSequence == generation) {
            return new DeviceListCallback(sessionId, generation, sequence, true);
        }
        inFlight = true;
        sequence++;
        lastSequence = sequence;
        return new DeviceListCallback(sessionId, generation, sequence, false);
    }

    public synchronized void confirmTicket(DeviceListCallback ticket) {
        // Ignores cached tickets, calls made when nothing is in flight, and any ticket whose
        // timestamp is not the last issued sequence.
        if (ticket.fromCache || !inFlight || lastSequence != ticket.timestamp) {
            return;
        }
        confirmed = true;
        confirmedSequence = ticket.requestId;
        inFlight = false;
    }

}
