/*
 * Binds a fixed settings list in which each entry is a map. Its keys "setting_item_imv",
 * "setting_item_tv" and "setting_item_value_tv" hold the icon resource id, the label and the
 * value. getView replaces SimpleAdapter's own binding with a view holder and rules by position:
 * positions 0, 2, 4, 5, 6 and 8 hide the value text, and position 7 uses 7-unit text instead of
 * 14.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melnevik.smarthome1.R;

import java.util.List;
import java.util.Map;

public class ConfigItemAdapter extends SimpleAdapter {
	LayoutInflater mInflater;
	List<? extends Map<String, ?>> mdata = null;

	public ConfigItemAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		// The same list given to the superclass is kept here, so getCount and getView read the
		// data SimpleAdapter was built with.
		mdata = data;
		this.mInflater = LayoutInflater.from(context);

	}

	class ViewHolder {
		int index;
		ImageView img_item;
		TextView tv_item;
		TextView tv_value;

		public ViewHolder(View o) {
			tv_item = (TextView) o.findViewById(R.id.setting_item_tv);
			img_item = (ImageView) o.findViewById(R.id.setting_item_imv);
			tv_value = (TextView) o.findViewById(R.id.setting_item_value_tv);
			o.setTag(this);
		}
	}

	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}

	public Object getItem(int position) {
		if (mdata != null && mdata.size() > position) {

			return mdata.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout viewgroup = null;

		if (convertView != null) {
			viewgroup = (FrameLayout) convertView;
		} else {
			viewgroup = (FrameLayout) this.mInflater.inflate(
					R.layout.alarm_setting_item, null);
			
			// The holder tags the new view with itself, which the getTag call below relies on.
			new ViewHolder(viewgroup);
		}
		ViewHolder holder = (ViewHolder) viewgroup.getTag();

		if (position == 0 || position == 2 || position == 4 || position == 5
				|| position == 6 || position == 8)// 这几项没有值
		{
			holder.tv_value.setVisibility(View.GONE);
		} else {
			holder.tv_value.setVisibility(View.VISIBLE);	// a recycled row may have hidden it
		}
		// The size is set on every bind so a recycled row from position 7 does not keep the small
		// text.
		if (position == 7) {
			holder.tv_value.setTextSize(7.f);
		} else {
			holder.tv_value.setTextSize(14.f);
		}
		Map<String, ?> map = mdata.get(position);
		// The icon entry must hold an Integer; a missing key fails when the null is unboxed.
		int imageId = (Integer) map.get("setting_item_imv");
		holder.img_item.setImageResource(imageId);
		String item = (String) map.get("setting_item_tv");
		holder.tv_item.setText(item);

		String value = (String) map.get("setting_item_value_tv");
		holder.tv_value.setText(value);
		return viewgroup;
	}

}
