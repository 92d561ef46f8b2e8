package app.route;

public final class RouteRecord {
        public final String id;
        public final String name;
        public final String sourceUrl;
        public final String localPath;
        public final boolean downloaded;
        public final boolean verified;
        public final long timestampMs;
        public final double distance;
        public final double ascent;
        public final double descent;
        public final double score;
        public final int pointCount;
        public final int segmentCount;
        public final boolean favorite;
        public final boolean hidden;
        public final String note;

        /**
         * Parameter order differs from field order: timestampMs follows descent, and score comes
         * last. Values are stored unchecked.
         */
        public RouteRecord(String id, String name, String sourceUrl, String localPath,
                     boolean downloaded, boolean verified, double distance, double ascent,
                     double descent, long timestampMs, int pointCount, int segmentCount,
                     boolean favorite, boolean hidden, String note, double score) {
            this.id = id;
            this.name = name;
            this.sourceUrl = sourceUrl;
            this.localPath = localPath;
            this.downloaded = downloaded;
            this.verified = verified;
            this.distance = distance;
            this.ascent = ascent;
            this.descent = descent;
            this.timestampMs = timestampMs;
            this.pointCount = pointCount;
            this.segmentCount = segmentCount;
            this.favorite = favorite;
            this.hidden = hidden;
            this.note = note;
            this.score = score;
        }
    }
