/*
 * Swaps the parent header's arrow and spinner for a frame-by-frame pull animation.
 * setVisiableHeight grows the inflated container up to a fixed maximum and shows one of six
 * drawables, chosen by the pulled percentage. setState puts a looping progress image in place of
 * the frame and changes the hint text. The parent constructor calls the overridden initView, so
 * these views are built before this class's field initializers and constructor body run.
 */
package com.calbelio.decorationmate.app.components.pulltorefresh.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;

public class PullAnimationToRefreshListHeader extends PullToRefreshListHeader {

	/**
	 * Set inside initView while the parent constructor runs, so these fields must have no
	 * initializers, which would reset them to null afterwards.
	 */
	private LinearLayout animationContainer;
	private ImageView arrowImage;
	private TextView hintText;
	private ImageView progressImage;
	private int percent; // 下拉百分比 0~100

	private final int[] frames = new int[] { R.drawable.refresh1,
			R.drawable.refresh2, R.drawable.refresh3, R.drawable.refresh4,
			R.drawable.refresh5, R.drawable.refresh6 };
	private final int maxHeight; // 最大下拉高度
	private int currentState = 0;

	public PullAnimationToRefreshListHeader(Context context) {
		super(context);
		maxHeight = DisplayUtils.dpToPx(context, 150);

	}

	public PullAnimationToRefreshListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxHeight = DisplayUtils.dpToPx(context, 150);
	}

	@Override
	protected void initView(Context context) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		animationContainer = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.xlistview_animation_header, null);
		addView(animationContainer, lp);
		setGravity(Gravity.BOTTOM);

		arrowImage = (ImageView) findViewById(R.id.xlistview_header_arrow);
		hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressImage = ((ImageView) findViewById(R.id.xlistview_header_progressbar));
		// Started via post; the layout must give this image an AnimationDrawable, or the cast
		// throws ClassCastException.
		progressImage.post(new Runnable() {
			@Override
			public void run() {
				((AnimationDrawable) progressImage.getDrawable()).start();
			}
		});
	}

	// state: 0 = normal, 1 = ready, 2 = refreshing
	@Override
	public void setState(int state) {
		AppLogger.logInfo("state === === === " + state);
		// Repeated states are ignored. currentState starts at 0, so a first setState(0) changes nothing.
		if (state == currentState)
			return;

		// Any value but 2, unknown ones included, shows the arrow frame and hides the progress
		// image.
		if (state == 2) {
			arrowImage.setVisibility(View.INVISIBLE);
			progressImage.setVisibility(View.VISIBLE);
		} else {
			arrowImage.setVisibility(View.VISIBLE);
			progressImage.setVisibility(View.INVISIBLE);
		}

		switch (state) {
		case 0:
			if (currentState == 1) {
			}
			if (currentState == 2) {
			}
			hintText.setText(R.string.xlistview_header_hint_normal);
			break;
		case 1:
			if (currentState != 1) {
				hintText.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case 2:
			hintText.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
		}

		currentState = state;
	}

	@Override
	public void setVisiableHeight(int height) {
		if (height < 0)
			height = 0;
		if (height > maxHeight)
			height = maxHeight;
		// Height is clamped to 0..maxHeight first, so percent stays within 0..100; 225 of 450 px
		// gives 50.
		percent = (int) Math.ceil(height * 100.0f / maxHeight);

		AppLogger.logInfo("height:" + height + " percent:" + percent + "%");
		// 100 / 6 is integer division, so step is 16; percent 50 gives ceil(3.125) = 4, minus 1 is
		// frame 3, while percent 100 gives 7, minus 1 is 6, clamped to 5.
		int step = (int) Math.ceil(100 / frames.length);
		int index = (int) Math.ceil(percent * 1.0f / step);
		if (index > 0)
			index -= 1;
		if (index >= frames.length) {
			index = frames.length - 1;
		}
		arrowImage.setImageResource(frames[index]);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) animationContainer
				.getLayoutParams();
		lp.height = height;
		animationContainer.setLayoutParams(lp);
	}

	@Override
	public int getVisiableHeight() {
		return animationContainer.getHeight();
	}

}
