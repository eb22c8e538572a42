package com.galberia.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One hole of a punch card row. The hole's index on the card is its view id, so the punch
 * animation finds the hole to punch with findViewById(index).
 */
public class GalberiaBaseBtnView extends ImageView {

	/**
	 * @param weight
	 *            share of the row's width this hole takes.
	 * @param index
	 *            position of the hole on the card, used as the view id.
	 * @param holeDrawable
	 *            drawable resource of the hole (empty, filled, referral, gift).
	 * @param padding
	 *            padding in pixels on every side of the hole.
	 */
	public GalberiaBaseBtnView(Context context, float weight, int index, int holeDrawable, int padding) {
		super(context);
		setId(index);
		// Width 0 with a weight shares the row evenly between its holes.
		setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		setImageResource(holeDrawable);
		setAdjustViewBounds(true);
		setScaleType(ScaleType.FIT_CENTER);
		setPadding(padding, padding, padding, padding);
	}
}
