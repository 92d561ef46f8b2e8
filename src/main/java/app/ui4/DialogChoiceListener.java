/*
 * Handles a choice in one of DiscoveryFragment's route pick lists. In mode 0 the list is row 0 for
 * no hotspot, one row for each catalog leg, and a last row for switching to local routes. In any
 * other mode each entry of choices is a TrainingLap whose recordId is selected as a public route.
 */
package app.ui4;

import android.content.DialogInterface;

import app.session.RouteLeg;
import app.session.TrainingLap;

import java.util.ArrayList;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
        public final ArrayList choices;
        public final DiscoveryFragment owner;
        public final int mode;
        public DialogChoiceListener(DiscoveryFragment outer, ArrayList ids, int mode) {
            this.mode = mode;
            this.owner = outer;
            this.choices = ids;
        }
        @Override
        public final void onClick(DialogInterface dlg, int which) {
            switch (mode) {
                case 0: {
                    DiscoveryFragment fragment = owner;
                    if (fragment.catalog != null && fragment.isActiveSession()) {
                        // With 5 choices, index 4 switches to local routes, 0 clears the hotspot
                        // with null, and 2 picks the key of legs[1]. The offset of one accounts
                        // for the leading "none" row.
                        if (which == choices.size() - 1) {
                            fragment.switchToLocal();
                        } else {
                            fragment.selectHotspot(which == 0 ? null : ((RouteLeg)
                                    fragment.catalog.legs.get(which - 1)).key);
                        }
                        // The dialog is dismissed only when the catalog exists and the session is
                        // active; otherwise the press is ignored.
                        dlg.dismiss();
                    }
                    break;
                }
                default:
                    // This branch selects with false as the second argument and does not dismiss
                    // the dialog itself.
                    owner.selectPublicRoute(((TrainingLap) choices.get(which)).recordId, false);
                    break;
            }
        }
    }
