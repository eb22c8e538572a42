/*
 * A numeric EditText capped at six characters that draws its own look instead of the usual text,
 * since onDraw never calls super. Each draw splits the padded width into six rounded outline boxes
 * and centres the typed character for each filled position. Colour, size and typeface come from
 * the field's own text attributes at draw time. onSelectionChanged keeps the caret at the end, so
 * editing can only append or delete from the end.
 */
package com.galberia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An entry field for a six-digit code, drawn as one box per digit with the typed digits in
 * their boxes. The text is the code typed so far.
 */
public class PinView extends AppCompatEditText {

    private static final int PIN_LENGTH = 6;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float boxSpacing;
    private final float boxRadius;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The length filter also caps pasted or programmatically set text at six characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setCursorVisible(false);
        setBackground(null);
        // Long-press is turned off so the selection and paste menu does not appear.
        setLongClickable(false);

        boxSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        boxRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));
        digitPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float availableWidth = getWidth() - left - getPaddingRight();
        float boxHeight = getHeight() - top - getPaddingBottom();
        // Six boxes share the width minus five gaps: with 400px available and an 8dp gap of 16px
        // at density 2, each box is (400 − 80) / 6 ≈ 53.3px wide.
        float boxWidth = (availableWidth - boxSpacing * (PIN_LENGTH - 1)) / PIN_LENGTH;

        // Read on every draw, so a changed text colour or size shows on the next redraw.
        boxPaint.setColor(getCurrentTextColor());
        digitPaint.setColor(getCurrentTextColor());
        digitPaint.setTextSize(getTextSize());
        digitPaint.setTypeface(getTypeface());

        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        Paint.FontMetrics metrics = digitPaint.getFontMetrics();
        for (int i = 0; i < PIN_LENGTH; i++) {
            float boxLeft = left + i * (boxWidth + boxSpacing);
            box.set(boxLeft, top, boxLeft + boxWidth, top + boxHeight);
            canvas.drawRoundRect(box, boxRadius, boxRadius, boxPaint);
            if (i < length) {
                // Ascent is negative and descent positive, so this centres the glyph vertically:
                // with ascent −28 and descent 7 the baseline is centerY + 10.5.
                float baseline = box.centerY() - (metrics.ascent + metrics.descent) / 2;
                canvas.drawText(text, i, i + 1, box.centerX(), baseline, digitPaint);
            }
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The caret always stays after the last digit.
        CharSequence text = getText();
        // setSelection re-enters this method with both ends at the end, which then falls through
        // to super.
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
