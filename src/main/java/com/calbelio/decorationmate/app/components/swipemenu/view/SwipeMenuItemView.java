/*
 * Builds one centered TextView with white text for each action of a SwipeMenuItem and lays them
 * out left to right, each with its action's width and the full height. Each button's tag holds its
 * index in the action list, so onClick can map a tapped view back to its action. The row position
 * is stored separately through setPosition, so a listener can read it from the view.
 */
package com.calbelio.decorationmate.app.components.swipemenu.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.components.swipemenu.bean.SwipeMenuItem;

/**
 * The action buttons of one row's swipe menu, side by side.
 */
public class SwipeMenuItemView extends LinearLayout implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(SwipeMenuItemView view, SwipeMenuItem menu, int index);
    }

    private final SwipeMenuItem menu;
    private OnItemClickListener listener;
    private int position;

    public SwipeMenuItemView(SwipeMenuItem menu) {
        super(menu.getContext());
        this.menu = menu;
        setOrientation(HORIZONTAL);
        int index = 0;
        for (SwipeMenuItem.Action action : menu.getActions()) {
            TextView button = new TextView(getContext());
            button.setText(action.title);
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundColor(action.backgroundColor);
            // The tag counts from 0 in getActions order; onClick casts it back to Integer.
            button.setTag(index++);
            button.setOnClickListener(this);
            addView(button, new LayoutParams(action.width, LayoutParams.MATCH_PARENT));
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // With no listener set, the tap does nothing.
            listener.onItemClick(this, menu, (Integer) v.getTag());
        }
    }
}
