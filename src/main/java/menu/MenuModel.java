package menu;

/** A menu of an action menu presenter; a submenu's root is the top menu. */
public class MenuModel {
    public boolean closed;

    public MenuModel getRootMenu() {
        return this;
    }

    /** Closes the menu; allMenus closes the submenus too. */
    public void close(boolean allMenus) {
        closed = true;
    }
}
