/*
 * Holds the actions of one row's swipe menu in the order they are added, along with the context
 * the menu's views are built in and an int viewType that callers may set. SwipeMenuItemView reads
 * the action list to build one button per action.
 */
package com.calbelio.decorationmate.app.components.swipemenu.bean;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The swipe menu of one list row: the actions revealed when the row is swiped to the left.
 */
public class SwipeMenuItem {

    /** One action button of the menu. */
    public static class Action {
        public final String title;
        public final int backgroundColor;
        /**
         * Passed straight to the button's layout params as its width, so it is in pixels or a
         * LayoutParams constant.
         */
        public final int width;

        public Action(String title, int backgroundColor, int width) {
            this.title = title;
            this.backgroundColor = backgroundColor;
            this.width = width;
        }
    }

    private final Context context;
    private final List<Action> actions = new ArrayList<>();
    private int viewType;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    /**
     * Returns the live list itself, so changes made through it change this menu.
     */
    public List<Action> getActions() {
        return actions;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
