/*
 * A GridView that, while expanded is true, measures itself at the full height of all its rows
 * instead of a height capped by its parent. When expanded is false, it measures like an ordinary
 * GridView.
 */
package com.calbelio.decorationmate.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ImageBox extends GridView {
    /**
     * Public and true by default; changing it after layout only takes effect on the next measure
     * pass, for example after requestLayout.
     */
    public boolean expanded = true;

    public ImageBox(Context context) {
        this(context, null);
    }

    public ImageBox(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ImageBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting MAX_VALUE right by 2 keeps the size inside the 30 bits a MeasureSpec leaves
        // after its two mode bits. The result is a very large AT_MOST bound that the grid never
        // reaches.
        if (expanded) {
            // let the grid take as much height as its content needs
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
