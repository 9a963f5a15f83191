/*
 * Lists DeviceSensor entries, showing each one's index, name and an icon from assets next to an
 * edit text. The edit text carries its row position as a tag, and its clicks go through onClick to
 * the registered IOnOffClickedListener together with that position.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;

import java.util.List;

public class DeviceListAdapterA extends BaseAdapter implements View.OnClickListener {
	LayoutInflater mInflater;
	List<DeviceSensor> mdata = null;
	IOnOffClickedListener listener = null;

	public DeviceListAdapterA(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}

	public void setData(List<DeviceSensor> data) {
		this.mdata = data;
	}

	/**
	 * Callback that receives the position and view of a clicked edit text.
	 */
	public interface IOnOffClickedListener {
		void onEditClicked(int pos, View v);
	}

	public void setOnOffClickedListener(IOnOffClickedListener l) {
		this.listener = l;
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

		LinearLayout viewgroup = null;

		if (convertView != null) {
			viewgroup = (LinearLayout) convertView;
		} else {
			viewgroup = (LinearLayout) this.mInflater.inflate(
					R.layout.device_item_a, null);
		}

		TextView tv_name = (TextView) viewgroup
				.findViewById(R.id.tv_device_name);
		ImageView imv_img = (ImageView) viewgroup
				.findViewById(R.id.imv_deviceimg);
		TextView tv_edit = (TextView) viewgroup.findViewById(R.id.tv_edit);
		TextView tv_deviceid = (TextView) viewgroup.findViewById(R.id.tv_device_id);
		// getItem returns null for positions past the list, so getView depends on the list view
		// asking only for positions below getCount.
		DeviceSensor sensor = (DeviceSensor) getItem(position);
		tv_deviceid.setText(""+sensor.index);
		// An empty name shows the unname string; a null name is passed to setText unchanged.
		if (sensor.name != null && sensor.name.equals(""))
			tv_name.setText(mInflater.getContext().getString(R.string.unname));
		else
			tv_name.setText(sensor.name);

		// The icon's asset path is "img/dev/" plus the name the device type list returns for this
		// sensor's type and subType.
		String imagename = "img/dev/"
				+ MyAppContext.device_type_list.getImgName(sensor.type,
						sensor.subType);
		if (imagename != null)
			imv_img.setImageBitmap(Utils.getImageFromAssetsFile(imagename));
		// The tag is reset on every bind so a recycled row reports its current position.
		tv_edit.setTag(Integer.valueOf(position));
		tv_edit.setOnClickListener(this);
		return viewgroup;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_edit:
			// With no listener registered, edit taps are ignored.
			if (listener != null) {
				listener.onEditClicked((Integer) v.getTag(), v);
			}
			break;
		}
	}

}
