/*
 * Avatar view that shows a placeholder with one character taken from a name until a remote image
 * has loaded. Each constructor inflates a layout that holds the placeholder frame, its text and a
 * rounded image view. setDefaultText fills the placeholder. loadImage shows the placeholder, asks
 * Picasso to fetch the image and square-crop it, and hides the placeholder only on success, so
 * after a failure the placeholder stays visible.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserHeader extends FrameLayout {

    private FrameLayout defaultHeaderLayout;
    private TextView defaultHeaderText;
    private RoundedImageView headerImage;

    public UserHeader(Context context) {
        super(context);
        initView();
    }

    public UserHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UserHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_user_header, this);
        defaultHeaderLayout = (FrameLayout) findViewById(R.id.fl_default_header);
        defaultHeaderText = (TextView) findViewById(R.id.tv_default_header);
        headerImage = (RoundedImageView) findViewById(R.id.iv_header);
    }

    public void setDefaultText(String text) {
        // Null or empty text leaves both the placeholder's visibility and its text unchanged.
        if (!TextUtils.isEmpty(text)) {
            defaultHeaderLayout.setVisibility(VISIBLE);
            String firstLetter = extractFirstLetter(text);
            defaultHeaderText.setText(firstLetter);
        }
    }

    public void loadImage(String url) {
        defaultHeaderLayout.setVisibility(VISIBLE);
        // The target size is 100 dp converted to pixels by DisplayUtils, so the decoded bitmap
        // scales with screen density.
        int size = DisplayUtils.dpToPx(getContext(), 100);
        // centerCrop is paired with resize because Picasso needs target dimensions to crop.
        Picasso.with(getContext()).load(url).centerCrop().resize(size, size).into(headerImage, new Callback() {
            @Override
            public void onSuccess() {
                // The placeholder is hidden only after the image has been placed in headerImage.
                defaultHeaderLayout.setVisibility(GONE);
            }

            @Override
            public void onError() {
                // do nothing
            }
        });
    }

    private String extractFirstLetter(String text) {
        // Matches the first ASCII letter or character in U+4E00–U+9FA5, the CJK unified ideographs
        // range. For example, "3d Li" gives "d", and a name starting with a Chinese character
        // gives that character.
        Pattern pattern = Pattern.compile("[A-Za-z]|[\\u4E00-\\u9FA5]");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        // Returned when nothing matches, for example "123" or text made only of punctuation.
        return "#";
    }
}
