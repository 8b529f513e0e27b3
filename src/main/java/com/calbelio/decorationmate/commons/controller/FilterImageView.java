/*
 * Darkens the image with a translucent black filter while the view is pressed and removes it
 * otherwise, recomputed each time the drawable state changes.
 */
package com.calbelio.decorationmate.commons.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that dims its image while pressed, so a tap on a thumbnail shows.
 */
public class FilterImageView extends ImageView {

    public FilterImageView(Context context) {
        super(context);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            // Black at alpha 80 of 255 drawn over the image; SRC_ATOP keeps the tint on the
            // image's own pixels, so transparent areas stay clear.
            setColorFilter(Color.argb(80, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
