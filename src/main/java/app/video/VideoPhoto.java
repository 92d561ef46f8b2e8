/*
 * Immutable photo entry for the video: it rejects a missing id or image bytes that are empty or
 * above 4 MiB, defaults a blank title, clones the bytes, and keeps ratio only within 0..1, else
 * NaN.
 */
package app.video;

public final class VideoPhoto {
    public final String title;
    public final byte[] imageBytes;
    public final double ratio;

    public VideoPhoto(final String photoId, final String title, final byte[] imageBytes, final double ratio) {
        if (photoId == null || photoId.isEmpty() || imageBytes == null
                || imageBytes.length == 0 || imageBytes.length > 4 * 1024 * 1024) {
            throw new IllegalArgumentException("invalid_video_photo");
        }
        this.title = VideoRecord.trimText(title, "运动照片");
        this.imageBytes = imageBytes.clone();
        this.ratio = Double.isFinite(ratio) && ratio >= 0 && ratio <= 1 ? ratio : Double.NaN;
    }
}
