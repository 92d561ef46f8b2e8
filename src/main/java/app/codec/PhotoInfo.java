package app.codec;

/**
 * One run photo as PhotoStore keeps it: ids, the run it belongs to, when and where it was taken,
 * and the JPEG bytes when they were asked for.
 */
public final class PhotoInfo {
    public final String photoId;
    public final String ownerId;
    public final long runKey;
    public final long runId;
    public final String activityKey;
    public final long timestamp;
    public final Double latitude;
    public final Double longitude;
    public final Float accuracy;
    public final byte[] image;
    /** The names the photo gallery reads: the run's start, the time taken, the stored id and the run label. */
    public final long startedAtMs;
    public final long takenAt;
    public final String photoPath;
    public final String runLabel;

    public PhotoInfo(String photoId, String ownerId, long runKey, long runId, String activityKey, long timestamp,
                     Double latitude, Double longitude, Float accuracy, byte[] image) {
        this.photoId = photoId;
        this.ownerId = ownerId;
        this.runKey = runKey;
        this.runId = runId;
        this.activityKey = activityKey;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.image = image;
        this.startedAtMs = runId;
        this.takenAt = timestamp;
        this.photoPath = photoId;
        this.runLabel = activityKey;
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }
}
