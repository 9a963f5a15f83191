/*
 * Replaces Spinner's own popup with a Dialog that lists the strings from setList. A tap on row n
 * calls setSelection(n) and closes the dialog. Positions match only while the adapter given to
 * setAdapter holds the same entries in the same order. A null or empty list falls back to the
 * normal Spinner popup.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义Spinner: 点击时用对话框列出setList给的条目, 选中后setSelection(触发onItemSelected).
 * 调用者仍用同样的条目setAdapter, 位置一一对应.
 */
public class CustomerSpinner extends Spinner implements AdapterView.OnItemClickListener
{
	private List<String> list = new ArrayList<String>();
	private Dialog dialog = null;

	public CustomerSpinner(Context context)
	{
		super(context);
	}

	public CustomerSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setList(List<String> list)
	{
		this.list = list;
	}

	public void setList(String[] list)
	{
		// Arrays.asList returns a fixed-size view backed by the array, so later writes to the
		// array show here.
		this.list = Arrays.asList(list);
	}

	public List<String> getList()
	{
		return list;
	}

	@Override
	public boolean performClick()
	{
		if (list == null || list.isEmpty())
			return super.performClick();
		// A new ListView and Dialog are built on every click.
		ListView listView = new ListView(getContext());
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(this);
		// The dialog's look comes from R.style.spinnerdialog.
		dialog = new Dialog(getContext(), R.style.spinnerdialog);
		dialog.setContentView(listView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Spinner reports the choice to its OnItemSelectedListener only when the position changes.
		setSelection(position);
		if (dialog != null)
		{
			dialog.dismiss();
			// Cleared so that a stale dialog is never dismissed twice.
			dialog = null;
		}
	}
}
