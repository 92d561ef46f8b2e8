package routeProgressM;

import java.util.List;

/** The dropped-event counts of one log source. */
public final class DropGroup {
    public final String logSource;
    public final List<DropRecord> records;

    public DropGroup(String logSource, List<DropRecord> records) {
        this.logSource = logSource;
        this.records = records;
    }
}
