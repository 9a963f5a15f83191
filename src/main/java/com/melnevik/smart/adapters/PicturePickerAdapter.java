/*
 * Shows picture rows from a list of maps, each with an image, a title and a check mark, and
 * forwards taps and long presses with the row position. It extends SimpleAdapter but overrides
 * getView to bind three fixed map keys itself, so the from and to arrays given to the constructor
 * play no part in this binding. Listeners are set through their setters and may stay null, in
 * which case presses are ignored.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melnevik.smarthome1.R;

import java.util.List;
import java.util.Map;

public class PicturePickerAdapter extends SimpleAdapter
						implements View.OnClickListener,View.OnLongClickListener{
	/**
	 * The same list handed to SimpleAdapter, so count, items and binding here all read one list.
	 */
	List<? extends Map<String, ?>> mdata = null;
	public static final int MODE_PICK_SENSOR = 1;
	public static final int MODE_PICK_ROOM_SCENE = 2;
	
	public interface IOnItemClickListener{
		public void onItemClicked(int position,View v);
	}
	public interface IOnItemLongClickListener{
		public void onItemLongClicked(int position,View v);
	}
	
	private IOnItemClickListener listener = null;
	private IOnItemLongClickListener long_listener = null;
	
	private int m_mode = MODE_PICK_SENSOR;
	public void setViewMode(int mode){
		m_mode = mode;
	}
	public void setItemClickListener(IOnItemClickListener listener)
	{
		this.listener = listener;
	}

	LayoutInflater mInflater;
	public void setItemLongClickListener(IOnItemLongClickListener long_listener) {
		this.long_listener = long_listener;
	}
	public PicturePickerAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String from[],
			int to[]) {
		super(context, data, resource, from, to);
		this.mdata = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.mdata == null ? 0 : this.mdata.size();
	}

	@Override
	public Object getItem(int position) {
		if(this.mdata == null || this.mdata.size() <= position){
			return null;
		}
		return this.mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if( m_mode != MODE_PICK_SENSOR )
			{
				convertView = mInflater.inflate(
						R.layout.picturepicker_item, null);
			}else{
				convertView = mInflater.inflate(
						R.layout.picturepicker_item, null);
			}
		}
		ImageView pictureview = (ImageView) convertView
				.findViewById(R.id.picture_picker_imv);
		ImageView chooseView = (ImageView) convertView
				.findViewById(R.id.picture_picker_choose_imv);
		TextView title = (TextView) convertView
				.findViewById(R.id.picture_picker_tv);

		//draw the child icon or normal icon
		Map<String, ?> map = this.mdata.get(position);
		// picture_picker_imv must hold an Integer drawable resource id, and
		// picture_picker_choose_imv an Integer where 1 shows the check mark and any other value
		// hides it.
		pictureview
				.setImageResource((Integer) map.get("picture_picker_imv"));
		chooseView.setVisibility((Integer) map
				.get("picture_picker_choose_imv") == 1 ? View.VISIBLE
				: View.GONE);
		title.setText((String) map.get("picture_picker_tv"));

		// The whole row carries its position and both listeners; the tag is rewritten on each bind
		// because rows are recycled.
		convertView.setTag(position);
		convertView.setOnClickListener(this);
		convertView.setOnLongClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Reads the position set in getView and passes the tapped row view along with it.
		int pos = (Integer) v.getTag();
		if (listener != null) {
			listener.onItemClicked(pos, v);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int pos = (Integer) v.getTag();
		if (long_listener != null) {
			long_listener.onItemLongClicked(pos, v);
		}
		// A long press that a listener took is consumed, so releasing it fires no onClick.
		return long_listener != null;
	}
}
