/*
 * A ListView adapter that builds each row in code: a text view with weight 1 and an image on the
 * right. Rows are recycled through a ViewHolder kept in the row's tag.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.data.StringImageHolder;

import java.util.List;

/**
 * 列表项 = 文字name + 图片resId (如WiFi名和信号图标). 保留传入的list引用, 调用者改list后notifyDataSetChanged.
 */
public class ListViewStringImageAdapter extends BaseAdapter
{
	private Context context;
	private List<StringImageHolder> list;
	private boolean showImage;

	public ListViewStringImageAdapter(Context context, List<StringImageHolder> list, boolean showImage)
	{
		this.context = context;
		this.list = list;
		this.showImage = showImage;
	}

	@Override
	public int getCount()
	{
		// A null list shows as an empty list instead of throwing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Builds a new row only when there is no recycled view. A recycled row already has its
		// holder in its tag.
		if (convertView == null)
		{
			float density = context.getResources().getDisplayMetrics().density;
			// 12dp converted to pixels, e.g. density 2 gives 24px of padding on each side.
			int pad = (int) (12 * density);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			holder = new ViewHolder();
			holder.name = new TextView(context);
			holder.name.setTextSize(16);
			// Width 0 with weight 1 lets the text take all the space the image leaves, which keeps
			// the image at the right edge.
			row.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			holder.image = new ImageView(context);
			row.addView(holder.image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setTag(holder);
			convertView = row;
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		StringImageHolder item = list.get(position);
		holder.name.setText(item.name);
		// Every branch sets the image's visibility, so a recycled row never keeps the previous
		// item's icon. resId 0 means no picture.
		if (showImage && item.resId != 0)
		{
			holder.image.setImageResource(item.resId);
			holder.image.setVisibility(View.VISIBLE);
		} else
		{
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder
	{
		TextView name;
		ImageView image;
	}
}
