/*
 * Forces a square measure by passing the larger measure spec for both width and height.
 */
package com.selnonex.piefivepizza.views;

import android.content.Context;
import android.util.AttributeSet;

import com.galberia.views.TypefacedTextView;

public class CustomMarkerText extends TypefacedTextView {

    public CustomMarkerText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Compares the raw MeasureSpec ints, which include the mode bits, not just the sizes.
        if (width > height) {
            super.onMeasure(width, width);
        } else {
            super.onMeasure(height, height);
        }
    }
}
