/*
 * Supplies a WheelView with a run of integers that is computed on demand rather than stored, so a
 * long range costs no memory.
 */
package com.melnevik.smart.adapters;

import android.content.Context;

import com.melnevik.smart.wheel.widgets.WheelView;

/**
 * 数字滚轮的数据: 第i项的值为 start + i * interval.
 */
public class DateNumericAdapter implements WheelView.WheelViewAdapter
{
	private int start;
	private int count;
	private int interval = 1;

	/**
	 * min..max, 两端都包含: (0, 90) 有91项, 第i项为i.
	 */
	public DateNumericAdapter(Context context, int min, int max)
	{
		this.start = min;
		// The count includes both ends, e.g. 1..12 gives 12 items.
		this.count = max - min + 1;
	}

	/**
	 * 从start开始共count项, 间隔interval: (0, 4, 15) 为 0,15,30,45.
	 */
	public DateNumericAdapter(Context context, int start, int count, int interval)
	{
		this.start = start;
		this.count = count;
		this.interval = interval;
	}

	@Override
	public int getItemsCount()
	{
		return count;
	}

	@Override
	public CharSequence getItemText(int index)
	{
		// An out-of-range index returns null, and WheelView.onDraw skips any row whose text is
		// null.
		if (index < 0 || index >= count)
			return null;
		return String.valueOf(start + index * interval);
	}
}
