package app.session;

/**
 * One glasses-agent binding of the account as the coach service lists it (/coach/device-bindings):
 * accountId is the binding's id on the service, aiuiId the glasses' AIUI ID, assignedAgentId the
 * agent the service gave it, note the text shown with it and sequence its revision.
 */
public final class BindingRecord {
    public final String accountId;
    public final String aiuiId;
    public final String assignedAgentId;
    public final String note;
    public final long sequence;

    public BindingRecord(String accountId, String aiuiId, String assignedAgentId, String note, long sequence) {
        this.accountId = accountId;
        this.aiuiId = aiuiId;
        this.assignedAgentId = assignedAgentId;
        this.note = note;
        this.sequence = sequence;
    }
}
