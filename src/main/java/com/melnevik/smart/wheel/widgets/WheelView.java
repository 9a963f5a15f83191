/*
 * A vertical picker that draws adapter items around a centre row and moves through them by drag or
 * fling. currentItem and offset together give the position: offset is the pixel shift of the
 * centre row, and scrollByPixels turns it into whole-item steps once it passes half an item. Drags
 * call scrollByPixels from onTouchEvent. Flings run a Scroller, and computeScroll feeds its
 * per-frame deltas into the same method until the fling stops, then snaps offset to 0. The adapter
 * is read on every draw, so changed data shows after invalidate.
 */
package com.melnevik.smart.wheel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 滚轮选择器: 画出可见的几项, 中间一项为当前项(高亮, 右边写单位), 标题画在最上面一行.
 * 上下拖动或快速滑动改变当前项, 可循环.
 */
public class WheelView extends View
{
	/** 滚轮的数据: 项数和每项的文字 */
	public interface WheelViewAdapter
	{
		int getItemsCount();

		CharSequence getItemText(int index);
	}

	private WheelViewAdapter adapter = null;
	private int currentItem = 0;
	private boolean cyclic = false;
	/**
	 * Sets the measured height and how many rows onDraw tries to draw.
	 */
	private int visibleItems = 5;
	private String unit = null;
	private String title = null;

	private final float density;
	/**
	 * 40dp, e.g. 80px at density 2. The optional title row uses this height too.
	 */
	private final int itemHeight;
	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	// 拖动中当前项偏离中心的距离, 在 -itemHeight/2..itemHeight/2 之间
	private float offset = 0;
	private float lastY;
	/**
	 * The Scroller y already applied. It is reset to 0 for each fling because every fling starts
	 * at y 0.
	 */
	private int lastFlingY;
	private final Scroller scroller;
	private final int minFlingVelocity;
	/**
	 * Obtained on the first touch event and recycled on UP or CANCEL.
	 */
	private VelocityTracker velocityTracker = null;

	public WheelView(Context context)
	{
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setTextSize(18 * density);
		itemPaint.setColor(Color.GRAY);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setTextSize(22 * density);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setFakeBoldText(true);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(density);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setViewAdapter(WheelViewAdapter adapter)
	{
		this.adapter = adapter;
		// Re-clamps the kept index against the new item count.
		setCurrentItem(currentItem);
		invalidate();
	}

	public void setCurrentItem(int index)
	{
		// With no items, the index is stored unchanged.
		int count = getItemsCount();
		if (count > 0)
		{
			// Java's % keeps the sign, hence the extra + count. With a count of 10, -1 gives 9
			// when cyclic and 0 otherwise.
			if (cyclic)
				index = ((index % count) + count) % count;
			else
				index = Math.max(0, Math.min(count - 1, index));
		}
		// Stops any fling so that it cannot move the wheel away from the item just set.
		scroller.forceFinished(true);
		offset = 0;
		currentItem = index;
		invalidate();
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	public void setCyclic(boolean cyclic)
	{
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count)
	{
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
		invalidate();
	}

	public void setTitle(String title)
	{
		this.title = title;
		requestLayout();
		invalidate();
	}

	private int getItemsCount()
	{
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getTitleHeight()
	{
		return (title == null || title.length() == 0) ? 0 : itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// 100dp wide by default. The height is title + rows + padding, e.g. 5 rows of 80px and a
		// title give 480px plus padding.
		int width = getDefaultSize((int) (100 * density), widthMeasureSpec);
		int height = resolveSize(getTitleHeight() + visibleItems * itemHeight
				+ getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		int titleHeight = getTitleHeight();
		// The title sits in the first itemHeight of the content area, above the clip set below.
		if (titleHeight > 0)
			canvas.drawText(title, cx, getPaddingTop() + textBaseline(itemHeight / 2f, itemPaint), itemPaint);

		int top = getPaddingTop() + titleHeight;
		// The centre of the area below the title, where the selected row sits.
		float centerY = top + (getHeight() - top - getPaddingBottom()) / 2f;
		// These two lines mark the top and bottom of the selected band.
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

		int count = getItemsCount();
		if (count == 0)
			return;
		canvas.save();
		// Clips to the area below the title, so rows that scroll upward never draw over it.
		canvas.clipRect(0, top, getWidth(), getHeight() - getPaddingBottom());
		// One extra row on each side: 5 visible items give rows -3..3, so rows that are partly
		// scrolled in still appear at the edges.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++)
		{
			int index = currentItem + i;
			if (cyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			CharSequence text = adapter.getItemText(index);
			if (text == null)
				continue;
			// Row i lies i item heights from the centre, shifted by the drag offset.
			float y = centerY + i * itemHeight + offset;
			Paint p = (i == 0) ? currentPaint : itemPaint;
			canvas.drawText(text.toString(), cx, textBaseline(y, p), p);
			if (i == 0 && unit != null && unit.length() > 0)
			{
				// The unit starts 6dp to the right of the current item's text.
				float x = cx + p.measureText(text.toString()) / 2 + 6 * density;
				// itemPaint is shared, so its alignment is put back to CENTER right after the unit
				// is drawn.
				itemPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(unit, x, textBaseline(y, itemPaint), itemPaint);
				itemPaint.setTextAlign(Paint.Align.CENTER);
			}
		}
		canvas.restore();
	}

	private static float textBaseline(float centerY, Paint p)
	{
		// ascent is negative, so this puts the text's vertical middle on centerY.
		return centerY - (p.ascent() + p.descent()) / 2;
	}

	/**
	 * 移动dy像素, 越过半项就换当前项. 不循环时停在两端.
	 */
	private void scrollByPixels(float dy)
	{
		int count = getItemsCount();
		if (count == 0)
			return;
		// With itemHeight 80, offset 30 and dy 20, offset becomes 50. round(0.625) is 1, so the
		// previous item becomes current and offset becomes -30. Dragging down moves to earlier
		// items.
		offset += dy;
		int steps = Math.round(offset / itemHeight);
		if (steps != 0)
		{
			int item = currentItem - steps;
			if (cyclic)
				item = ((item % count) + count) % count;
			else
				item = Math.max(0, Math.min(count - 1, item));
			offset -= steps * itemHeight;
			currentItem = item;
		}
		// Without cyclic, a push past either end is dropped and any fling stops there.
		if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0)))
		{
			offset = 0;
			scroller.forceFinished(true);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves the gesture to the parent.
		if (!isEnabled() || getItemsCount() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			// Keeps parents such as a pager or scroll view from taking the vertical drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollByPixels(event.getY() - lastY);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			int vy = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			lastFlingY = 0;
			// The bounds are huge so that a fling ends by friction. Slower releases snap straight
			// to the nearest item.
			if (Math.abs(vy) > minFlingVelocity)
				scroller.fling(0, 0, 0, vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			else
				offset = 0; // 停在最近的一项
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll()
	{
		// Nothing to do between flings. This also keeps it from resetting the offset of a drag in
		// progress.
		if (scroller.isFinished())
			return;
		if (scroller.computeScrollOffset())
		{
			int y = scroller.getCurrY();
			// Applies only this frame's movement. scrollByPixels may stop the scroller at an end.
			scrollByPixels(y - lastFlingY);
			lastFlingY = y;
		}
		// When the fling ends, the wheel snaps to the item nearest the centre.
		if (scroller.isFinished())
			offset = 0; // 停在最近的一项
		invalidate();
	}
}
