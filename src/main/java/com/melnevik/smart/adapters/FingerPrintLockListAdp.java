/*
 * Lists fingerprint entries held as DeviceSensor objects, showing each one's name and index with
 * edit and save buttons, plus a submenu icon when the constructor flag asks for it. Edit only
 * passes the row position to the listener. Save first copies the row's name text into its
 * DeviceSensor, so the data changes even with no listener, and then reports the position and name.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smarthome1.R;

import java.util.List;

public class FingerPrintLockListAdp extends BaseAdapter implements
		View.OnClickListener {

	List<DeviceSensor> data = null;
	LayoutInflater mInflater;
	IOnButtonClick listener = null;
	int editIndex = -1;

	public interface IOnButtonClick {
		void onEditClicked(int index);
		
		void onSaveClicked(int index, String name);
	}

	/**
	 * Set once in the constructor and applied to every row.
	 */
	boolean m_showSubmenu = false;

	public FingerPrintLockListAdp(Context context, boolean showSubmenu) {
		mInflater = LayoutInflater.from(context);
		m_showSubmenu = showSubmenu;
	}

	public FingerPrintLockListAdp setData(List<DeviceSensor> data) {
		this.data = data;
		return this;
	}

	public void setListener(IOnButtonClick listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		if (data != null && data.size() > position)
			return data.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.fingerprint_lock_item, null);
			// The holder tags itself onto the new row, and getTag below fetches it for both new
			// and recycled rows.
			new ViewHolder(convertView);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Visibility is set in both branches so a recycled row never keeps a stale state.
		if (m_showSubmenu)
			holder.imv_showsubmenu.setVisibility(View.VISIBLE);
		else {
			holder.imv_showsubmenu.setVisibility(View.INVISIBLE);

		}
		DeviceSensor deviceSensor = data.get(position);
		holder.ed_fp_name.setText(deviceSensor.name);
		holder.ed_fp_name.setTag(position);
		// The index is made into a String, since setText with an int would treat it as a resource
		// id.
		holder.tv_fp_index.setText(deviceSensor.index + "");
		holder.bt_edit.setTag(position);
		holder.bt_edit.setOnClickListener(this);

		holder.bt_save.setTag(position);
		holder.bt_save.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = 0;
		switch (v.getId()) {
		case R.id.bt_edit:
			position = (Integer) v.getTag();

			if (listener != null)
				listener.onEditClicked(position);

			break;
		case R.id.bt_save:
			position = (Integer) v.getTag();
			
			// The name is read from the row at click time via the button's parent, so the save
			// button and the name field must share that parent.
			View parent = (View) v.getParent();
			TextView textView = (TextView) parent.findViewById(R.id.ed_fp_name);
			
			// The list entry is updated before the listener runs, so onSaveClicked sees the new
			// name.
			data.get(position).name = textView.getText().toString();			

			if (listener != null)
				listener.onSaveClicked(position,data.get(position).name);
			break;
		}

	}

	class ViewHolder {

		ImageView imv_showsubmenu;
		TextView ed_fp_name;
		TextView tv_fp_index;
		Button bt_edit;
		Button bt_save;

		public ViewHolder(View convertView) {
			imv_showsubmenu = (ImageView) convertView
					.findViewById(R.id.imv_showsubmenu);
			ed_fp_name = (TextView) convertView.findViewById(R.id.ed_fp_name);
			tv_fp_index = (TextView) convertView.findViewById(R.id.tv_fp_index);

			bt_edit = (Button) convertView.findViewById(R.id.bt_edit);
			bt_save = (Button) convertView.findViewById(R.id.bt_save);
			convertView.setTag(this);
		}
	}

}
