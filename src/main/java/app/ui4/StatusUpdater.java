/*
 * Fills the sport home fragment's empty state with four values from q. It does this only while the
 * generation captured at construction still equals the fragment's growthGen, so a result from an
 * earlier request is dropped. Mode 0 and every other mode pass the same first, third and fourth
 * ids and differ only in the second: 2131821119 for mode 0 and 2131821117 otherwise.
 */
package app.ui4;

public final class StatusUpdater implements Runnable
{
    public final int kind;
    public final JsonResponseCallback callback;
    public final long generation;

    public StatusUpdater(JsonResponseCallback callback, long generation, int mode)
    {
        this.kind = mode;
        this.callback = callback;
        this.generation = generation;
    }

    @Override
    public final void run()
    {
        switch (this.kind)
        {
            case 0:
                SportHomeFragment f = (SportHomeFragment)this.callback.host;
                if (this.generation != f.growthGen) return;

                String summary = f.q(2131821116);
                String description = f.q(2131821119);
                String learnUrl = f.q(2131821107);
                String buttonText = f.q(2131821118);

                f.showEmptyState(summary, description, learnUrl, buttonText);

                break;
            default:
                SportHomeFragment h = (SportHomeFragment)this.callback.host;
                if (this.generation != h.growthGen) return;

                String widgetText = h.q(2131821116);
                String dailyResponseCtrl = h.q(2131821117);
                String responseCtrl = h.q(2131821107);
                String scheduleCtrl = h.q(2131821118);

                h.showEmptyState(widgetText, dailyResponseCtrl, responseCtrl, scheduleCtrl);
        }
    }
}
