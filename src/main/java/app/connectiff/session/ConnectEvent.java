package app.connectiff.session;

/**
 * A session control from the watch (event "session_control"): the session it targets, the ready
 * nonce and hello id it answers, the action (start, pause, resume or stop) with its sequence, and
 * for a start the sport, workout type and whether it is indoor.
 */
public final class ConnectEvent {
    public final String sessionId;
    public final String readyNonce;
    public final String helloId;
    public final String controlAction;
    public final long controlSeq;
    public final String activityCode;
    public final String workoutType;
    public final boolean indoor;

    public ConnectEvent(String sessionId, String readyNonce, String helloId, String controlAction, long controlSeq,
                        String activityCode, String workoutType, boolean indoor) {
        this.sessionId = sessionId;
        this.readyNonce = readyNonce;
        this.helloId = helloId;
        this.controlAction = controlAction;
        this.controlSeq = controlSeq;
        this.activityCode = activityCode;
        this.workoutType = workoutType;
        this.indoor = indoor;
    }
}
