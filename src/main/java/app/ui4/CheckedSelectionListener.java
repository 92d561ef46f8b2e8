/*
 * Keeps the fragment's checkedKeys set in step with one route card's checkbox, and enables the
 * button only while the set holds at least one id.
 */
package app.ui4;

import android.widget.Button;
import android.widget.CompoundButton;

import app.route.RouteSummary;

import java.util.Set;

/**
 * Tracks the selected route ids and enables the button while any is selected.
 */
public final class CheckedSelectionListener implements CompoundButton.OnCheckedChangeListener {
    public final DiscoveryFragment owner;
    public final RouteSummary item;
    public final Button button;

    public CheckedSelectionListener(DiscoveryFragment owner, RouteSummary item, Button button) {
        this.owner = owner;
        this.item = item;
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The set is shared by every card's listener, so the button reflects all cards, not just
        // this one. Adding an id already present, or removing one that is absent, changes nothing.
        Set selectedIds = owner.checkedKeys;
        String routeId = item.id;
        if (checked) {
            selectedIds.add(routeId);
        } else {
            selectedIds.remove(routeId);
        }
        button.setEnabled(!selectedIds.isEmpty());
    }
}
