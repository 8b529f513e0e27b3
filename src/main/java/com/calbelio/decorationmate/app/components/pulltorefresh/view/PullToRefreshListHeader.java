/*
 * Pull-to-refresh header whose inflated container starts at height 0 and is grown by
 * setVisiableHeight, with gravity anchoring it to the bottom of this view. setState moves among
 * normal, ready and refreshing. The arrow flips up or back with 180 ms rotations and gives way to
 * a progress bar while refreshing. Both constructors call the protected initView, which a subclass
 * may override to build a different view.
 */
package com.calbelio.decorationmate.app.components.pulltorefresh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;

public class PullToRefreshListHeader extends LinearLayout {

    private ImageView arrowImage;
    private ProgressBar progressBar;
    private TextView hintText;
    private LinearLayout container;
    private int state = 0;
    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;
    private final int rotateDuration = 180;

    public PullToRefreshListHeader(Context context) {
        super(context);
        initView(context);
    }

    public PullToRefreshListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    protected void initView(Context context) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        addView(container, lp);
        setGravity(Gravity.BOTTOM);

        arrowImage = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(rotateDuration);
        // fillAfter holds the arrow at its end angle, so it stays flipped for as long as the state
        // is ready.
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(rotateDuration);
        rotateDownAnimation.setFillAfter(true);
    }

    // state: 0 = normal, 1 = ready, 2 = refreshing
    public void setState(int state) {
        if (state == this.state) {
            return;
        }

        if (state == 2) {
            // Clearing the held rotation before hiding means the arrow reappears unrotated after
            // refreshing.
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            arrowImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case 0:
                // Only leaving ready rotates the arrow back; leaving refreshing just drops any
                // transform.
                if (this.state == 1) {
                    arrowImage.startAnimation(rotateDownAnimation);
                }
                if (this.state == 2) {
                    arrowImage.clearAnimation();
                }
                hintText.setText(R.string.xlistview_header_hint_normal);
                break;
            case 1:
                if (this.state != 1) {
                    // Stops an unfinished down rotation before the up rotation starts.
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(rotateUpAnimation);
                    hintText.setText(R.string.xlistview_header_hint_ready);
                }
                break;
            case 2:
                hintText.setText(R.string.xlistview_header_hint_loading);
                break;
        }

        // Saved last so the checks above compare with the previous state; values other than 0, 1
        // and 2 only toggle visibility but are still saved.
        this.state = state;
    }

    public void setVisiableHeight(int height) {
        // Only the lower bound is enforced; unlike the animated subclass, no maximum applies here.
        if (height < 0) height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        return container.getHeight();
    }

}
