/*
 * Callback told when a swipe on the row at a position starts and when it ends.
 */
package com.calbelio.decorationmate.app.components.swipemenu.interfaces;

public interface OnSwipeTouchListener {
    void onSwipeStart(int position);

    void onSwipeEnd(int position);
}
