/*
 * A text input layout that applies an asset font named in the library's TypefacedTextView
 * attributes; this is skipped in the layout editor.
 */
package com.selnonex.piefivepizza.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;
import com.galberia.R;

public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.TypefacedTextView);
            // Reads index 0 of that styleable and recycles the array right after. A null name
            // leaves the default typeface.
            String fontName = styledAttrs.getString(0);
            styledAttrs.recycle();

            if (fontName != null) {
                this.setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
            }
        }
    }

}
