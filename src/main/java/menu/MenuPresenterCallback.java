package menu;

/** Events of a menu presenter: a menu closes, or a submenu is to open. */
public interface MenuPresenterCallback {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuModel menu);
}
