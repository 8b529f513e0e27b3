/*
 * Stand-in for the youth banner library (an image carousel), which can't be had here:
 * reports a tap on a slide; positions count from 1.
 */
package com.youth.banner.listener;

public interface OnBannerClickListener {
    void onBannerClick(int position);
}
