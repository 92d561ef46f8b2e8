/*
 * Shows a message card on the sport home fragment reached through the handler's target, passing
 * the value q returns for one of two ids. Mode 0 uses 2131821126 and any other mode uses
 * 2131821125.
 */
package app.ui4;

import app.intercom.JsonResponseHandler;

public final class ToastRunnable implements Runnable
{
    public final int kind;
    public final JsonResponseHandler handler;
    public final long generation;

    public ToastRunnable(JsonResponseHandler handler, long generation, int mode)
    {
        this.kind = mode;
        this.handler = handler;
        this.generation = generation;
    }

    @Override public final void run()
    {
        switch (this.kind)
        {
            case 0:
                SportHomeFragment f = (SportHomeFragment)this.handler.target;
                // A result for an older weatherGen is dropped, so a late response cannot overwrite a
                // newer message.
                if (this.generation != f.weatherGen) return;
                String summary = f.q(2131821126);
                f.showMessageCard(summary);
                break;
            default:
                SportHomeFragment h = (SportHomeFragment)this.handler.target;
                // The default branch applies the same weatherGen check as case 0 before changing
                // the card.
                if (this.generation != h.weatherGen) return;
                String widgetText = h.q(2131821125);
                h.showMessageCard(widgetText);
        }
    }
}
