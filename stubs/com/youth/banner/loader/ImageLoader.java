/*
 * Stand-in for the youth banner library (an image carousel), which can't be had here:
 * the loader that puts one slide's image into its ImageView.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
