package menu;

import android.view.MenuItem;

/** A submenu: the menu it hangs from and the item that opens it. */
public class SubMenuModel extends MenuModel {
    public final MenuModel parentMenu;
    public final MenuItem menuItem;

    public SubMenuModel(MenuModel parentMenu, MenuItem menuItem) {
        this.parentMenu = parentMenu;
        this.menuItem = menuItem;
    }

    @Override
    public MenuModel getRootMenu() {
        return parentMenu.getRootMenu();
    }
}
