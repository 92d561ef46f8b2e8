/*
 * Runnable that acts on the target of a DelayedAction according to kind. Kind 0 makes an
 * update-state claim using the ticket as the epoch, with no update attached. Any other kind clears
 * the ticket form's inputs and request identifiers, ends its submitting state, shows a message
 * containing the ticket number and loads more entries.
 */
package app.lock;

import app.achievements.WeeklyDraftHolder;
import app.intercom.DelayedAction;
import app.ui4.TicketFragment;

public final class FeedbackRunnable implements Runnable {
	public final Object target;
	public final long ticket;
	public final int kind;

	public FeedbackRunnable(final Object target, final long ticket, final int kind) {
		this.kind = kind;
		this.target = target;
		this.ticket = ticket;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				((UpdatePromptManager) ((DelayedAction) this.target).target).state.claim(this.ticket, null);
				break;
			}
			default: {
				final WeeklyDraftHolder weeklyDraftHolder = (WeeklyDraftHolder) ((DelayedAction) this.target).target;
				((TicketFragment) weeklyDraftHolder.weekStart).bodyInput.setText("");
				((TicketFragment) weeklyDraftHolder.weekStart).contactInput.setText("");
				final TicketFragment ticketFragment = (TicketFragment) weeklyDraftHolder.weekStart;
				ticketFragment.requestId = null;
				ticketFragment.requestFingerprint = null;
				((TicketFragment) weeklyDraftHolder.weekStart).setSubmitting(false);
				((TicketFragment) weeklyDraftHolder.weekStart).showError("已收到你的反馈 · 工单号 #" + this.ticket + " · 可在下方查看处理进度");
				((TicketFragment) weeklyDraftHolder.weekStart).loadMore();
				break;
			}
		}
	}
}
