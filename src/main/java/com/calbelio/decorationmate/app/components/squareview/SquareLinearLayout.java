/*
 * Linear layout that sizes both dimensions from the width it is offered.
 */
package com.calbelio.decorationmate.app.components.squareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 宽高相等的线行布局
 */
public class SquareLinearLayout extends LinearLayout{
    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //宽高相等的布局
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0,heightMeasureSpec));
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The default measured height is ignored; both specs become EXACTLY the measured width, so
        // a 300 px wide offer measures this layout and its children into 300 by 300.
        int size = View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }
}
