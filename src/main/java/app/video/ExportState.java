package app.video;

/**
 * One step of a share-video export: the stage (1 reading, 2 ready, 3 loading the map, 4 encoding,
 * 5 done, 6 failed), the percent done and the message shown.
 */
public final class ExportState {
    public final int stage;
    public final int progress;
    public final String message;

    public ExportState(int stage, int progress, String message) {
        this.stage = stage;
        this.progress = progress;
        this.message = message;
    }
}
