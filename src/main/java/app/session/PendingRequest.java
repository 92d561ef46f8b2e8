package app.session;

/** A request relayed to a {@link CompletionListener}. */
public final class PendingRequest {
}
