/*
 * Supplies a WheelView with text items held in a list that can be replaced.
 */
package com.melnevik.smart.adapters;

import android.content.Context;

import com.melnevik.smart.wheel.widgets.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字滚轮的数据: 第i项为list.get(i).
 */
public class TextPickerAdapter implements WheelView.WheelViewAdapter
{
	private List<String> list = new ArrayList<String>();

	public TextPickerAdapter(Context context)
	{
	}

	public void setData(List<String> list)
	{
		// Keeps the caller's list itself, so later changes to it show on the next draw. null is
		// allowed and reads as empty.
		this.list = list;
	}

	@Override
	public int getItemsCount()
	{
		return list == null ? 0 : list.size();
	}

	@Override
	public CharSequence getItemText(int index)
	{
		// Same bounds rule as DateNumericAdapter: null outside the range, and WheelView skips that
		// row.
		if (index < 0 || index >= getItemsCount())
			return null;
		return list.get(index);
	}
}
