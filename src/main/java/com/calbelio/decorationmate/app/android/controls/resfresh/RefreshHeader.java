/*
 * Builds the header view shown above a pull-to-refresh list. The constructor inflates a layout
 * into this frame, keeps its views, and prepares two 150 ms arrow rotations. Callers then drive
 * the states as a gesture goes: showPull, then showRelease, then showRefreshing, then showReset.
 * Each state changes the title text and either rotates the arrow or swaps it for the loading
 * indicator. setLastUpdateTime stores a timestamp, and setUpdateat compares it with a
 * caller-supplied time to write a relative "updated" label.
 */
package com.calbelio.decorationmate.app.android.controls.resfresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.MessageFormat;

/**
 * RefreshHeader，下拉刷新的头部
 */
public class RefreshHeader extends FrameLayout {
	private final ImageView arrowImage;
	private final AVLoadingIndicatorView progressView;
	private final TextView titleText;
	private final Animation rotateUpAnimation;
	private final Animation rotateDownAnimation;
	private final TextView updateTimeText;
	private String pullText;
	private String releaseText;
	private String refreshingText;
	private Long lastUpdateTime;



	public RefreshHeader(Context context, int arrowDirection, String release, String pull, String refreshing) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.pull_to_refresh_header, this);

		titleText = (TextView) header.findViewById(R.id.pull_to_refresh_text);

		arrowImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progressView = (AVLoadingIndicatorView) header.findViewById(R.id.pull_to_refresh_progress);
		updateTimeText = (TextView) header.findViewById(R.id.pull_to_updateat);
		RotateAnimation anim;
		LinearInterpolator lir;
		lir = new LinearInterpolator();
		// The pivot type passed is Animation.RESTART, whose value equals
		// Animation.RELATIVE_TO_SELF, so 0.5f pivots at the image's centre. fillAfter keeps the
		// arrow flipped after the rotation ends.
		anim = new RotateAnimation(0, -180, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
		anim.setInterpolator(lir);
		anim.setDuration(150);
		anim.setFillAfter(true);
		rotateUpAnimation = anim;

		// This is the mirror rotation, from -180 back to 0, that showReset plays to undo the flip
		// left by rotateUpAnimation.
		anim = new RotateAnimation(-180, 0, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
		anim.setInterpolator(lir);
		anim.setDuration(150);
		anim.setFillAfter(true);
		rotateDownAnimation = anim;
		
		pullText = pull;
		releaseText = release;
		refreshingText = refreshing;

		// Only the value 2 selects the up arrow; every other value, including 0, gets the down
		// arrow.
		switch (arrowDirection) {
		case 2:
			arrowImage.setImageResource(R.mipmap.pulltorefresh_up_arrow);
			break;
		default:
			arrowImage.setImageResource(R.mipmap.pulltorefresh_down_arrow);
			break;
		}
	}

	public void showPull() {
		titleText.setText(pullText);

		// showPull makes the arrow visible again, which is needed after showRefreshing has hidden
		// it and shown the progress view.
		arrowImage.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}

	public void showRelease() {
		titleText.setText(releaseText);

		// Clearing first drops any rotation still running, so the new one always starts from its
		// own start angle.
		arrowImage.clearAnimation();
		arrowImage.startAnimation(rotateUpAnimation);
	}

	public void showRefreshing() {
		titleText.setText(refreshingText);

		arrowImage.clearAnimation();
		// INVISIBLE keeps the arrow's layout space, so the progress view appears without the row
		// shifting.
		arrowImage.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	public void showReset() {
		titleText.setText(pullText);

		arrowImage.clearAnimation();
		arrowImage.startAnimation(rotateDownAnimation);
	}

	public void setTextColor(int color) {
		titleText.setTextColor(color);
	}
	/**
	 * local is a millisecond time compared with lastUpdateTime; a null lastUpdateTime shows the
	 * plain pull_to_updateat string. Integer division picks the unit. For example, a gap of
	 * 150,000 ms is under 3,600,000, so it becomes 150000/60000 = 2 plus the min string inside
	 * updated_text. A gap under 60,000 ms, including a negative one, shows the ganggang string.
	 */
	public void setUpdateat(long local){
		if(lastUpdateTime == null){
			updateTimeText.setText(getResources()
					.getString(R.string.pull_to_updateat));
		}else{
			long updated = (local - lastUpdateTime);
			
			if(updated < 60*1000){
				updateTimeText.setText(getResources()
						.getString(R.string.ganggang));
			}else if(updated <60*60*1000){
				updateTimeText.setText(MessageFormat.format(getResources()
						.getString(R.string.updated_text), 
						updated/(1000*60)+getResources().getString(R.string.min)));
			}else if(updated <24*60*60*1000){
				updateTimeText.setText(MessageFormat.format(getResources()
						.getString(R.string.updated_text), 
						updated/(1000*60*60)+getResources().getString(R.string.hour)));
			}else{
				updateTimeText.setText(MessageFormat.format(getResources()
						.getString(R.string.updated_text), 
						updated/(1000*60*60*24)+getResources().getString(R.string.day)));
			}
		}
	}

	/**
	 * Passing null here returns setUpdateat to its default label.
	 */
	public void setLastUpdateTime(Long time){
		lastUpdateTime = time;
	}
}
