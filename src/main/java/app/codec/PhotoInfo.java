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
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }
}
