/*
 * Callback for a tap on one action of a row's swipe menu; it gets the row position, the menu and
 * the action's index.
 */
package com.calbelio.decorationmate.app.components.swipemenu.interfaces;

import com.calbelio.decorationmate.app.components.swipemenu.bean.SwipeMenuItem;

public interface OnMenuItemClickListener {
    /**
     * position is the row's position in the list, index the action's position in the menu.
     */
    void onMenuItemClick(int position, SwipeMenuItem menu, int index);
}
