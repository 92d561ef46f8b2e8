/*
 * Reports a stale or failed MapExportViewModel request through a MessageSink, acting only while
 * the captured timestamp is still current. Kind 0 only sends a message; other kinds also clear the
 * saving flag, even for stale requests, and publish ExportState(5, 100, ...).
 */
package app.video;

import com.example.relay_apk.ui.MessageSink;

public final class StatusTask implements Runnable {
    public final int kind;
    public final MapExportViewModel owner;
    public final long timestamp;
    public final MessageSink callback;

    public StatusTask(MapExportViewModel owner, long timestamp, MessageSink callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (owner.isCurrentRequest(timestamp)) {
                    callback.onMessage("记录或账号已变化，请重新生成视频。");
                }
                break;
            default:
                owner.saving = false;
                if (owner.isCurrentRequest(timestamp)) {
                    owner.state.setValue(new ExportState(5, 100, "保存未完成，请重新尝试。"));
                    callback.onMessage("保存未完成，请重新尝试。");
                }
                break;
        }
    }
}
