/*
 * Shows a list of DeviceSensor entries. Each row is inflated from areaitem and shows an icon
 * loaded from assets, the sensor's index and its name. setData replaces the backing list and
 * returns the adapter so calls can be chained. getCount treats a null list as empty, and getView
 * reads rows from that same list.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;

import java.util.List;

public class AreaListViewAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	List<DeviceSensor> data = null;
	int index = 0;

	public AreaListViewAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list is stored by reference, not copied.
	 */
	public AreaListViewAdapter setData(List<DeviceSensor> data) {
		this.data = data;
		return this;
	}

	@Override
	public int getCount() {		
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		if (data != null && data.size() > position) {
			return data.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FrameLayout viewgroup = null;

		// A recycled row is reused as is; it is assumed to be a FrameLayout inflated from
		// areaitem.
		if (convertView != null) {
			viewgroup = (FrameLayout) convertView;
		} else {
			viewgroup = (FrameLayout) this.mInflater.inflate(
					R.layout.areaitem, null);
		}
	    ImageView imv_type =(ImageView) viewgroup.findViewById(R.id.imv_sensor_type);
		TextView tv_name=(TextView)viewgroup.findViewById(R.id.tv_sensor_name);
		TextView tv_number=(TextView)viewgroup.findViewById(R.id.tv_sensor_number);
		DeviceSensor sensor_data = data.get(position);
		// The icon's asset path is "img/dev/" plus the name the device type list returns for this
		// sensor's type and subType.
		String imagename="img/dev/"+MyAppContext.device_type_list.getImgName(sensor_data.type, sensor_data.subType);
		if(imagename!=null)
			imv_type.setImageBitmap(Utils.getImageFromAssetsFile(imagename));
		tv_number.setTypeface(FontsManager.getSegoeWp());
		tv_name.setTypeface(FontsManager.getSegoeWp());
		tv_number.setText(""+sensor_data.index);
		// An empty name shows the unname string; a null name is passed to setText unchanged.
		if( sensor_data.name!=null&&sensor_data.name.equals(""))
			tv_name.setText(mInflater.getContext().getString(R.string.unname));
		else
            tv_name.setText(sensor_data.name);
		return viewgroup;
	}

	/**
	 * Tests bit 0x10 only: 0x13 gives true, 0x0F gives false.
	 */
	boolean isDependentArea(int zoneChar) // 检查0x10位是否置位
	{
		return ((zoneChar & 0x10) == 0x10);
	}
}
