/*
 * An editable text field that can load a font from an asset path given in layout attributes, moves
 * the cursor to the end on the first text change, and reports taps on its compound drawables.
 * setCompoundDrawables records the non-null drawables, and onTouchEvent tests each press against
 * their bounds. On a hit it flips a shared toggle and calls the registered listener with the side
 * that was hit. Drawables must be set through setCompoundDrawables, and the listener through
 * setDrawableClickListener, before touches can be matched.
 */
package com.selnonex.piefivepizza.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.material.textfield.TextInputEditText;
import com.galberia.R;

public class CustomTypefacedEditText extends TextInputEditText {

	/**
	 * Optional. When null, top and bottom hits still flip isClicked, but left and right hits fall
	 * through to normal touch handling.
	 */
	private DrawableClickListener clickListener;
	private Drawable drawableLeft;
	private Drawable drawableRight;
	private Drawable drawableTop;
	private Drawable drawableBottom;

	/**
	 * One toggle shared by all four drawables, flipped on each reported hit and passed to the
	 * listener.
	 */
	private boolean isClicked = false;
	/**
	 * Cleared after the first text change, so only that change moves the cursor to the end.
	 */
	private boolean isSelectedLast = true;

	

	public CustomTypefacedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skipped in layout preview, where the asset font and the text watcher are not set up.
		if (!isInEditMode()) {

			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.TypefacedTextView);
			String typefaceAssetPath = ta.getString(0);

			// The TypedArray is recycled once the path string has been read from it.
			ta.recycle();

			if (typefaceAssetPath != null) {
				setTypeface(Typeface.createFromAsset(context.getAssets(),
						typefaceAssetPath));
			}
			
			this.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if(isSelectedLast){
						CustomTypefacedEditText.this.setSelection(CustomTypefacedEditText.this.getText().length());
						isSelectedLast = false;
					}
					
				}
				
			});
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		drawableRight = null;
		drawableLeft = null;
		drawableTop = null;
		drawableBottom = null;
		super.finalize();
	}

	/**
	 * Press coordinates in view pixels, kept from the last ACTION_DOWN.
	 */
	int lastTouchX, lastTouchY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			lastTouchX = (int) (event.getX());
			lastTouchY = (int) (event.getY());

			// on drawable bottom clicked
			if (drawableBottom != null
					&& drawableBottom.getBounds().contains(lastTouchX,
							lastTouchY)) {
				isClicked = !isClicked;
				if (clickListener != null)
					clickListener.onClick(DrawableClickListener.DrawablePosition.BOTTOM, isClicked);
				return super.onTouchEvent(event);
			} else if (drawableTop != null
					&& drawableTop.getBounds().contains(lastTouchX, lastTouchY)) {
				isClicked = !isClicked;
				if (clickListener != null)
					clickListener.onClick(DrawableClickListener.DrawablePosition.TOP, isClicked);
				return super.onTouchEvent(event);
			} else if (drawableLeft != null) {

				Rect bounds = null;
				bounds = drawableLeft.getBounds();

				final float scale = getResources().getDisplayMetrics().density;
				// Tolerance of 13 density-independent pixels, rounded to whole pixels, e.g. 26 at
				// density 2.0.
				int fuzz = (int) (13 * scale + 0.5);

				int x, y;
				x = lastTouchX;
				y = lastTouchY;
				// On a miss, the point is shifted up and left by fuzz. Each coordinate keeps its
				// original value when the shifted one would not be positive, and y then takes the
				// smaller of the two. For example, touch (30,40) with fuzz 26 gives (4,14), then
				// (4,4).
				if (!bounds.contains(lastTouchX, lastTouchY)) {
					/* check the fuzz square before giving up */
					x = lastTouchX - fuzz;
					y = lastTouchY - fuzz;
					x = x > 0 ? x : lastTouchX;
					y = y > 0 ? y : lastTouchY;
					y = x < y ? x : y;
				}

				if (bounds.contains(x, y) && clickListener != null) {
					isClicked = !isClicked;
					clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT, isClicked);
					// Cancelling the event and returning false keeps the press from also being
					// handled as an ordinary touch.
					event.setAction(MotionEvent.ACTION_CANCEL);
					return false;
				}

			}

			if (drawableRight != null) {
				Rect bounds = null;
				bounds = drawableRight.getBounds();

				// Raw 13 pixels, not scaled by density as on the left side.
				int fuzz = 13;

				int x, y;
				x = lastTouchX + fuzz;
				y = lastTouchY - fuzz;
				// Measures from the right edge. For example, width 300 and touch x 280 give 300 -
				// 293 = 7; a value of 0 or below gets fuzz added back.
				x = getWidth() - x;					
				x = x <= 0 ? x + fuzz : x;
				y = y <= 0 ? lastTouchY : y;

				if (bounds.contains(x, y)) {

					if (clickListener != null) {
						isClicked = !isClicked;
						clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT, isClicked);
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		// Null arguments leave the previously stored drawable in place, so its old bounds are
		// still tested on touch.
		if (left != null)
			drawableLeft = left;
		if (right != null)
			drawableRight = right;
		if (top != null)
			drawableTop = top;
		if (bottom != null)
			drawableBottom = bottom;
		super.setCompoundDrawables(left, top, right, bottom);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.clickListener = listener;
	}

	public static interface DrawableClickListener {

		/**
		 * target is the side that was hit, and isClicked is the shared toggle after flipping.
		 */
		public void onClick(DrawablePosition target, boolean isClicked);

		public static enum DrawablePosition {
			TOP, BOTTOM, LEFT, RIGHT
		};

	}

	

}
