/*
 * Handles taps on the ticket screen's buttons, chosen by mode. Mode 0 opens a single-choice
 * category dialog, 1 starts the login activity, 2 checks and submits feedback, 3 and 4 load the
 * next page, and any other mode reloads the ticket list. Submission reads the body and contact
 * inputs, builds a JSON request, and posts it to the tickets path with the session's user id and
 * token. The reply goes to a callback that holds the load generation, session and request. The
 * fragment keeps a request id that is reused while the content fingerprint is unchanged.
 */
package app.ui4;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.IntercomDialogClickListener;
import app.relay.Utils;
import app.session.Account;
import app.ui.dialog.DialogBuilder;
import com.example.relay_apk.ui.DismissListener;
import com.example.relay_apk.ui.LoginActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackClickListener implements View.OnClickListener
{
    public final int mode;
    public final TicketFragment owner;

    public FeedbackClickListener(TicketFragment owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        switch (this.mode)
        {
            default:
                ((TicketFragment)owner).loadTickets(false);
                break;

            case 0:
            {
                final TicketFragment owner = this.owner;
                Dialog categoryDialog = owner.categoryDialog;
                // Returns early so that a second tap does not stack another category dialog on one
                // already showing.
                if (categoryDialog != null && categoryDialog.isShowing())
                    return;
                DialogBuilder builder = new DialogBuilder(owner.O());
                String title = LanguageStrings.localize(LanguageText.app, "\u95ee\u9898\u7c7b\u578b");
                ((androidx.appcompat.app.e_2) builder.params).d = title;
                builder.setSingleChoiceItems(RunDataUtils.FEEDBACK_LABELS, owner.category, new IntercomDialogClickListener(3, owner));
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                androidx.appcompat.app.i dialog = builder.buildDialog();
                // Storing the dialog on the fragment is what lets the check above see it on later
                // taps.
                owner.categoryDialog = dialog;
                dialog.setOnDismissListener(new DismissListener(owner, 10, dialog));
                dialog.show();
                break;
            }

            case 2:
            {
                TicketFragment owner = this.owner;
                // Ignores taps until the fragment has a valid session.
                if (!owner.hasValidSession())
                    return;
                String body = Utils.readText(owner.bodyInput);
                String contact = Utils.readText(owner.contactInput);
                // A body shorter than two characters stops here with an error, and nothing is
                // built or sent.
                if (body.length() < 2)
                {
                    owner.showError("\u8bf7\u5148\u586b\u5199\u81f3\u5c11 2 \u5b57\u7684\u95ee\u9898\u63cf\u8ff0");
                } else
                {
                    int j = owner.category;
                    int i = 4;
                    // Caps the category at 4, and Math.max below raises negatives to 0. For
                    // example, category 7 gives index 4 and -1 gives index 0, so the array lookup
                    // stays in 0..4.
                    if (j <= 4)
                        i = j;
                    // NUL separators keep the parts apart, so moving text between body and contact
                    // changes the fingerprint. For example, body "ab" with contact "c" differs
                    // from body "a" with contact "bc".
                    String fingerprint = RunDataUtils.FEEDBACK_CATEGORIES[Math.max(0, i)] + '\0' + body.trim() + '\0' + contact.trim();
                    // keep the same request id while the submitted content is unchanged
                    if (!fingerprint.equals(owner.requestFingerprint) || owner.requestId == null)
                    {
                        owner.requestId = UUID.randomUUID().toString();
                        owner.requestFingerprint = fingerprint;
                    }
                    JSONObject request;
                    try
                    {
                        request = RunDataUtils.buildFeedbackRequest(body, owner.category, contact, owner.requestId);
                    }
                    catch (IllegalArgumentException | JSONException e)
                    {
                        // Uses a fixed message when the exception carries none.
                        String s = e.getMessage();
                        String message;
                        if (s == null)
                            message = "\u8bf7\u68c0\u67e5\u53cd\u9988\u5185\u5bb9";
                        else
                            message = e.getMessage();
                        owner.showError(message);
                        return;
                    }
                    // The generation and session are captured before the post and handed, with the
                    // request, to the callback object.
                    long l = owner.loadGeneration;
                    Account session = owner.session;
                    // Marks the fragment as submitting and shows a progress message before the
                    // network call starts.
                    owner.setSubmitting(true);
                    owner.showError("\u6b63\u5728\u63d0\u4ea4\u53cd\u9988\u2026");
                    owner.ticketApi.postToSession("/me/tickets", request, session.userId, session.token, new WeeklyDraftHolder(owner, l, session, request, 17));
                }
                break;
            }

            case 1:
            {
                androidx.fragment.app.u_2 host = this.owner;
                host.S(new Intent(host.O(), LoginActivity.class));
                break;
            }

            case 3:
                ((TicketFragment)owner).loadMore();
                break;

            case 4:
                ((TicketFragment)owner).loadMore();
                break;
        }
    }
}
