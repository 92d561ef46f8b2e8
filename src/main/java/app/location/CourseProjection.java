package app.location;

import app.upload.StageResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The outcome of a structured workout: its status (completed, partial, aborted, skipped), the
 * results of the stages done in order, and the ids of every prescribed stage.
 */
public final class CourseProjection {
    private static final Set<String> STATUSES = Set.of("completed", "partial", "aborted", "skipped");

    public final String status;
    public final List<StageResult> stageResults;
    public final Set<String> stageIds;

    private CourseProjection(String status, List<StageResult> stageResults, Set<String> stageIds) {
        this.status = status;
        this.stageResults = stageResults;
        this.stageIds = stageIds;
    }

    /** Rejects an unknown status, a result without a prescribed stage id and a stage reported twice. */
    @SuppressWarnings("unchecked")
    public static CourseProjection create(String status, List<?> results, Set<String> stageIds) {
        if (!STATUSES.contains(status) || results == null || stageIds == null) {
            throw new IllegalArgumentException("invalid workout outcome");
        }
        HashSet<String> seen = new HashSet<>();
        for (Object item : results) {
            StageResult result = (StageResult) item;
            if (!stageIds.contains(result.stageId) || !seen.add(result.stageId)) {
                throw new IllegalArgumentException("stage result outside the prescription");
            }
        }
        return new CourseProjection(status, Collections.unmodifiableList((List<StageResult>) results),
                Collections.unmodifiableSet(new HashSet<>(stageIds)));
    }
}
