package app.route;

/**
 * The answer to one navigation command, sent back to the screen that asked.
 */
public final class CommandReceipt {
    public final String commandId;
    public final boolean accepted;
    public final boolean success;
    public final String message;
    public final long revision;
    public final boolean duplicate;

    public CommandReceipt(String commandId, boolean accepted, boolean success, String message, long revision, boolean duplicate) {
        this.commandId = commandId;
        this.accepted = accepted;
        this.success = success;
        this.message = message;
        this.revision = revision;
        this.duplicate = duplicate;
    }
}
