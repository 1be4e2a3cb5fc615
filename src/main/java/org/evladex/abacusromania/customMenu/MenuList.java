/*
 * Builds the ordered entries of the circular menu. There are always eight: six fixed pages, then
 * Logout or Login depending on login state, then Settings.
 */
package org.evladex.abacusromania.customMenu;

import android.content.Context;

import java.util.ArrayList;

import org.evladex.abacusromania.R;

/**
 * The circular menu's items: the six pages, then Login or Logout by login state, then Settings.
 */
public class MenuList {

    /**
     * A new list is built on each call, so it reflects the isLoggedIn value passed in. Titles come
     * from the given context's string resources, so they follow that context's locale.
     */
    public ArrayList<CustomMenu> getCustomMenus(boolean isLoggedIn, Context context) {
        ArrayList<CustomMenu> customMenus = new ArrayList<>();
        customMenus.add(new CustomMenu(R.id.action_about_us, context.getString(R.string.menu_about_us), R.drawable.ic_about_us));
        customMenus.add(new CustomMenu(R.id.action_our_services, context.getString(R.string.menu_our_services), R.drawable.ic_our_services));
        customMenus.add(new CustomMenu(R.id.action_my_data, context.getString(R.string.menu_my_data), R.drawable.ic_my_data));
        customMenus.add(new CustomMenu(R.id.action_my_loans, context.getString(R.string.menu_my_loans), R.drawable.ic_my_loans));
        customMenus.add(new CustomMenu(R.id.action_notifications, context.getString(R.string.menu_notifications), R.drawable.ic_notifications));
        customMenus.add(new CustomMenu(R.id.action_contact_us, context.getString(R.string.menu_contact_us), R.drawable.ic_contact_us));
        // Exactly one of Logout and Login is added, which keeps the Settings entry last.
        if (isLoggedIn)
            customMenus.add(new CustomMenu(R.id.action_logout, context.getString(R.string.menu_logout), R.drawable.ic_logout));
        else
            customMenus.add(new CustomMenu(R.id.action_login, context.getString(R.string.menu_login), R.drawable.ic_login));
        customMenus.add(new CustomMenu(R.id.action_settings, context.getString(R.string.menu_settings), R.drawable.ic_settings));
        return customMenus;
    }
}
