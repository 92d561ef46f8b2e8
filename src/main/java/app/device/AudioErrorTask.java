/*
 * Handler task that ends a glasses recording on an audio event. Kind 0 asks the controller for a
 * graceful stop of the session's request. Kinds 1, 2 and any other value end the session at once,
 * each with its own user-facing reason.
 */
package app.device;

import androidx.appcompat.app.u_2;

public final class AudioErrorTask implements Runnable {
    public final int kind;

    public final u_2 owner;

    public final RecordingSession session;

    public AudioErrorTask(u_2 owner, RecordingSession session, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void run() {
        // Every branch reads the controller by casting owner's c field to RecordingController.
        switch (kind) {
            case 0: { ((RecordingController) owner.c).requestStop(session.device); return; }
            // The isCurrent check makes a task that fires after the session ended, or after a
            // newer session began, do nothing.
            case 1: { u_2 owner = this.owner; RecordingSession session = this.session; RecordingController controller = (RecordingController) owner.c; if (controller.isCurrent(session)) {
                        controller.stop(session, "眼镜音频分片无效，请重新连接后重试");
                    } return; }
            case 2: { u_2 owner = this.owner; RecordingSession session = this.session; RecordingController controller = (RecordingController) owner.c; if (controller.isCurrent(session)) {
                        controller.stop(session, "眼镜音频积压超出上限，请重新连接后重试");
                    } return; }
            default: { u_2 owner = this.owner; RecordingSession session = this.session; RecordingController controller = (RecordingController) owner.c; if (controller.isCurrent(session)) {
                        controller.stop(session, "眼镜录音失败，请重新连接后重试");
                    } return; }
        }
    }
}
