package app.video;

/**
 * Worker step that would load the real base map behind a route preview. This edition has no map
 * service for share videos (MapExportViewModel.prepareMap gives none), so the preview request
 * ends as failed with the matching message, if it is still the current one.
 */
public final class RecordPostTask implements Runnable {
    public final MapExportViewModel owner;
    public final VideoRecord record;
    public final long request;
    public final String sourceKey;

    public RecordPostTask(MapExportViewModel owner, VideoRecord record, long request, String sourceKey) {
        this.owner = owner;
        this.record = record;
        this.request = request;
        this.sourceKey = sourceKey;
    }

    @Override
    public void run() {
        owner.mainHandler.post(() -> {
            if (!owner.isCurrentRequest(request)) return;
            owner.loadingPreview = false;
            owner.state.setValue(new ExportState(6, 0, MapExportViewModel.describeError(new java.io.IOException("地图服务未配置，请检查地图设置"))));
        });
    }
}
