/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. The SDK swaps emoji codes for its images; this
 * stand-in has no emoji images, so the text stays as it is (the system font draws emoji).
 */
package io.rong.imkit.emoticon;

import android.text.Spannable;

public final class AndroidEmoji {
    private AndroidEmoji() {
    }

    /**
     * Returns the text unchanged, while the SDK puts emoji images in as spans.
     */
    public static Spannable ensure(Spannable spannable) {
        return spannable;
    }
}
