/*
 * Applies one page of tickets from a server response to the ticket fragment. It drops the page
 * unless requestId equals the fragment's pageGeneration, so only the latest load writes to the
 * screen. It can clear the list first, then appends one card per ticket that has a positive id not
 * already shown. Finally it updates the empty-state text and decides from the page size and ids
 * whether another page exists, storing that cursor in nextCursor.
 */
package app.ui4;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.workout.ResponseCallback;
import compat.ColorResolver;
import app.text.StringFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TicketListRunnable implements Runnable
{

    public final JSONArray tickets;

    public final ResponseCallback holder;

    public final long requestId;

    public final long pageCursor;

    public final boolean clearFirst;

    public TicketListRunnable(ResponseCallback holder, long requestId, boolean clearFirst, JSONArray tickets, long pageCursor)
    {
        this.holder = holder;
        this.requestId = requestId;
        this.clearFirst = clearFirst;
        this.tickets = tickets;
        this.pageCursor = pageCursor;
    }

    @Override
    public final void run()
    {
        ResponseCallback target = holder;
        long requestId = this.requestId;
        boolean clearFirst = this.clearFirst;
        JSONArray tickets = this.tickets;
        long pageCursor = this.pageCursor;
        // The callback's target is cast to TicketFragment, and every later access goes through
        // that same object.
        TicketFragment fragment = (TicketFragment)target.target;
        long gen = fragment.pageGeneration;

        // A newer load has moved pageGeneration on, so this older result is discarded without even
        // clearing loading.
        if (requestId != gen)
            return;

        fragment.loading = false;

        if (clearFirst)
        {
            // Clearing the id set together with the views lets a fresh first page show tickets
            // that were displayed before.
            fragment.faqContainer.removeAllViews();
            ((TicketFragment)target.target).expandedItems.clear();
        }

        long maxId = 0;

        for (int i = 0; i < tickets.length(); i++)
        {
            JSONObject obj = tickets.optJSONObject(i);
            if (obj == null)
                continue;

            // Tickets with a missing or non-positive id are skipped and do not affect the cursor.
            long id = obj.optLong("id", 0);
            if (id <= 0)
                continue;

            // Keeps the last positive id in page order, even when that ticket is a duplicate; the
            // paging cursor is taken from this value.
            maxId = id;

            // add returns false for an id already shown, so overlapping pages never produce two
            // cards for one ticket.
            if (!((TicketFragment)target.target).expandedItems.add(id))
                continue;

            TicketFragment ticketFragment = ((TicketFragment)target.target);
            ViewGroup faqContainer = ticketFragment.faqContainer;

            LinearLayout item = new LinearLayout(ticketFragment.O());
            item.setOrientation(1);
            // The same 14dp padding is applied on all four sides of the card.
            int p = ticketFragment.dpToPx(14.0F);
            item.setPadding(p, p, p, p);
            item.setBackgroundResource(2131165312);

            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(-1, -2);
            itemLp.bottomMargin = ticketFragment.dpToPx(10.0F);
            item.setLayoutParams(itemLp);

            LinearLayout row = new LinearLayout(ticketFragment.O());
            // Orientation 0 is horizontal, placing the title and the status badge side by side.
            row.setOrientation(0);

            TextView title = new TextView(ticketFragment.O());
            // The title is the hash sign, the id, a dot and the subject, for example "#42 · Sync
            // fails".
            title.setText("#" + obj.optLong("id") + " · " + obj.optString("subject", ""));
            title.setTextSize(2, 13);
            title.setTypeface(null, 1);
            title.setTextColor(ColorResolver.resolve(ticketFragment.O(), 2131034925));
            // Zero width with weight 1 lets the title fill the row and leaves the badge its
            // natural width.
            title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(title);

            // A missing status counts as open; any value outside the four known ones gets the
            // default label.
            String status = obj.optString("status", "open");

            TextView badge = new TextView(ticketFragment.O());

            String statusLabel;
            switch (status)
            {
                case "open":
                    statusLabel = "待处理";
                    break;
                case "in_progress":
                    statusLabel = "处理中";
                    break;
                case "resolved":
                    statusLabel = "已处理";
                    break;
                case "closed":
                    statusLabel = "已关闭";
                    break;
                default:
                    statusLabel = "状态待更新";
                    break;
            }

            badge.setText(statusLabel);
            badge.setTextSize(2, 10);
            // Only resolved tickets use the alternative badge colour; every other status shares
            // one colour.
            int colorRes = "resolved".equals(status) ? 2131034931 : 2131034137;
            badge.setTextColor(ColorResolver.resolve(ticketFragment.O(), colorRes));

            badge.setPaddingRelative(
                    ticketFragment.dpToPx(8.0F),
                    ticketFragment.dpToPx(2.0F),
                    ticketFragment.dpToPx(8.0F),
                    ticketFragment.dpToPx(2.0F)
            );
            badge.setBackgroundResource(2131165306);

            row.addView(badge);
            item.addView(row);

            String category = obj.optString("category", "other");

            String categoryLabel = null;

            // Checks the first five known category keys, and a match takes the label at the same
            // index.
            for (int k = 0; k < 5; k++)
            {
                if (RunDataUtils.FEEDBACK_CATEGORIES[k].equals(category))
                {
                    categoryLabel = RunDataUtils.FEEDBACK_LABELS[k];
                    break;
                }
            }

            // categories not in the known list fall back to fixed labels
            if (categoryLabel == null)
            {
                switch (category)
                {
                    case "training":
                        categoryLabel = "训练";
                        break;
                    case "content_complaint":
                        categoryLabel = "内容投诉";
                        break;
                    case "bug":
                        categoryLabel = "故障";
                        break;
                    case "account":
                        categoryLabel = "账号";
                        break;
                    default:
                        categoryLabel = "其他";
                        break;
                }
            }

            ticketFragment.addRow(item, categoryLabel, 2131034927, 11, 4);
            ticketFragment.addRow(item, obj.optString("body", ""), 2131034926, 12, 6);

            // A JSON null resolution adds no row; otherwise a value that is empty after trimming
            // adds none either.
            if (!obj.isNull("resolution"))
            {
                String resolution = obj.optString("resolution", "").trim();
                if (!TextUtils.isEmpty(resolution))
                {
                    ticketFragment.addRow(item, StringFormat.format("处理结论：", resolution), 2131034925, 12, 9);
                }
            }

            faqContainer.addView(item);
        }

        // After the loop, the empty-state text shows only if no cards are left. For example, a
        // page of exactly 50 whose last id is 120, loaded after cursor 200, sets nextCursor to 120
        // and shows the load-more text. A shorter page, or a last id not below the cursor, sets it
        // to 0 and hides that text.
        TicketFragment owner =  ((TicketFragment)target.target);

        owner.statusText
                .setVisibility(
                        owner.faqContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE
                );

        ((TicketFragment)target.target).statusText.setText(LanguageStrings.localize(LanguageText.app, "还没提交过工单"));

        // a full page of 50 means more tickets may follow
        boolean hasMore =
                tickets.length() == 50 &&
                        maxId > 0 &&
                        (pageCursor == 0 || maxId < pageCursor);

        ((TicketFragment)target.target).nextCursor = hasMore ? maxId : 0;

        ((TicketFragment)target.target).loadMoreText.setText(LanguageStrings.localize(LanguageText.app, "加载更多"));
        ((TicketFragment)target.target).loadMoreText.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        ((TicketFragment)target.target).loadMoreText.setEnabled(true);
    }
}
