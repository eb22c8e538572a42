/*
 * Draws a fixed blue ring, 35 px wide, centred in the view and inset so that the stroke stays
 * within the smaller dimension.
 */
package com.selnonex.piefivepizza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    Paint paint = null;

    public CircleView(Context context) {
        super(context);
        paint = new Paint();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int desiredWidth = getWidth();
        int desiredHeight = getHeight();

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // For example, a 200x100 view gives radius 50 at (100, 50) and draws the path at 22. A
        // stroke straddles its path by half its width, so the outer edge reaches 39.5, inside the
        // 50 limit.
        int radius = Math.min(viewWidth, viewHeight) / 2;

        final int cx = viewWidth / 2;
        final int cy = viewHeight / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(35);
        paint.setAntiAlias(true);
        canvas.drawCircle(cx, cy, radius-28, paint);

    }
}
