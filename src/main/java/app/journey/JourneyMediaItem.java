/*
 * Holds one journey media entry in a single shape, built either from a legacy PhotoInfo or from a
 * stored JourneyRecord, so the screen can list both together. The "photo:" and "media:" key
 * prefixes keep keys from the two sources distinct. The photo constructor fixes gestureId and the
 * MIME type to constants and sets the counters to zero, while the record constructor copies every
 * field as stored.
 */
package app.journey;

import app.codec.PhotoInfo;

public final class JourneyMediaItem {
    public final String mediaKey;
    public final String sessionId;
    public final String gestureId;
    public final String relativeWidth;
    public final long capturedAt;
    public final long relativeHeight;
    public final long sensorCounter;
    public final long recordedAt;
    public final long captureSequence;
    public final long legacySequence;
    public final Double mediaSequence;
    public final Double selectedSequence;
    public final Float mediaId;

    public JourneyMediaItem(PhotoInfo photo) {
        // Prefix separates photo keys from record keys, so selection sets keyed by mediaKey never
        // mix the two.
        mediaKey = "photo:" + photo.photoId;
        sessionId = photo.activityKey;
        gestureId = "legacy_unknown";
        // relativeWidth holds the MIME type; photos are always JPEG, so isVideo is false for them.
        relativeWidth = "image/jpeg";
        capturedAt = photo.runKey;
        relativeHeight = photo.runId;
        sensorCounter = 0;
        recordedAt = photo.timestamp;
        captureSequence = 0;
        legacySequence = 0;
        mediaSequence = photo.latitude;
        selectedSequence = photo.longitude;
        mediaId = photo.accuracy;
    }

    public JourneyMediaItem(JourneyRecord record) {
        mediaKey = "media:" + record.key;
        sessionId = record.sessionId;
        gestureId = record.gestureId;
        relativeWidth = record.relativeWidth;
        capturedAt = record.capturedAt;
        relativeHeight = record.relativeHeight;
        sensorCounter = record.sensorCounter;
        recordedAt = record.recordedAt;
        captureSequence = record.captureSequence;
        legacySequence = record.legacySequence;
        mediaSequence = record.mediaSequence;
        selectedSequence = record.selectedSequence;
        mediaId = record.mediaId;
    }

    /**
     * Only the exact string "video/mp4" counts as video.
     */
    public final boolean isVideo() { return "video/mp4".equals(relativeWidth); }
}
