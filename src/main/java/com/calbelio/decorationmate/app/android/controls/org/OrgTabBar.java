/*
 * Builds a horizontal breadcrumb from the OrgView children of a container, one button per
 * department with ">" between them. It then scrolls to the end so the deepest level stays in view.
 * Tapping a button gives the listener that button, and its getView returns the OrgView to go back
 * to.
 */
package com.calbelio.decorationmate.app.android.controls.org;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.views.OrgView;

/**
 * Breadcrumb of the opened departments: one OrgTabButton per OrgView in the container, the deepest
 * last and highlighted. Taps on a button go to the click listener.
 */
public class OrgTabBar extends HorizontalScrollView {

    /**
     * The only child of the scroll view, which holds a single child. Its width wraps its content
     * so it can grow wider than the bar and scroll.
     */
    private LinearLayout tabLayout;
    private OnClickListener clickListener;

    public OrgTabBar(Context context) {
        super(context);
        init(context);
    }

    public OrgTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrgTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        tabLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The listener is attached when buttons are built, so it must be set before populate.
     */
    public void setClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void populate(ViewGroup container) {
        // The bar is rebuilt from scratch on each call, so it always mirrors the container's
        // current children.
        tabLayout.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof OrgView)) {
                continue;
            }
            // A separator goes only before the second and later buttons, so the bar never begins
            // with ">".
            if (tabLayout.getChildCount() > 0) {
                TextView separator = new TextView(getContext());
                separator.setText(">");
                separator.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                tabLayout.addView(separator);
            }
            OrgTabButton button = new OrgTabButton(getContext(), (OrgView) child);
            button.setPadding(padding, 0, padding, 0);
            // This compares the container index, not the button count. The last button is grey
            // only when the container's last child is an OrgView. Example: [A, B] shows "A > B"
            // with B grey.
            boolean last = i == count - 1;
            button.setTextColor(last ? getResources().getColor(R.color.DEFAULT_GRAY)
                    : getResources().getColor(R.color.nameColor));
            button.setOnClickListener(clickListener);
            tabLayout.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The scroll is posted because the new buttons have not been measured yet; scrolling now
        // would use the old width.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }
}
