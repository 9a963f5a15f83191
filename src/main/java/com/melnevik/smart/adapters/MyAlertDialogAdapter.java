/*
 * Shows device ids as dialog rows, each with an online or offline icon, the device name and a
 * marker on the device currently selected. getView looks each id up through MyAppContext and
 * compares its GUID with the current node's. Each call inflates a new row rather than reusing
 * convertView.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smarthome1.R;

import java.util.List;

public class MyAlertDialogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	
	private List<String> items;
	private Context context;
	
	public MyAlertDialogAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int idx) {
		return idx;
	}

	@Override
	public View getView(int idx, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String strGuid = items.get(idx);

		MyAppContext appctx = MyAppContext.getInstance();
		
		// If either this lookup or the current-node lookup returns null, the row is returned with
		// its layout defaults and no data filled in.
		DeviceNode node = appctx.getNodeByDeviceID(strGuid);
		
		DeviceNode currNode = appctx.getCurrentNode();
		
		View view = inflater.inflate(R.layout.my_alertdialog_item, null);
		
		ImageView mamHeadIconImageView = (ImageView) view.findViewById(R.id.myad_headicon_imageview);
		TextView mamNicknameTextView = (TextView) view.findViewById(R.id.myad_nickname_textview);
		ImageView mamBetrackImageView = (ImageView) view.findViewById(R.id.myad_betrack_imageview);
		if(node == null || currNode == null)
		{
			return view;
		}
		// An online value of "0" shows the offline icon, and any other value shows the online
		// icon.
		mamHeadIconImageView.setImageDrawable(node.getOnline().equals("0") ? context.getResources().getDrawable(R.drawable.ic_offline) : context.getResources().getDrawable(R.drawable.ic_online));
		mamNicknameTextView.setText(node.getDeviceName());
		// The marker is shown only on the row whose GUID equals the current node's GUID.
		if(currNode.getGUID().equals(node.getGUID()))
		{
			mamBetrackImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			mamBetrackImageView.setVisibility(View.GONE);
		}

		
		return view;
	}

}
