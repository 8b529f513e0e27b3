/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on one listener. The create
 * factory picks an implementation by platform level, and each class extends the one below it. The
 * single-pointer class detects drags and flings, the multi-touch subclass keeps those readings
 * locked onto one finger, and the scaling subclass also feeds every event to a platform scale
 * detector. Callers must pass every event of a gesture to onTouchEvent, starting at ACTION_DOWN,
 * because the drag anchor and the velocity tracker are created there.
 */
package com.calbelio.decorationmate.app.commons.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureDetector {

	public static interface OnGestureListener {
		void onDrag(float offsetX, float offsetY);
		void onFling(float startX, float startY, float velocityX, float velocityY);
		void onScale(float scaleFactor, float focusX, float focusY);
	}

	public abstract boolean isInProgress();
	public abstract boolean onTouchEvent(MotionEvent ev);

	/**
	 * Assigned by create after construction, and every callback goes through it.
	 */
	OnGestureListener listener;

	// Picks the richest implementation the running platform supports
	public static TouchGestureDetector create(Context context, OnGestureListener listener) {
		TouchGestureDetector result;
		if (Build.VERSION.SDK_INT < 5) {
			result = new SingleTouchGestureImpl(context);
		} else if (Build.VERSION.SDK_INT < 8) {
			result = new MultiTouchGestureImpl(context);
		} else {
			result = new ScaleGestureImpl(context);
		}
		result.listener = listener;
		return result;
	}

    static private class SingleTouchGestureImpl extends TouchGestureDetector {

    	float lastX, lastY;
    	private boolean isDragging;
    	/**
    	 * Both come from ViewConfiguration scaled for screen density: the distance a finger must
    	 * move before a drag starts, and the slowest release speed that counts as a fling.
    	 */
    	final float touchSlop, minFlingVelocity;

    	public SingleTouchGestureImpl(Context context) {
			ViewConfiguration vc = ViewConfiguration.get(context);
			minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    		touchSlop = vc.getScaledTouchSlop();
		}

    	float getX(MotionEvent event) { return event.getX(); }
    	float getY(MotionEvent event) { return event.getY(); }

		@Override
		public boolean isInProgress() { return false; }

		/**
		 * Created on ACTION_DOWN and recycled on UP or CANCEL, so it is null between gestures,
		 * which is why it is null-checked.
		 */
		private VelocityTracker velocityTracker;

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);

				lastX = getX(ev);
				lastY = getY(ev);
				isDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
	            float x = getX(ev);
	            float y = getY(ev);
	            // Offsets are measured from the last reported point, which stays the down point
	            // until dragging starts, so small moves accumulate. With a slop of 8, a move to
	            // (3,4) from the down point gives distance 5 and nothing is reported; a later move
	            // to (6,8) gives 10, starts the drag and reports (6,8).
	            float totalOffsetX = x - lastX;
	            float totalOffsetY = y - lastY;

	            if (!isDragging) {
	                isDragging = Math.sqrt((totalOffsetX * totalOffsetX) + (totalOffsetY * totalOffsetY))
	                        >= touchSlop;
	            }
	            // Only moves made during a drag reach the tracker and advance the anchor, so each
	            // onDrag offset is the change since the previous one.
	            if (isDragging) {
	            	listener.onDrag(totalOffsetX, totalOffsetY);

	            	lastX = x;
	            	lastY = y;

	            	if(velocityTracker != null){
	            		velocityTracker.addMovement(ev);
	            	}
	            }
				break;
			case MotionEvent.ACTION_UP:
				if(isDragging && velocityTracker != null){
					lastX = getX(ev);
		            lastY = getY(ev);

					velocityTracker.addMovement(ev);
					// The argument 1000 makes the velocities pixels per second, the same unit as
					// minFlingVelocity.
					velocityTracker.computeCurrentVelocity(1000);

					float vX = velocityTracker.getXVelocity();
					float vY = velocityTracker.getYVelocity();
	            	if ((Math.max(Math.abs(vX), Math.abs(vY))) >= minFlingVelocity) {
	                    // The fling fires only if the faster axis reaches the minimum, and the
	                    // velocities are passed negated, opposite to the finger's motion.
	                    listener.onFling(lastX, lastY, -vX, -vY);
	                }
				}
				if(velocityTracker != null){
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if(velocityTracker != null){
					velocityTracker.recycle();
					velocityTracker = null;
				}
			}
			// Always true, so the view keeps receiving the rest of the gesture.
			return true;
		}
    }

    /**
     * Follows one pointer so that drags track a single finger while other fingers are down.
     */
    @TargetApi(5)
    static private class MultiTouchGestureImpl extends SingleTouchGestureImpl {
    	/**
    	 * The value -1 means no gesture is in progress. pointerIndex is re-derived from this id on
    	 * every event, before the base class reads coordinates.
    	 */
    	private int pointerId = -1;
    	private int pointerIndex = 0;

		public MultiTouchGestureImpl(Context context) {
			super(context);
		}

		@Override
		float getX(MotionEvent event) {
			try {
				return event.getX(pointerIndex);
			} catch (Exception e) {
				return event.getX();
			}
		}

		@Override
		float getY(MotionEvent event) {
			try {
				return event.getY(pointerIndex);
			} catch (Exception e) {
				return event.getY();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				final int pi = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pi);
				if (pointerId == this.pointerId) {
					// When the followed finger lifts, tracking passes to the other pointer.
					// Resetting the anchor to that pointer's position stops the next drag offset
					// from jumping by the distance between the fingers.
					final int newPointerIndex = pi == 0 ? 1 : 0;
					this.pointerId = ev.getPointerId(newPointerIndex);
					lastX = ev.getX(newPointerIndex);
					lastY = ev.getY(newPointerIndex);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointerId = -1;
				break;
			}
			// With no tracked id, pointer 0 is looked up. If the resulting index is invalid, getX
			// and getY catch the exception and use the event's first pointer.
			pointerIndex = ev.findPointerIndex(pointerId != -1 ? pointerId : 0);
			return super.onTouchEvent(ev);
		}
    }

    @TargetApi(8)
    static private class ScaleGestureImpl extends MultiTouchGestureImpl {

    	/**
    	 * scaleListener is a field initializer, which runs after super() returns and before this
    	 * body, so it is already set when the scale detector is built.
    	 */
    	public ScaleGestureImpl(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		private final ScaleGestureDetector scaleDetector;
		private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				listener.onScale(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			};
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true accepts every pinch, so onScale calls follow.
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {}
		};

		@Override
		public boolean isInProgress() {
			// True only while a pinch is under way; the other two classes always report false.
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The scale detector sees each event before drag and fling handling, so during a pinch
			// both onScale and drags of the tracked finger are reported.
			scaleDetector.onTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
    }
}
