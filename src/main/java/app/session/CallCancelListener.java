/*
 * Propagates OkHttp cancellation: when a call is canceled, looks it up in a pending-call map and
 * cancels the call registered against it. Kind decides which object owns that map.
 */
package app.session;

import app.workout.VoiceCoachSession;

public final class CallCancelListener extends okhttp3.EventListener {
    /**
     * 0：source 为 CoachApiClient；其他：source 为 VoiceCoachSession。
     */
    public final int kind;
    public final Object source;

    public CallCancelListener(int kind, Object source) {
        super();
        this.kind = kind;
        this.source = source;
    }

    /**
     * 按请求查找已登记的调用，找到则对其调用 d()。
     */
    @Override
    public final void canceled(okhttp3.Call call) {
        switch (this.kind) {
            case 0 -> {
                    AgentSessionManager registry = ((CoachApiClient)source).apiService;
                    // If the client has no apiService, the cancellation is ignored. The map lookup
                    // also gives null for a call that was never registered, and then nothing is
                    // canceled.
                    if (registry != null) {
                        okhttp3.Call okCall = registry.pendingCalls.get(call);
                        if (okCall != null) {
                            okCall.cancel();
                        }
                    }
                }
            default -> {
                    okhttp3.Call okCall = ((VoiceCoachSession)source).coachApi.pendingCalls.get(call);
                    if (okCall != null) {
                        okCall.cancel();
                    }
                }
        }
    }
}
