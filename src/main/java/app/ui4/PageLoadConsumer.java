package app.ui4;

import app.plan.CoachProposal;
import work.scheduler.TimedCallback;

import java.util.function.Consumer;

/**
 * Forwards each proposal with the captured page id; presenter.owner must be a CoachChatFragment or the
 * cast fails.
 */
public final class PageLoadConsumer implements Consumer<CoachProposal> {
        public final TimedCallback presenter;
        public final long pageId;
        public PageLoadConsumer(TimedCallback presenter, long itemId) {
            this.presenter = presenter;
            this.pageId = itemId;
        }
        @Override
        public final void accept(CoachProposal coachChatAction) {
            ((CoachChatFragment) presenter.getOwner()).handleAction(coachChatAction, pageId);
        }
    }
