package app.session;

import app.workout.VoiceCoachSession;

/**
 * For kind 0, apiService may be null and then nothing happens. Other kinds read coachApi.calls
 * with no null check.
 */
public final class CallCancelListener extends k4.r_2 {
    /**
     * 0：source 为 ApiClient；其他：source 为 VoiceCoachSession。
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
    public final void a(o4.i call) {
        switch (this.kind) {
            case 0 -> {
                    CallRegistry registry = ((ApiClient)source).apiService;
                    if (registry != null) {
                        // A call with no registered entry is ignored.
                        k4.i okCall = (k4.i) registry.calls.get(call);
                        if (okCall != null) {
                            ((o4.i) okCall).d();
                        }
                    }
                }
            default -> {
                    k4.i okCall = (k4.i) ((VoiceCoachSession)source).coachApi.calls.get(call);
                    if (okCall != null) {
                        ((o4.i) okCall).d();
                    }
                }
        }
    }
}
