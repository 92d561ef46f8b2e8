package app.dispatch;

import app.coach.TransportContext;
import app.sync.GuardedSection;

/** Offline: the next upload try of a context is scheduled, under the store's guard. */
public final class DialogHelper implements GuardedSection {
    public final RelayTaskRunner runner;
    public final TransportContext context;
    public final int attempt;

    public DialogHelper(RelayTaskRunner runner, TransportContext context, int attempt) {
        this.runner = runner;
        this.context = context;
        this.attempt = attempt;
    }

    @Override
    public Object execute() {
        runner.retryHandler.schedule(context, attempt + 1, false);
        return null;
    }
}
