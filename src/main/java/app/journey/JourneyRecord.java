package app.journey;

import app.intercom.CallbackDispatcher;

public final class JourneyRecord {
    public final String id, name, mimeType, sourcePath, trackPayload; public final long startTime, endTime, createdAt, sizeBytes, durationMs, trackTimestamp;
    public final Double latitude, longitude; public final Float accuracy; public final byte[] thumbnail;

    public JourneyRecord(String id, String name, long startTime, long endTime, String mimeType, String sourcePath,
            long createdAt, long sizeBytes, long durationMs, Double latitude, Double longitude, Float accuracy,
            CallbackDispatcher track, boolean keepThumb) {
        this.id = id; this.name = name; this.startTime = startTime; this.endTime = endTime; this.mimeType = mimeType; this.sourcePath = sourcePath;
        this.createdAt = createdAt; this.sizeBytes = sizeBytes; this.durationMs = durationMs; this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy;
        // The track's payload must be a String, otherwise the cast throws.
        this.trackPayload = (String) track.payload; this.trackTimestamp = track.timestamp;
        // When keepThumb is set, track.target must be a byte[]. The clone keeps later changes to
        // that array out of the record.
        this.thumbnail = keepThumb ? ((byte[]) track.target).clone() : null;
    }
}
