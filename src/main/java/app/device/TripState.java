/*
 * Holds the navigation state of one bound trip: trip, route and device token, the chosen cue name
 * and tag, the latest accepted cue and route segments, and a cached payload. Every method except
 * withinWindow is synchronized on the instance, so each check and update happens as one step.
 * bindTrip must succeed first, since the other updating methods start by matching trip and route,
 * and acceptCue further needs setRoute to have set the cue name and tag.
 */
package app.device;

import com.example.relay_apk.ui.RunDetailPresenter;

public final class TripState {
    /**
     * Age limit for cues: acceptCue refuses, and buildCue drops, a cue observed longer ago than
     * this.
     */
    private static final long ROUTE_TTL_MS = 15_000L;
    private static final long ROUTE_PREMOUNT_MS = 10_000L;

    public String tripId;
    public String routeId;
    public String deviceToken;
    public String cueName;
    public String cueTag;
    public NavigationCue currentCue;
    public HudRoute bestSegment;
    public HudRoute latestSegment;
    public long lastCueTime;
    public String payload;
    public long payloadDeadline;
    public long payloadTime;
    public long version;
    public boolean flushed;
    public String pointer;
    public String label;
    public boolean bound;
    public boolean flipped;

    public static boolean withinWindow(long now, long observedAt, long windowMs) {
        // Times ahead of now fail too; e.g. with window 15000 and observedAt 1000, now from 1000
        // through 16000 passes.
        return now >= observedAt && now - observedAt <= windowMs;
    }

    public final synchronized String getRouteId() {
        return routeId;
    }

    public final synchronized boolean bindTrip(String requestedTripId,
                                               String requestedRouteId,
                                               String requestedDeviceToken) {
        // The device token must name a sport type known to RunDetailPresenter.
        if (!NavigationCue.isValidText(requestedTripId)
                || !NavigationCue.isValidText(requestedRouteId)
                || RunDetailPresenter.forSportType(requestedDeviceToken) == null) {
            return false;
        }
        // A different trip or route wipes all state first; the same pair changes nothing and only
        // reports whether the token equals the stored one.
        if (!matchesTrip(requestedTripId, requestedRouteId)) {
            reset();
            bound = true;
            tripId = requestedTripId;
            routeId = requestedRouteId;
            deviceToken = requestedDeviceToken;
            return true;
        }
        return deviceToken.equals(requestedDeviceToken);
    }

    public final synchronized void reset() {
        version++;
        pointer = label = payload = deviceToken = routeId = tripId = null;
        cueName = cueTag = null;
        currentCue = null;
        bestSegment = latestSegment = null;
        flipped = false;
        // -1 lets a first cue with sequence 0 pass the ordering check in acceptCue.
        lastCueTime = -1;
        payloadDeadline = payloadTime = 0;
        flushed = false;
    }

    public final synchronized String getPayloadIfFresh(long now) {
        // Example: a payload observed at 5000 is returned for now 5000 through 15000 and null
        // outside that range.
        return withinWindow(now, payloadTime, ROUTE_PREMOUNT_MS)
                ? payload : null;
    }

    public final synchronized boolean hasTrip() {
        return tripId != null;
    }

    public final synchronized boolean hasRouteName() {
        return cueName != null;
    }

    public final synchronized boolean matchesTrip(String requestedTripId,
                                                  String requestedRouteId) {
        return tripId != null
                && tripId.equals(requestedTripId)
                && routeId.equals(requestedRouteId);
    }

    public final synchronized NavigationCue buildCue(long now) {
        // Without a latest segment there is nothing to merge, so the stored cue is returned
        // unchanged while within the TTL.
        if (currentCue == null || latestSegment == null) {
            synchronized (this) {
                return currentCue != null && withinWindow(
                        now, currentCue.observedAt, ROUTE_TTL_MS)
                        ? currentCue : null;
            }
        }

        // Guidance fields are kept only while both the cue and the merged
        // segment are fresh.
        boolean current = withinWindow(now, currentCue.observedAt, ROUTE_TTL_MS);
        // The last argument is true only when the cue is current and carries its own segment.
        HudRoute merged = latestSegment.mergeWith(bestSegment, now,
                current && currentCue.segment != null);
        boolean fresh = current && merged.isFresh(now);
        // Example: a cue 20 s old is not fresh, so the copy keeps ids, sequence and returning but
        // has empty instruction, NaN distance and speed and guidanceOn false, which makes
        // buildSummary show the paused text.
        return new NavigationCue(currentCue.cueId, currentCue.routeId,
                currentCue.sequence, currentCue.observedAt,
                fresh ? currentCue.instruction : "",
                fresh ? currentCue.distanceM : Double.NaN,
                fresh ? currentCue.speedMps : Double.NaN,
                fresh && currentCue.offRoute, currentCue.returning,
                fresh && currentCue.guidanceOn, merged);
    }

    public final synchronized String getTripId() {
        return tripId;
    }

    public final synchronized boolean updatePayload(String requestedTripId,
                                                    String requestedRouteId,
                                                    String requestedDeviceToken,
                                                    String requestedPayload,
                                                    long observedAt,
                                                    boolean flushedPayload) {
        // A match guarantees deviceToken is set. Payloads must not go back in time: an equal
        // observedAt replaces the stored one, an earlier one is refused once a payload exists.
        if (!matchesTrip(requestedTripId, requestedRouteId)
                || !deviceToken.equals(requestedDeviceToken)
                || requestedPayload == null
                || requestedPayload.length() > 32_768
                || observedAt < 0
                || (payload != null && observedAt < payloadTime)) {
            return false;
        }
        payload = requestedPayload;
        payloadTime = observedAt;
        // flushed only turns on here; it stays set until reset.
        flushed |= flushedPayload;
        return true;
    }

    public final synchronized boolean acceptCue(String requestedTripId,
                                                String requestedRouteId,
                                                NavigationCue cue,
                                                long now) {
        // Example: after sequence 7 was accepted, a replay of sequence 7 is refused, and so is a
        // cue whose observedAt is older than the current cue's.
        if (!matchesTrip(requestedTripId, requestedRouteId)
                || !cue.cueId.equals(cueName)
                || !cue.routeId.equals(cueTag)
                || cue.sequence <= lastCueTime
                || !withinWindow(now, cue.observedAt, ROUTE_TTL_MS)
                || (currentCue != null
                && cue.observedAt < currentCue.observedAt)) {
            return false;
        }

        HudRoute segment = cue.segment;
        if (segment != null) {
            // A segment with a new hash starts a fresh best-segment search and clears the reversal
            // flag.
            if (latestSegment != null && !segment.hash.equals(latestSegment.hash)) {
                bestSegment = null;
                flipped = false;
            }
            // A fresh segment older than the best one rejects the whole cue.
            if (segment.isFresh(now) && bestSegment != null
                    && segment.timestamp < bestSegment.timestamp) {
                return false;
            }
            // latestSegment takes even a stale segment, while bestSegment only takes fresh ones no
            // older than the current best.
            latestSegment = segment;
            if (segment.isFresh(now)
                    && (bestSegment == null
                    || segment.timestamp >= bestSegment.timestamp)) {
                bestSegment = segment;
            }
        }
        currentCue = cue;
        lastCueTime = cue.sequence;
        return true;
    }

    public final synchronized boolean resetIfOtherTrip(String requestedTripId) {
        // Returns false after wiping state bound to another trip; with no trip bound, or the same
        // one, nothing changes.
        if (tripId != null && !tripId.equals(requestedTripId)) {
            reset();
            return false;
        }
        return true;
    }

    public final synchronized boolean setRoute(String requestedTripId,
                                               String requestedRouteId,
                                               String requestedCueName,
                                               String requestedCueTag) {
        if (!matchesTrip(requestedTripId, requestedRouteId)
                || !NavigationCue.isValidText(requestedCueName)
                || !NavigationCue.isValidText(requestedCueTag)) {
            return false;
        }
        // Repeating the current name and tag keeps the accepted cue and segments.
        if (requestedCueName.equals(cueName) && requestedCueTag.equals(cueTag)) {
            return true;
        }
        cueName = requestedCueName;
        cueTag = requestedCueTag;
        // A new name or tag drops the old route's cue and segments and lets sequences start over.
        currentCue = null;
        bestSegment = latestSegment = null;
        flipped = false;
        lastCueTime = -1;
        return true;
    }

    public final synchronized boolean toggleReverse(String requestedTripId,
                                                    String requestedRouteId,
                                                    String requestedCueName,
                                                    String requestedCueTag) {
        // Reversal needs the current name and tag and at least one accepted segment; each success
        // flips the flag.
        if (!matchesTrip(requestedTripId, requestedRouteId)
                || !NavigationCue.isValidText(requestedCueName)
                || !NavigationCue.isValidText(requestedCueTag)
                || !requestedCueName.equals(cueName)
                || !requestedCueTag.equals(cueTag)
                || latestSegment == null) {
            return false;
        }
        flipped = !flipped;
        return true;
    }

    public final synchronized boolean isFlushed() {
        return flushed;
    }

}
