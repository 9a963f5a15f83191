/*
 * Lists devices that can be added to a scene, each with its type image, its name and a join button
 * that reports the row position to the IOnJoinClicked listener. The list from setData is read as
 * is; getView inflates a row only when no recycled view comes in and looks up the child views on
 * every bind.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;

import java.util.List;

public class EditSceneDevListAdapter extends BaseAdapter implements
		View.OnClickListener {

	public interface IOnJoinClicked {
		void onJoinClicked(int position);
	}

	List<DeviceSensor> mdata = null;
	LayoutInflater mInflater;
	IOnJoinClicked listener = null;

	public EditSceneDevListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);

	}

	public void setData(List<DeviceSensor> data) {
		mdata = data;
	}

	public void setOnJoinClickedListener(IOnJoinClicked l) {
		listener = l;
	}

	@Override
	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {
		if (mdata == null || mdata.size() <= position)
			return null;
		return mdata.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout row = (LinearLayout) convertView;
		DeviceSensor data = (DeviceSensor) getItem(position);

		if (convertView == null) {
			row = (LinearLayout) mInflater.inflate(
					R.layout.item_edit_scene_devlist, null);
		}

		TextView devname = (TextView) row.findViewById(R.id.tv_devicename);
		ImageView imageItem = (ImageView) row.findViewById(R.id.imv_dev);

		Button bt_join = (Button) row.findViewById(R.id.bt_join);

		// The image path is the type table's image name for this type and subtype, prefixed with
		// img/dev/.
		String imagePath = "img/dev/"
				+ MyAppContext.device_type_list.getImgName(data.type,
						data.subType);
		if (imagePath != null) {
			Bitmap bmp = Utils.getImageFromAssetsFile(imagePath);
			imageItem.setImageBitmap(bmp);
		}

		devname.setText(data.name);
		// The row index rides on the button's tag and is read back in onClick.
		bt_join.setTag(position);
		bt_join.setOnClickListener(this);

		return row;
	}

	@Override
	public void onClick(View v) {
		// Only bt_join clicks are handled, and nothing happens while no listener is set.
		switch (v.getId()) {
		case R.id.bt_join:
			int position = ((Integer) v.getTag()).intValue();
			if (listener != null)
				listener.onJoinClicked(position);
			break;

		}

	}

}
