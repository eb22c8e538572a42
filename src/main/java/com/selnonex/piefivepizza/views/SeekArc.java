package com.selnonex.piefivepizza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selnonex.piefivepizza.R;

/**
 * Circular progress shown on the rewards card. The progress is an angle in degrees, drawn
 * clockwise from the top over a full-circle track: 0 draws no arc and 360 closes the circle.
 */
public class SeekArc extends View {

	private static final int MAX_PROGRESS = 360;
	private static final int START_ANGLE = -90;

	private int progress = 0;
	private final Paint arcPaint;
	private final Paint progressPaint;
	private final RectF arcRect = new RectF();

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(context.getResources().getColor(R.color.seek_arc_track));
		arcPaint.setStrokeWidth(2 * density);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(context.getResources().getColor(R.color.seek_arc_progress));
		progressPaint.setStrokeWidth(4 * density);
	}

	/**
	 * Sets the drawn angle in degrees, kept within 0 to 360.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
		invalidate();
	}

	/**
	 * Stroke width of the track, in pixels.
	 */
	public void setArcWidth(int arcWidth) {
		arcPaint.setStrokeWidth(arcWidth);
		invalidate();
	}

	/**
	 * Stroke width of the progress arc, in pixels.
	 */
	public void setProgressWidth(int progressWidth) {
		progressPaint.setStrokeWidth(progressWidth);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The circle is centred in the padded area, and the wider stroke stays inside it.
		float stroke = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth());
		float radius = (Math.min(width, height) - stroke) / 2f;
		if (radius <= 0)
			return;
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

		canvas.drawArc(arcRect, START_ANGLE, MAX_PROGRESS, false, arcPaint);
		if (progress > 0)
			canvas.drawArc(arcRect, START_ANGLE, progress, false, progressPaint);
	}
}
