package com.galberia.custom;

import android.view.View;

/**
 * Receives the direction of a swipe made on a view.
 */
public interface SwipeInterface {

	void bottom2top(View v);

	void left2right(View v);

	void right2left(View v);

	void top2bottom(View v);
}
