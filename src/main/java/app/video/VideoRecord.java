/*
 * Immutable, validated snapshot of one activity record for video rendering. The constructor
 * rejects missing identity, bad point or photo lists and a bad brand image. It normalizes text
 * with trimText, maps invalid numbers to NaN or -1, and stores copied lists as unmodifiable views
 * and cloned byte arrays. The two query methods scan the points for an elevation span and for
 * same-segment movement.
 */
package app.video;

import com.example.relay_apk.ui.RunShareHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoRecord {
    public final String recordId;
    public final String userId;
    public final String videoTitle;
    public final String sportType;
    public final String dateText;
    public final long pausedMillis;
    public final String endText;
    public final double distance;
    public final long startTimeMillis;
    public final double maxSpeed;
    public final List<RoutePoint> points;
    public final List<VideoPhoto> photos;
    public final boolean hidden;
    public final String mapStyle;
    public final byte[] brandImage;

    public VideoRecord(
            final String recordId,
            final String userId,
            final String videoTitle,
            final String sportType,
            final String dateText,
            final double distance,
            final long startTimeMillis,
            final double maxSpeed,
            final List points,
            final List photos,
            final boolean hidden,
            final String mapStyle,
            final byte[] brandImage,
            final long pausedMillis,
            final String endText
    ) {
        if (recordId == null || recordId.isEmpty() || userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("missing_video_record_identity");
        }
        this.recordId = recordId;
        this.userId = userId;
        this.videoTitle = trimText(videoTitle, "运动记录");
        this.sportType = trimText(sportType, "运动");
        this.dateText = trimText(dateText, "日期未知");
        // Negative paused time is clamped to 0.
        this.pausedMillis = Math.max(0, pausedMillis);
        this.endText = trimText(endText, "结束时间未知");
        // Unknown distance is NaN; 0 is kept, negative or infinite values are not.
        this.distance = Double.isFinite(distance) && distance >= 0 ? distance : Double.NaN;
        // -1 marks an unknown start time.
        this.startTimeMillis = startTimeMillis >= 0 ? startTimeMillis : -1;
        // Speed must be strictly positive, so 0 becomes NaN here, unlike distance.
        this.maxSpeed = Double.isFinite(maxSpeed) && maxSpeed > 0 ? maxSpeed : Double.NaN;
        // A null points list becomes empty; the copy keeps later changes to the caller's list out
        // of this record.
        final List copiedPoints = points == null
                ? Collections.emptyList() : new ArrayList(points);
        if (copiedPoints.size() > 100_000 || copiedPoints.contains(null)) {
            throw new IllegalArgumentException("invalid_public_video_points");
        }
        this.points = Collections.unmodifiableList(copiedPoints);
        // Unlike points, photos may not be null: the ArrayList constructor then throws
        // NullPointerException.
        final List copiedPhotos = new ArrayList(photos);
        if (copiedPhotos.size() > 4 || copiedPhotos.contains(null)) {
            throw new IllegalArgumentException("invalid_video_photos");
        }
        this.photos = Collections.unmodifiableList(copiedPhotos);
        this.hidden = hidden;
        this.mapStyle = RunShareHelper.firstNormalizedDevice(mapStyle);
        // A brand image is optional, but when given it must hold 1 to 262144 bytes.
        if (brandImage != null && (brandImage.length == 0 || brandImage.length > 256 * 1024)) {
            throw new IllegalArgumentException("invalid_brand_image");
        }
        this.brandImage = brandImage == null ? null : brandImage.clone();
    }

    /**
     * Blank or null input gives the fallback; otherwise control characters become spaces, the
     * result is trimmed and cut to 100 UTF-16 units, so a tab, "Morning", a newline, "Run" and a
     * trailing space yield "Morning Run".
     */
    public static String trimText(final String value, final String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        final String clean = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return clean.substring(0, Math.min(100, clean.length()));
    }

    /**
     * True only when two neighbouring points in one segment both have finite elevation and the
     * range over all finite elevations is at least 1.0; for one segment at 10.0, 10.4 and 11.2 the
     * range 1.2 passes, while 10.0 and 10.6 give 0.6 and fail.
     */
    public final boolean hasElevationSpan() {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        boolean sameSegmentElevation = false;
        for (int index = 0; index < points.size(); index++) {
            final RoutePoint point = (RoutePoint) points.get(index);
            final Double value = point.elevation;
            if (value != null && Double.isFinite(value)) {
                low = Math.min(low, value);
                high = Math.max(high, value);
                if (index > 0) {
                    final RoutePoint previous = (RoutePoint) points.get(index - 1);
                    final Double previousValue = previous.elevation;
                    sameSegmentElevation |= previous.segmentId == point.segmentId
                            && previousValue != null
                            && Double.isFinite(previousValue);
                }
            }
        }
        return sameSegmentElevation && high - low >= 1.0;
    }

    /**
     * Returns true at the first neighbouring pair that shares a segmentId but differs in latitude
     * or longitude; fewer than two points, identical neighbours, or pairs across segments give
     * false.
     */
    public final boolean hasSegmentBreak() {
        if (points.size() < 2) {
            return false;
        }
        for (int index = 1; index < points.size(); index++) {
            final RoutePoint previous = (RoutePoint) points.get(index - 1);
            final RoutePoint current = (RoutePoint) points.get(index);
            if (previous.segmentId == current.segmentId
                    && (previous.latitude != current.latitude
                    || previous.longitude != current.longitude)) {
                return true;
            }
        }
        return false;
    }
}
