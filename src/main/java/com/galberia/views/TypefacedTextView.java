package com.galberia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galberia.R;

/**
 * TextView whose typeface is loaded from the assets path given in the first attribute of the
 * TypefacedTextView styleable (for example "fonts/application_font.ttf"). Without that attribute
 * the default typeface stays.
 */
public class TypefacedTextView extends TextView {

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skipped in the layout editor, which cannot read the app's assets.
		if (!isInEditMode()) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
			String typefaceAssetPath = styledAttrs.getString(0);
			styledAttrs.recycle();

			if (typefaceAssetPath != null) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceAssetPath));
			}
		}
	}
}
