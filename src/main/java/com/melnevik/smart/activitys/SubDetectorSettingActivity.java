/*
 * Lets the user add a new detector or edit an existing one for the current node. onCreate picks
 * the mode from the "detectorDataIndex" extra and fills the type and subtype spinners from
 * MyAppContext.device_type_list. It then either loads the sensor from SqlSensor (edit) or builds a
 * fresh DeviceSensor (add), and updateView copies it into the widgets. Save reads the widgets back
 * through getDataFromView into tempZoneData and sends command 156 (add) or 103 (edit) with
 * sendXmlCmd. onSendCmdAnswer turns each answer into a handler message for onHandleMessage. After
 * a successful add, a dialog waits either for a new-sensor broadcast from TsvBroadcastReceiver or
 * for the user to send command 163 to cancel.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smarthome1.R;

import java.util.List;

import tsvClient.pkg.clientJNI;

public class SubDetectorSettingActivity extends BaseActivity  implements
		View.OnClickListener, clientJNI.IDispatchTextAnswerListener,
		TsvBroadcastReceiver.IonNewSensorDeviceListener {
	Context context = null;
	/**
	 * Chosen once in onCreate; it decides which type list the spinners use and whether save adds
	 * (156) or edits (103).
	 */
	static final int EDIT_MODE = 1;
	static final int ADD_MODE = 0;

	/**
	 * Handler message codes; onSendCmdAnswer picks one from the command and result, and
	 * onHandleMessage switches on it.
	 */
	private final static int ADD_SENSOR_FAIL = 1;
	private final static int ADD_SENSOR_OK = 2;
	private final static int SET_SENSOR_OK = 3;
	private final static int SET_SENSOR_FAIL = 4;
	private final static int CANCEL_LEARN_OK = 5;
	private final static int CANCEL_LEARN_FAIL = 6;
	
	private int mmode = EDIT_MODE;
	/**
	 * Sensor as loaded or built in onCreate; getDataFromView copies its index, RoomID and timeout
	 * because no widget holds them. Stays null in edit mode when mindex is out of range.
	 */
	private DeviceSensor zoneDetectorData = null;
	/**
	 * Snapshot built on each save; the password dialog overwrites its priv, and SET_SENSOR_OK
	 * writes it to the database.
	 */
	private DeviceSensor tempZoneData = null;

	private EditText ed_detector_name = null;
	private RadioGroup rg_linetype=null;
	private RadioButton rb_24hours=null,rb_1stline=null,rb_2ndline=null;
	private CheckBox cb_alarmdelay = null;
	private CheckBox cb_joinlinkage = null;
	private CheckBox cb_detectdoor = null;
	private CheckBox cb_doorchime = null;
	private CheckBox cb_independentzone = null;
	private CustomerSpinner spinner_sensortype = null;
	private CustomerSpinner spinner_subsensortype = null;
	private LinearLayout ll_subsensortype = null;
	private LinearLayout detector_attr_1 = null;
	private TextView tv_backtolast = null;
	private TextView tv_save = null;
	private TextView tv_title = null;

	/**
	 * Position in the list returned by SqlSensor.getSensors; -1 selects add mode. Without extras
	 * it stays 0, so the screen edits the first sensor.
	 */
	private int mindex = 0;
	/**
	 * Nonzero only when the caller presets a type in add mode; that type is then locked.
	 */
	private int mFixedType = 0;
	/**
	 * Last type-spinner position; the listener acts only when the position differs, so a
	 * setSelection made by updateView after setting this field does not overwrite the loaded name.
	 */
	private int lasttypeindex=0;
	MyProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.detector_sub_layout);
		context = this;
		appcontext = MyAppContext.getInstance();
		((MyAppContext) getApplication()).setCurrentActivity(this);
		// Registers for new-sensor broadcasts; onDestroy clears this again.
		TsvBroadcastReceiver.setNewSensorDeviceListener(this);
		ed_detector_name = (EditText) findViewById(R.id.ed_detector_name);
		rg_linetype=(RadioGroup)findViewById(R.id.rg_linetype);
		rb_24hours=(RadioButton)findViewById(R.id.rb_defence_24hour);
		rb_1stline=(RadioButton)findViewById(R.id.rb_defence_1stline);
		rb_2ndline=(RadioButton)findViewById(R.id.rb_defence_2ndline);
		cb_alarmdelay = (CheckBox) findViewById(R.id.cb_alarmdelay);
		cb_joinlinkage = (CheckBox) findViewById(R.id.cb_joinlinkage);
		cb_detectdoor = (CheckBox) findViewById(R.id.cb_detectdoor);
		cb_doorchime = (CheckBox) findViewById(R.id.cb_doorchime);
		cb_independentzone = (CheckBox) findViewById(R.id.cb_independentzone);
		spinner_sensortype = (CustomerSpinner) findViewById(R.id.spinner_sensortype);
		spinner_subsensortype = (CustomerSpinner) findViewById(R.id.spinner_subsensortype);
		ll_subsensortype = (LinearLayout) findViewById(R.id.ll_subsensortype);
		detector_attr_1 = (LinearLayout) findViewById(R.id.detector_attr_1);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		cb_doorchime.setOnClickListener(this);
		cb_independentzone.setOnClickListener(this);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			mindex = bundle.getInt("detectorDataIndex");// 详细页面的索引，-1为添加，否则为编辑

		if (mindex == -1) {
			mmode = ADD_MODE;
			tv_save.setText(R.string.addnew);
			tv_title.setText(R.string.newsensor);
		}

		if (bundle != null)
			mFixedType = bundle.getInt("defaultDevice");// 预设的探测器类型，0为不固定

		// Edit mode offers all sensor types, add mode only wireless ones; refreshSubTypeSeletor
		// makes the same choice so spinner positions index the same list.
		final List<String> list;
		if (mmode == EDIT_MODE) {
			list = MyAppContext.device_type_list.getAllSensorTypeNames();
		}

		else
			list = MyAppContext.device_type_list.getWirelessSensorTypeNames();

		// Subtypes start as those of the first type, which assumes the type list is not empty.
		List<String> subsensorlist = MyAppContext.device_type_list.getDeviceSensorSubType(list.get(0));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		spinner_sensortype.setList(list);
		spinner_sensortype.setAdapter(adapter);

		ArrayAdapter<String> subsensoradapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, subsensorlist);
		spinner_subsensortype.setList(subsensorlist);
		spinner_subsensortype.setAdapter(subsensoradapter);

		spinner_sensortype
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Fires only on a real change: the name is reset to the new type's name,
						// and the subtypes are rebuilt with no preselection.
						if(lasttypeindex!=position){
						lasttypeindex=position;
						String name = (String) parent.getAdapter().getItem(position);
						ed_detector_name.setText(name);
						refreshSubTypeSeletor(null);
						setSubTypeVisibility();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// An existing sensor keeps its type and subtype; only name, line and flags can change.
		if (mmode == EDIT_MODE) {
			spinner_subsensortype.setEnabled(false);
			spinner_sensortype.setEnabled(false);

			List<DeviceSensor> data = new SqlSensor(this,
					MyAppContext.getInstance().getLoginUserId())
					.getSensors(MyAppContext.getInstance().getCurrentNode()
							.getGUID());
			// If the stored list has shrunk below mindex, zoneDetectorData stays null, updateView
			// is skipped and the widgets keep their layout defaults.
			if (data.size() > mindex) {
				zoneDetectorData = data.get(mindex);
				// type 126 keeps its sub type editable
				if (zoneDetectorData.type == 126)
					spinner_subsensortype.setEnabled(true);
			}

		} else {
			// New sensors default to join-linkage (userFlag bit 1) and line status 2, which
			// updateView shows as the first-line radio button.
			zoneDetectorData = new DeviceSensor();
			zoneDetectorData.userFlag |= 1;
			zoneDetectorData.setLineStatus(2);
			if (mFixedType != 0) {
				zoneDetectorData.type = mFixedType;
				zoneDetectorData.name = MyAppContext.device_type_list
						.getNameByType(zoneDetectorData.type);
				spinner_sensortype.setEnabled(false);
				// Type 15 hides the detector_attr_1 block.
				if (mFixedType == 15)
					detector_attr_1.setVisibility(View.GONE);
				if (mFixedType == 126)
					spinner_subsensortype.setEnabled(true);
			} else {
				// Without a preset, the default is type 1, named after the door detector string.
				zoneDetectorData.type = 1;
				zoneDetectorData.name = getString(R.string.detector_door);
			}
		}

		if (zoneDetectorData != null)
			updateView();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Unregisters so broadcasts no longer reach this finished activity.
		TsvBroadcastReceiver.setNewSensorDeviceListener(null);
		super.onDestroy();
	}

	private void updateView() {
		ed_detector_name.setText(zoneDetectorData.name);
		// Line status 1, 2 and 3 map to the three radio buttons; any other value falls back to 24
		// hours.
		switch(zoneDetectorData.getLineStatus()){
		case 1:rb_24hours.setChecked(true);break;//24小时防区
		case 2:rb_1stline.setChecked(true);break;//一线防区
		case 3:rb_2ndline.setChecked(true);break;//二线防区
		default: rb_24hours.setChecked(true);
		}
		// userFlag bits map to the checkboxes: 1 linkage, 2 alarm delay, 4 detect door, 8 door
		// chime, 0x10 independent zone. For example, 0x0B = 1+2+8 checks linkage, alarm delay and
		// door chime.
		cb_joinlinkage.setChecked((zoneDetectorData.userFlag & 1) != 0);
		cb_alarmdelay.setChecked((zoneDetectorData.userFlag & 2) != 0);
		cb_detectdoor.setChecked((zoneDetectorData.userFlag & 4) != 0);
		cb_doorchime.setChecked((zoneDetectorData.userFlag & 8) != 0);
		cb_independentzone.setChecked((zoneDetectorData.userFlag & 0x10) != 0);
		// The type spinner is matched by display name; if no entry matches, the selection is left
		// unchanged.
		if (zoneDetectorData.type != 126) {
			int count = spinner_sensortype.getAdapter().getCount();
			String typename = MyAppContext.device_type_list
					.getNameByType(zoneDetectorData.type);
			String subtypename = MyAppContext.device_type_list
					.getSubTypeName(zoneDetectorData.type,
							zoneDetectorData.subType);
			for (int j = 0; j < count; j++) {
				if (spinner_sensortype.getAdapter().getItem(j).equals(typename)) {
					// Set before setSelection so that the listener sees no change and keeps the
					// stored name.
					lasttypeindex=j;
					spinner_sensortype.setSelection(j);
					break;
				}
			}
			refreshSubTypeSeletor(subtypename);
			setSubTypeVisibility();

		} else {
			refreshSubTypeSeletor(MyAppContext.device_type_list.getSubTypeName(
					zoneDetectorData.type, zoneDetectorData.subType));
		}

	}

	private void setSubTypeVisibility() {
		// A subtype row with zero or one entries offers no choice, so it is hidden.
		if (spinner_subsensortype.getAdapter().getCount() <= 1) {
			Log.i("sensor", "spinner_sensortype.setVisibility GONE");
			ll_subsensortype.setVisibility(View.GONE);
		} else {
			Log.i("sensor", "spinner_sensortype.setVisibility VISIBLE");
			ll_subsensortype.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a new sensor from the widgets: type and subType are found from the displayed names,
	 * and interface settings come from the matching DeviceAttr when one exists.
	 */
	private DeviceSensor getDataFromView() {
		DeviceSensor device_data = new DeviceSensor();
		String typename = (String) spinner_sensortype.getSelectedItem();
		String subtypename = (String) spinner_subsensortype.getSelectedItem();

		device_data.type = MyAppContext.device_type_list
				.getTypeByName(typename);
		device_data.userFlag = 0;
		device_data.subType = MyAppContext.device_type_list.getSubTypeByName(
				typename, subtypename);
		DeviceAttr item = MyAppContext.device_type_list.getItemByType(
				device_data.type, device_data.subType);
		if (item != null) {
			device_data.baudrate = item.baudrate;
			device_data.node = item.node;
			device_data.priv = item.priv;
			device_data.protocol = item.protocol;
			device_data.reserv = item.interfaceReserv;
			device_data.rx = item.rx;
			device_data.tx = item.tx;
		}
		// Maps the checked radio button through getStatByRadioButtonId; with none checked (-1) the
		// status becomes 0.
		device_data.setLineStatus(getStatByRadioButtonId(rg_linetype.getCheckedRadioButtonId()));
		device_data.name = ed_detector_name.getText().toString();
		device_data.index = zoneDetectorData.index;
		device_data.RoomID = zoneDetectorData.RoomID;
		device_data.timeout = zoneDetectorData.timeout;

		// userFlag is rebuilt from zero with the same bits updateView reads; for example, linkage
		// plus independent zone gives 1|0x10 = 0x11.
		if (cb_joinlinkage.isChecked())
			device_data.userFlag |= 1;

		if (cb_alarmdelay.isChecked())
			device_data.userFlag |= 2;

		if (cb_detectdoor.isChecked())
			device_data.userFlag |= 4;

		if (cb_doorchime.isChecked())
			device_data.userFlag |= 8;

		if (cb_independentzone.isChecked())
			device_data.userFlag |= 0x10;
		return device_data;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			if (mmode == ADD_MODE) {
				addSensor();
			} else {
				saveParams();
			}
			break;

		// door chime and independent zone exclude each other
		case R.id.cb_doorchime:
			if(((CheckBox) v).isChecked())
			cb_independentzone.setChecked(false);
			break;
			
		case R.id.cb_independentzone:
			if(((CheckBox) v).isChecked())
			cb_doorchime.setChecked(false);
			break;
		default:

			break;
		}
	}

	/**
	 * An empty name stops the add with a toast and nothing is sent.
	 */
	private void addSensor() {
		tempZoneData = getDataFromView();
		if (tempZoneData.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		// type 15 needs a password before it is added
		if(tempZoneData.type==15){
			// For type 15 the command is sent only from onTextSet; cancelling the dialog sends
			// nothing. The entered text replaces the priv value copied from DeviceAttr.
			MyTextEntryDialog passwordDialog = new MyTextEntryDialog(this, 0,
					getString(R.string.notice), "");
			passwordDialog.setDescription(getString(R.string.pleaseenterpassword));
			passwordDialog.setTextMaxLength(10);
			passwordDialog.setTextMode(2);
			passwordDialog.setOnTextSetListener(new MyTextEntryDialog.IOnTextSetListener(){

				@Override
				public void onTextSet(int type, String text) {
					tempZoneData.priv=text;
					sendXmlCmd(156,156,
							JsonParserAreaList.buildAddSingleArea(156,
									tempZoneData));
				}}
					);
			passwordDialog.show();
		}else{
		sendXmlCmd(156,156,
				JsonParserAreaList.buildAddSingleArea(156,
						tempZoneData));
		}

	}

	/**
	 * Same empty-name check as addSensor, but it builds the edit request with buildSingleArea
	 * under command 103.
	 */
	private void saveParams() {
		tempZoneData = getDataFromView();
		if (tempZoneData.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		
		sendXmlCmd(103,103,
				JsonParserAreaList.buildSingleArea(103,
						tempZoneData));
	}
	
	private void cancelLearning()
	{
		// The cancel request carries an empty payload.
		sendXmlCmd(163,163,"");
	}

	@Override
	public void onSendCmdAnswer(int result, String guid, String answer, short cmd,
			short cmdIndex) {
         
		// A result of 0 means success. Results are passed on through handler, and onHandleMessage
		// gives the feedback.
		switch (cmd) {
		case 156:
			if (result == 0)
				handler.sendEmptyMessage(ADD_SENSOR_OK);
			else
				handler.sendEmptyMessage(ADD_SENSOR_FAIL);
			break;
		case 103:
			if (result == 0)
				handler.sendEmptyMessage(SET_SENSOR_OK);
			else
				handler.sendEmptyMessage(SET_SENSOR_FAIL);
			break;
		case 163:
			if (result == 0)
				handler.sendEmptyMessage(CANCEL_LEARN_OK);
			else
				handler.sendEmptyMessage(CANCEL_LEARN_FAIL);
			break;
			
		}

	}

    /**
     * Non-null only while a new sensor is being learned; onNewSensorDevice checks it to know
     * whether a wait is active.
     */
    MyNoticeDialog canceldialog;
	private void showWaitDialog()
	{
		canceldialog=new MyNoticeDialog(this);
		
		canceldialog.setTitle(getString(R.string.confirm));
		canceldialog.setContent(getString(R.string.islearningsensor));
		// The single button is relabelled cancel and reports through onOkClicked, which sends
		// command 163.
		canceldialog.setOnlyOkButton();
		canceldialog.setButtonText(getString(R.string.cancel), "");
		canceldialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){

			@Override
			public void onOkClicked() {
			
				cancelLearning();
				
			}

			@Override
			public void onCancelClicked() {
			
				
			}

			@Override
			public void onMiddleClicked() {
	         
				
			}});
		canceldialog.show();
	}
	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case ADD_SENSOR_OK:
			  
			// After a successful add the screen stays open behind the wait dialog until a
			// broadcast arrives or the cancel succeeds.
			showWaitDialog();
			MyAppContext.makeToast(R.string.ok);
			break;
		case ADD_SENSOR_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case SET_SENSOR_OK:
			MyAppContext.makeToast(R.string.ok);
			// Reloads the stored list and compares the entry at mindex with the saved index; a
			// mismatch means the list changed, so the local database is left untouched.
			SqlSensor sqlsensor = new SqlSensor(this,
					MyAppContext.getInstance().getLoginUserId());
			List<DeviceSensor> datalist = sqlsensor
					.getSensors(MyAppContext.getInstance().getCurrentNode()
							.getGUID());
			DeviceSensor storedSensor = datalist.get(mindex);
			if (storedSensor.index != tempZoneData.index)
				break;
			storedSensor.type = tempZoneData.type;
			storedSensor.name = tempZoneData.name;
			storedSensor.userFlag = tempZoneData.userFlag;

			// The database row is written from tempZoneData, the values just accepted by the
			// device.
			sqlsensor.updateSensor(tempZoneData, MyAppContext.getInstance()
					.getCurrentNode().getGUID());
			break;
		case SET_SENSOR_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case CANCEL_LEARN_OK:
			MyAppContext.makeToast(R.string.hascancelled);
			// Closing after a confirmed cancel ends the learning flow.
			finish();
			break;
		case CANCEL_LEARN_FAIL:
			MyAppContext.makeToast(R.string.cancelfail);
			break;
		}
	}

	@Override
	public void onNewSensorDevice(int type, int id, String name, String reserv,boolean isOK) {
		Log.i("broadcast", "onNewSensorDevice dismiss dialog");
	    // Success with the wait dialog open dismisses it and closes the screen. Failure shows a
	    // toast whether or not a dialog is open, and success with no dialog open does nothing.
	    if(canceldialog!=null&&isOK)
	    {
	    	canceldialog.dismiss();
	    	canceldialog=null;
	    	finish();
	    	MyAppContext.makeToast(R.string.ok);
	    }else if(!isOK)
	    {
	    	MyAppContext.makeToast(R.string.fail);
	    }
	    
	}

	/**
	 * Rebuilds the subtype adapter for the type at the spinner's current position, using the same
	 * mode-based list as onCreate.
	 */
	private void refreshSubTypeSeletor(String subtypename) {
		Log.i("sensor", "refreshSubTypeSeletor name=" + subtypename);
		final List<String> list;
		if (mmode == EDIT_MODE)
			list = MyAppContext.device_type_list.getAllSensorTypeNames();
		else
			list = MyAppContext.device_type_list
					.getWirelessSensorTypeNames();
		int selectedIndex = spinner_sensortype.getSelectedItemPosition();
		List<String> subsensorlist = MyAppContext.device_type_list
				.getDeviceSensorSubType(list.get(selectedIndex));
		String[] subsensorlist_array = new String[subsensorlist.size()];
		int i = 0;
		for (String str : subsensorlist) {
			subsensorlist_array[i++] = str;
		}
		ArrayAdapter<String> subsensoradapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, subsensorlist_array);
		spinner_subsensortype.setList(subsensorlist_array);
		spinner_subsensortype.setAdapter(subsensoradapter);

		// A null name, or one not in the list, leaves the first subtype selected.
		if (subtypename != null) {
			int count = spinner_subsensortype.getAdapter().getCount();
			Log.i("sensor", "subtypename=" + subtypename + " count=" + count);
			for (int j = 0; j < count; j++) {
				Log.i("sensor", "spinner_subsensortype.getAdapter().getItem("
						+ j + ")="
						+ spinner_subsensortype.getAdapter().getItem(j));
				if (spinner_subsensortype.getAdapter().getItem(j)
						.equals(subtypename)) {
					spinner_subsensortype.setSelection(j);
					break;
				}
			}
		}
	}
	
	/**
	 * Inverse of the line-status mapping in updateView; unknown ids give 0, which updateView would
	 * show as 24 hours.
	 */
	private int getStatByRadioButtonId(int resId)
	{
		switch(resId){
		case R.id.rb_defence_24hour:return 1;
		case R.id.rb_defence_1stline: return 2;
		case R.id.rb_defence_2ndline: return 3;
		default: return 0;
		}
	}
}
