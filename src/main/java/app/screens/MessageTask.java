package app.screens;

import app.ui4.TicketFragment;

/** Kind 19: the ticket form is open again and shows why the submit was not confirmed. */
public final class MessageTask implements Runnable {
    public final TicketFragment fragment;
    public final int kind;
    public final String message;

    public MessageTask(TicketFragment fragment, int kind, String message) {
        this.fragment = fragment;
        this.kind = kind;
        this.message = message;
    }

    @Override
    public void run() {
        fragment.setSubmitting(false);
        fragment.showError(message);
    }
}
