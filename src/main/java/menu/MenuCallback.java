package menu;

import android.view.MenuItem;

/** Events of a menu: an item is selected, or the menu changes mode. */
public interface MenuCallback {
    boolean onMenuItemSelected(MenuModel menu, MenuItem item);

    void onMenuModeChange(MenuModel menu);
}
