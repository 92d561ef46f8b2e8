/*
 * Function that reads one long key from a record, with kind choosing both the record class and the
 * field. Kinds 1 and 2 prefer recordedAt and fall back to sensorCounter. Kinds 5 and 6 read the id
 * and the epoch-millisecond timestamp of a location point. Any kind above 6 reads a SyncAck
 * revision.
 */
package app.plan;

import com.example.relay_apk.db.LocationPointEntity;

import java.util.function.ToLongFunction;

import app.codec.PhotoInfo;
import app.journey.JourneyMediaItem;
import app.journey.JourneyRecord;
import app.jalvenor.JalvenorSummary;
import app.plan.SyncAck;
import app.upload.AckRequest;

/** Extracts a long key from one of several record types, selected by {@code kind}. */
public final class LongKeyExtractor implements ToLongFunction {
    public final int kind;

    public LongKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object o) {
        switch (kind) {
            case 0:
                return ((AckRequest) o).revision;
            case 1:
                {
                    JourneyRecord item = (JourneyRecord) o;
                    long duration = item.recordedAt;
                    // A recordedAt of zero or below counts as missing, so recordedAt 0 with
                    // sensorCounter 42 yields 42.
                    return duration <= 0L ? item.sensorCounter : duration;
                }
            case 2:
                {
                    JourneyMediaItem item = (JourneyMediaItem) o;
                    long importedAt = item.recordedAt;
                    return importedAt <= 0L ? item.sensorCounter : importedAt;
                }
            case 3:
                return ((PhotoInfo) o).timestamp;
            case 4:
                return ((JalvenorSummary) o).time;
            case 5:
                return ((LocationPointEntity) o).getId();
            case 6:
                return ((LocationPointEntity) o).getTsEpochMs();
            default:
                return ((SyncAck) o).revision;
        }
    }
}
