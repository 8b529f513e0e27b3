/*
 * Implementations add the row's actions to the given menu through addAction.
 */
package com.calbelio.decorationmate.app.components.swipemenu.interfaces;

import com.calbelio.decorationmate.app.components.swipemenu.bean.SwipeMenuItem;

/**
 * Fills the swipe menu of a row; a menu left empty gives the row no swipe menu.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenuItem menu);
}
