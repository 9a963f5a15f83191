/*
 * Shows CommunityStoreInfo entries as rows with content text, a time string and a dot image chosen
 * by validDay. A ViewHolder stored as the row's tag means the child views are looked up only once
 * per inflated row.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.data.CommunityStoreInfo;
import com.melnevik.smarthome1.R;

import java.util.List;

public class CommunityStoreInfoAdapter extends BaseAdapter {

	Context mcontext;
	List<CommunityStoreInfo> m_data;
	LayoutInflater mInflater;

	public CommunityStoreInfoAdapter(Context context) {
		this.mcontext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The constructor tags the view with the holder, and getView relies on that for every row.
	 */
	class ViewHolder {
		TextView tv_updatetime;
		TextView tv_store_content;
		ImageView imv_mark;

		public ViewHolder(View view) {
			imv_mark = (ImageView) view.findViewById(R.id.imv_mark);
			tv_store_content = (TextView) view
					.findViewById(R.id.tv_store_content);
			tv_updatetime = (TextView) view.findViewById(R.id.tv_updatetime);
			view.setTag(this);
		}
	}

	@Override
	public int getCount() {
		return m_data == null ? 0 : m_data.size();
	}

	@Override
	public Object getItem(int index) {
		return m_data == null ? null : m_data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adp_community_store_info,
					null);
			holder = new ViewHolder(convertView);
		}
		// The holder always comes from the tag, which covers both freshly inflated and recycled
		// rows.
		holder = (ViewHolder) convertView.getTag();
		CommunityStoreInfo p = m_data.get(position);
		holder.tv_store_content.setText(p.content);
		holder.tv_updatetime.setText(p.time);
		// validDay above 0 gives dot_1, and 0 or below gives dot_2. One image is set on every
		// bind, so a recycled row never keeps an old dot.
		if (p.validDay > 0)// 有有效期
		{
			holder.imv_mark.setImageResource(R.drawable.dot_1);
		} else
			holder.imv_mark.setImageResource(R.drawable.dot_2);

		return convertView;

	}

	/**
	 * The list is stored by reference, and a null list counts as empty.
	 */
	public void setData(List<CommunityStoreInfo> data) {
		this.m_data = data;
	}
}
