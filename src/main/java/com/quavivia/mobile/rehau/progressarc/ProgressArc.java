/*
 * Draws two strokes on one square centred in the padded area: the rim circle first, then the bar
 * arc over it. The setters only store a value and call invalidate. onDraw reconfigures both paints
 * from the fields on every pass.
 */
package com.quavivia.mobile.rehau.progressarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress arc: a full rim circle with a bar drawn over it clockwise from the top.
 * Progress is given in degrees, 0 to 360.
 */
public class ProgressArc extends View {

	private int rimWidth = 10;
	private int barWidth = 10;
	private int rimColor = Color.LTGRAY;
	private int barColor = Color.RED;
	private int progress = 0;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressArc(Context context) {
		super(context);
	}

	public ProgressArc(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
		invalidate();
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		invalidate();
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
		invalidate();
	}

	/**
	 * Sets the arc length in degrees; values outside 0..360 are held to that range.
	 */
	public void setProgress(int progress) {
		// Example: 400 draws a full circle, and -30 draws no bar.
		this.progress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Strokes are centred on the oval's outline, so insetting by half the wider stroke keeps
		// both strokes inside the square.
		float inset = Math.max(rimWidth, barWidth) / 2f;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Example: 200 by 100 content with no padding gives a size of 100, left 50 and top 0. With
		// 10 px strokes, the oval runs from 55 to 145 across and from 5 to 95 down.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		rimPaint.setColor(rimColor);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);

		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setColor(barColor);
		// A start angle of -90 is twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
