/*
 * Immutable value holding one journey media entry's metadata, copied from the constructor
 * arguments plus three values taken from a CallbackDispatcher.
 */
package app.journey;

import app.intercom.CallbackDispatcher;

public final class JourneyRecord {
    public final String key, ownerNamespace, sessionId, gestureId, relativeWidth; public final long capturedAt, relativeHeight, sensorCounter, recordedAt, captureSequence, legacySequence;
    public final Double mediaSequence, selectedSequence; public final Float mediaId; public final byte[] bytes;

    public JourneyRecord(String key, String ownerNamespace, long capturedAt, long relativeHeight, String sessionId, String gestureId,
            long sensorCounter, long recordedAt, long captureSequence, Double mediaSequence, Double selectedSequence, Float mediaId,
            CallbackDispatcher track, boolean keepThumb) {
        this.key = key; this.ownerNamespace = ownerNamespace; this.capturedAt = capturedAt; this.relativeHeight = relativeHeight; this.sessionId = sessionId; this.gestureId = gestureId;
        this.sensorCounter = sensorCounter; this.recordedAt = recordedAt; this.captureSequence = captureSequence; this.mediaSequence = mediaSequence; this.selectedSequence = selectedSequence; this.mediaId = mediaId;
        // track.payload must be a String or the cast throws ClassCastException; legacySequence is
        // taken from the dispatcher's timestamp, not from an argument.
        this.relativeWidth = (String) track.payload; this.legacySequence = track.timestamp;
        // With keepThumb, track.target must be a byte array, and it is cloned so later changes to
        // the dispatcher's array do not reach the record; otherwise bytes is null.
        this.bytes = keepThumb ? ((byte[]) track.target).clone() : null;
    }
}
