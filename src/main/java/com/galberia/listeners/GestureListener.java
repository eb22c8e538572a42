package com.galberia.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touches on a horizontally paged view into page moves: a horizontal fling goes to the next
 * page (finger moving left) or the previous one (finger moving right), and a drag that ends
 * without a fling lets the owner snap to the nearest page.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	public interface IGestureListner {
		/** Fling towards the right: previous page. */
		void OnFlingRightListner();

		/** Fling towards the left: next page. */
		void OnFlingLeftListner();

		/** A drag ended without a fling. */
		void OnSwipeListner();
	}

	private final IGestureListner listener;
	private final GestureDetector detector;
	private final int minFlingDistance;
	private final int minFlingVelocity;

	public GestureListener(Context context, IGestureListner listener) {
		this.listener = listener;
		this.detector = new GestureDetector(context, this);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		this.minFlingDistance = configuration.getScaledTouchSlop() * 2;
		this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/**
	 * Feeds a touch to the detector. Returns true when the touch was used here (a fling, or the
	 * end of a drag), so the view does not scroll on its own; false while the view may follow the
	 * finger.
	 */
	public boolean handleTouchEvents(MotionEvent event) {
		if (detector.onTouchEvent(event)) {
			return true;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (listener != null) {
				listener.OnSwipeListner();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null || listener == null) {
			return false;
		}
		float deltaX = e2.getX() - e1.getX();
		float deltaY = e2.getY() - e1.getY();
		if (Math.abs(deltaX) <= Math.abs(deltaY) || Math.abs(deltaX) < minFlingDistance
				|| Math.abs(velocityX) < minFlingVelocity) {
			return false;
		}
		if (deltaX < 0) {
			listener.OnFlingLeftListner();
		} else {
			listener.OnFlingRightListner();
		}
		return true;
	}
}
