package androidx.appcompat.widget;

import menu.MenuModel;
import menu.MenuPresenterCallback;

/** The presenter of an action menu under its shrunk name: its menu (c) and the callback its menu events go to (e). */
public class k_2 {
    public MenuModel c;
    public MenuPresenterCallback e;
}
