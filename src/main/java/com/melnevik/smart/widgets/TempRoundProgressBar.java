/*
 * Ring gauge drawn entirely in onDraw: a grey 270-degree track starting at 135 degrees, an orange
 * arc over the share from min to progress, and the progress value with a degree-Celsius sign
 * centred inside. The setters only store a value and invalidate. Geometry is recomputed on every
 * draw from the padded square.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环温度条: 从min到max画一段270度的圆弧, 已到的部分高亮, 中间写当前温度.
 */
public class TempRoundProgressBar extends View
{
	private int max = 100;
	private int min = 0;
	private int progress = 0;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public TempRoundProgressBar(Context context)
	{
		this(context, null);
	}

	public TempRoundProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
	}

	public void setMax(int max)
	{
		this.max = max;
		invalidate();
	}

	public void setMin(int min)
	{
		this.min = min;
		invalidate();
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0)
			return;
		// The stroke is a twelfth of the square side, and the radius subtracts it so the stroke
		// stays inside the square: size 120 gives stroke 10 and r 55.
		float stroke = size / 12;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float r = (size - stroke) / 2;
		oval.set(cx - r, cy - r, cx + r, cy + r);

		ringPaint.setStrokeWidth(stroke);
		ringPaint.setColor(Color.LTGRAY);
		// A start at 135 degrees with a 270-degree sweep ends at 45 degrees, which leaves the
		// bottom quarter open.
		canvas.drawArc(oval, 135, 270, false, ringPaint);

		// Example: min 10, max 30, progress 25 gives ratio 0.75 and a sweep of 202.5 degrees. If
		// max is not above min the ratio is 0, and clamping keeps out-of-range progress on the
		// track.
		float ratio = max > min ? (float) (progress - min) / (max - min) : 0;
		ratio = Math.max(0, Math.min(1, ratio));
		ringPaint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
		canvas.drawArc(oval, 135, 270 * ratio, false, ringPaint);

		textPaint.setTextSize(size / 4);
		// Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
		// cy.
		canvas.drawText(progress + "\u2103", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
	}
}
