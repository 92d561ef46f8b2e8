/*
 * Attaches the route-request action once the route loading dialog is shown. The view obtained for
 * BUTTON_POSITIVE gets a RouteRequestClickListener that carries every value this listener
 * captured.
 */
package app.ui4;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.session.Account;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
        public final DiscoveryFragment owner;
        public final long startTime;
        public final String name;
        public final String label;
        public final EditText input;
        public final CheckBox checkbox;
        public final long endTime;
        public final Account request;
        /**
         * plan becomes name, completion becomes label, refs the input and queues the checkbox. All
         * of them pass unchanged to the click listener.
         */
        public DialogShowListener2(DiscoveryFragment outer, Account target, long startTime, long endTime,
                            String plan, String completion, EditText refs, CheckBox queues) {
            this.owner = outer;
            this.request = target;
            this.startTime = startTime;
            this.endTime = endTime;
            this.name = plan;
            this.label = completion;
            this.input = refs;
            this.checkbox = queues;
        }
        @Override
        public final void onShow(DialogInterface dialog) {
            // The lookup happens at show time, and it reads owner.routeLoadingDialog rather than
            // the dialog passed in.
            View positive = owner.routeLoadingDialog.h(DialogInterface.BUTTON_POSITIVE);
            positive.setOnClickListener(new RouteRequestClickListener(owner, request, startTime, endTime, name, label, input, checkbox));
        }
    }
