/*
 * Timer task posted by RecordingController. Kind 0 is the 1.5 s fallback after a stop request;
 * other kinds are the 3 s start timer. Each ends the session with its own reason, but only while
 * the session is still current, so a timer that fires after the session ended does nothing.
 */
package app.device;

public final class StopRecordingTask implements Runnable {
    public final int kind;

    public final RecordingController controller;

    public final RecordingSession session;

    public StopRecordingTask(RecordingController controller, RecordingSession session, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Reached when the glasses never confirmed the stop within 1.5 s.
            case 0: { RecordingController controller = this.controller; RecordingSession session = this.session; if (controller.isCurrent(session)) {
                        controller.stop(session, "眼镜未确认停止录音，请重新连接后重试");
                    } return; }
            default: { RecordingSession session = this.session; RecordingController controller = this.controller; if (controller.isCurrent(session)) {
                        controller.stop(session, "眼镜录音未启动，请重新连接后重试");
                    } return; }
        }
    }
}
