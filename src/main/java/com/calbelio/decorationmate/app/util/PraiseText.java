/*
 * Builds a styled line made of an icon, the comma-separated names and a fixed trailing phrase.
 * Each name is made clickable, so the listener learns that name's position in the list.
 */
package com.calbelio.decorationmate.app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.calbelio.decorationmate.app.R;

public class PraiseText {

    public interface OnNameClickListener {
        /**
         * position is the name's index in nameStr after splitting on commas.
         */
        void onNameClick(int position);
    }

    /**
     * 这个是根据给定的字符串生成对应的spannableString
     */
    public static SpannableStringBuilder buildPraiseText(final String nameStr,
                                                         final Context context,
                                                         final OnNameClickListener listener) {
        Drawable drawable = context.getResources().getDrawable(
                R.mipmap.message_good_normal);
        // The icon gets fixed 30 by 30 pixel bounds, which the ImageSpan uses as its drawn size.
        drawable.setBounds(0, 0, 30, 30);
        ImageSpan colorSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        // Only the first character is replaced by the icon span, so the "." stays visible after
        // it. The prefix length of 2 is the offset added to every name position below.
        SpannableString spannableString = new SpannableString("p.");
        spannableString.setSpan(colorSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder(spannableString);
        builder.append(nameStr);

        final String[] nameArray = nameStr.split(",");
        if (nameArray.length > 0) {
            // search each name after the previous one so repeated or nested names map to their own position
            int searchFrom = 0;
            for (int index = 0; index < nameArray.length; index++) {
                final String name = nameArray[index];
                // Example: nameStr "Ann,Bo" puts "Ann" at 0 (span 2 to 5) and "Bo" at 4 (span 6 to
                // 8). searchFrom moves past each match, so a repeated name maps to its own later
                // occurrence.
                int nameIndex = nameStr.indexOf(name, searchFrom);
                searchFrom = nameIndex + name.length();
                final int start = nameIndex + spannableString.length();

                final int finalIndex = index;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (null != listener) {
                            listener.onNameClick(finalIndex);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(context.getResources().getColor(R.color.nameColor));
                    }
                };

                builder.setSpan(clickableSpan, start, start + name.length(), 0);
            }
        }
        // This text is appended after the spans are set, so it lies outside every clickable range.
        builder.append("觉得很赞.");

        return builder;
    }
}
