/*
 * Lists scenes by name, each with a trigger label that reports the row's position when tapped.
 * setData only stores the list and does not notify, so the caller refreshes the view itself. The
 * scene image view is hidden on every row.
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

import com.melnevik.smart.data.Scene;
import com.melnevik.smarthome1.R;

import java.util.List;

public class SceneListAdapter extends BaseAdapter implements View.OnClickListener {
	List<Scene> mdata = null;
	LayoutInflater mInflater;
	IOnTriggerClickedListener listener = null;

	public SceneListAdapter(Context context) {
		super();
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<Scene> data) {
		this.mdata = data;
	}
	public void setOnTriggerListener(IOnTriggerClickedListener listener){
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.mdata == null ? 0 : this.mdata.size();
	}

	@Override
	public Object getItem(int position) {
		if (this.mdata == null || this.mdata.size() <= position) {
			return null;
		}

		return this.mdata.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LinearLayout ll = (LinearLayout)convertView;
		if (ll == null) {
			ll = (LinearLayout) mInflater.inflate(R.layout.scene_item_a, null);
		}
		// getItem returns null past the end of the list, so only positions below getCount can be
		// bound.
		Scene scene = (Scene) getItem(position);

		final TextView tv_name = (TextView)ll.findViewById(R.id.tv_scene_name);
		final ImageView imv_sceneimg = (ImageView)ll.findViewById(R.id.imv_sceneimg);
		final TextView tv_trigger = (TextView)ll.findViewById(R.id.tv_trigger);
		imv_sceneimg.setVisibility(View.GONE);
		tv_name.setText(scene.name);
		// The trigger label carries the row position, and onClick passes that position, not the
		// scene's index, to the listener.
		tv_trigger.setTag(position);
		tv_trigger.setOnClickListener(this);

		return ll;
	}

	public
	interface IOnTriggerClickedListener
	{
		public void onTriggered(int id);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Only the trigger label is handled; a click from any other view does nothing, as does a
		// click when no listener is set.
		case R.id.tv_trigger:
			if(listener != null)
			{
				int id = (Integer)v.getTag();
				listener.onTriggered(id);
			}
			
		}
	}

}
