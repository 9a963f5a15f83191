/*
 * Binds one row per scene action, with the device name, a command spinner, an optional sub-node
 * spinner, a timeout field and an unjoin button. Each row edits the Scene action at the same index
 * as its DeviceSensor, so setData must get a device list and a scene whose actions line up by
 * position. Spinner picks, timeout typing and focus loss write straight back into those action
 * objects. The unjoin button only passes the row position on to the registered listener.
 * touchedPosition carries a touched timeout field across rebinds so that row gets focus again.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvTextWatcher;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

public class EditSceneActionsAdapter extends BaseAdapter implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

	public interface IOnActionButtonClicked {
		void onUnJoinClicked(int position);

	}

	List<DeviceSensor> mdata = null;
	LayoutInflater mInflater;
	IOnActionButtonClicked listener = null;
	Context mcontext;
	int mcurrentEditPosition = -1;

	/**
	 * Row whose timeout field last got ACTION_UP; getView requests focus on that row once and then
	 * resets this to -1.
	 */
	int touchedPosition;

	Scene mscene;

	public EditSceneActionsAdapter(Context context) {
		mcontext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Both references are kept as given, so edits land in the caller's objects; device i pairs
	 * with scene.actions entry i.
	 */
	public void setData(List<DeviceSensor> data, Scene scene) {
		mdata = data;
		mscene = scene;
	}

	public void setOnActionButtonClickedListener(IOnActionButtonClicked l) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		LinearLayout row = (LinearLayout) convertView;
		DeviceSensor data = (DeviceSensor) getItem(position);

		if (row == null) {
			row = (LinearLayout) mInflater.inflate(
					R.layout.item_tv_edit_scene_actionlist, null);
			new ViewHolder(row);
		}

		ViewHolder holder = (ViewHolder) row.getTag();

		// action2
		String acts[] = MyAppContext.device_type_list.getCmdTypes(data.type,
				data.subType);
		// Commands come from the type table for this type and subtype; the stored timeoutCmdId is
		// turned back into an index in that list.
		ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(mcontext,
				android.R.layout.simple_spinner_item, acts);
		holder.sp_action2.setList(acts);
		holder.sp_action2.setAdapter(actionAdapter);
		// The row index rides on the spinner's tag so onItemSelected knows which action to update.
		holder.sp_action2.setTag(position);
		setSelectionSafe(
				holder.sp_action2,
				MyAppContext.device_type_list.getActionIndex(data.type,
						data.subType, mscene.actions.get(position).timeoutCmdId));

		

		ArrayList<String> nodeList = MyAppContext.device_type_list
				.getDevNodes(data.node);
		ArrayAdapter<String> nodeAdapter = new ArrayAdapter<String>(mcontext,
				android.R.layout.simple_spinner_item, nodeList);
		holder.sp_subnode.setList(nodeList);
		holder.sp_subnode.setAdapter(nodeAdapter);
		holder.sp_subnode.setTag(position);
		// nodeId is used directly as the spinner index, matching onItemSelected, which stores the
		// picked index as nodeId.
		setSelectionSafe(holder.sp_subnode,  mscene.actions.get(position).nodeId);

		// Both spinners share this adapter as listener; onItemSelected tells them apart by view id
		// and finds the row by tag.
		holder.sp_action2.setOnItemSelectedListener(this);
		holder.sp_subnode.setOnItemSelectedListener(this);

		
		// The sub-node spinner shows only when data.node is above 1.
		if(data.node<=1)
		{
			holder.sp_subnode.setVisibility(View.GONE);
		}
		else
		{
			holder.sp_subnode.setVisibility(View.VISIBLE);
		}
			

		holder.tv_name.setText(data.name);

		holder.bt_unjoin.setTag(position);
		holder.bt_unjoin.setOnClickListener(this);

		holder.ed_timeout.setTag(position);
		holder.ed_timeout.setText("" + mscene.actions.get(position).timeout);
		Log.i("scene", "ed_timeout.setText="
				+ mscene.actions.get(position).timeout);
		
		// The watcher reads the row from the field's tag when text changes, so it writes to
		// whichever action the recycled field is bound to now.
		TsvTextWatcher timeoutwatcher = new TsvTextWatcher(holder.ed_timeout);

		timeoutwatcher
				.setOnTextChangedListener(new TsvTextWatcher.IOnTextChangedListener() {

					@Override
					public void onTextChanged(View v, CharSequence s,
							int start, int before, int count) {
						int pos = (Integer) v.getTag();
						
						int timeout = 0;
						
						// Text that does not parse stores 0 while typing; for example "12" stores
						// 12 and an empty field stores 0.
						try {
							timeout = Integer.parseInt(s.toString());
													
							mscene.actions.get(pos).timeout = timeout;							
						} catch (Exception e) {
							mscene.actions.get(pos).timeout = 0;
						}
					}
				});

		holder.ed_timeout.addTextChangedListener(timeoutwatcher);
		// Focus loss checks the text again and warns the user if it is not a number.
		holder.ed_timeout.setOnFocusChangeListener(this);

		holder.ed_timeout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				 
				 switch (action) { 
				 case MotionEvent.ACTION_UP:
					 touchedPosition = position;
					 break;
					 
				 }
				// Returning false lets the EditText still handle the touch itself, placing the
				// cursor and taking focus.
				return false;
			}
		});
		
		
		// Example: touching row 3's field sets touchedPosition to 3, and the next bind of row 3
		// requests focus and clears it to -1.
		if(touchedPosition!=-1&&touchedPosition==position)
		{
			holder.ed_timeout.requestFocus();
			touchedPosition=-1;
		}
		
		
		return row;
	}

	@Override
	public void onClick(View v) {
		int position = ((Integer) v.getTag()).intValue();
		switch (v.getId()) {
		case R.id.bt_unjoin:
			if (listener != null)
				listener.onUnJoinClicked(position);
			break;

		}

	}

	/**
	 * Returns the keyId of the scene action at this position.
	 */
	public int getKeyId(int position) {
		return mscene.actions.get(position).keyId;
	}

	/**
	 * Looks up the child views once per inflated row and stores itself as the row's tag for
	 * getView to reuse.
	 */
	class ViewHolder {

		CustomerSpinner sp_action2 = null;
		CustomerSpinner sp_subnode = null;
		EditText ed_timeout = null;
		TextView tv_name = null;
		TextView bt_unjoin = null;

		public ViewHolder(View convertView) {
			sp_action2 = (CustomerSpinner) convertView
					.findViewById(R.id.spinner_devaction2);			
			sp_subnode = (CustomerSpinner) convertView
					.findViewById(R.id.spinner_subnode);
			ed_timeout = (EditText) convertView.findViewById(R.id.ed_timeout);

			tv_name = (TextView) convertView.findViewById(R.id.tv_devicename);
			bt_unjoin = (TextView) convertView.findViewById(R.id.bt_unjoin);

			convertView.setTag(this);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		int pos = ((Integer) parent.getTag()).intValue();

		int parentId = parent.getId();
		
		switch (parentId) {
		case R.id.spinner_devaction2:
			DeviceSensor device = mdata.get(pos);
			// The spinner holds readable command text, so getActionId maps it back to the id
			// stored in timeoutCmdId.
			String readableCommand = (String) parent.getAdapter().getItem(
					position);

			mscene.actions.get(pos).timeoutCmdId = MyAppContext.device_type_list
					.getActionId(device.type, device.subType, readableCommand);

			break;
		case R.id.spinner_subnode:
			mscene.actions.get(pos).nodeId = position;
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		int pos = (Integer) v.getTag();

		// Only on losing focus: a valid number is stored again, otherwise the value the watcher
		// left (0 for unparsable text) stays and a message is shown.
		if (!hasFocus) {

			int timeout = 0;
			EditText edittext = (EditText) v;
			try {

				timeout = Integer.parseInt(edittext.getText().toString());				
				mscene.actions.get(pos).timeout = timeout;
			} catch (Exception e) {

				Utils.showMessage(mcontext,
						mcontext.getString(R.string.invalidnumber));
			}

		}

	}

	 /**
	  * Skips indexes outside the list, such as a negative result from getActionIndex or a nodeId
	  * beyond the node count, leaving the current selection.
	  */
	 private void setSelectionSafe(Spinner sp, int pos) {
		if (pos < sp.getCount() && pos >= 0)
			sp.setSelection(pos);

	}

}
