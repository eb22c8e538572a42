/*
 * Moves the host activity's currentPage by one on each horizontal swipe and rescrolls:
 * right-to-left always advances, left-to-right goes back only above page 0, and vertical swipes do
 * nothing.
 */
package com.galberia;

import android.view.View;

import com.galberia.custom.SwipeInterface;

// Pages the home screen cards on horizontal swipes
class HomeVisitSwipeHandler implements SwipeInterface {
	
	HomeVisitBasedActivity activity;
	
	@Override
	public void top2bottom(View v) {

	}

	@Override
	public void right2left(View v) {
		activity.currentPage++;
		activity.scrollToPage();
	}

	@Override
	public void left2right(View v) {
		if (activity.currentPage > 0) {
			activity.currentPage--;
			activity.scrollToPage();
		}
	}

	@Override
	public void bottom2top(View v) {

	}
}
