/*
 * Edits one if-then rule for the current node. The condition is a sensor or a time, and the action
 * is a device or a scene. The intent extra "mode" picks ADD_MODE (new rule) or EDIT_MODE (stored
 * rule at extra "index"). Spinner and picker callbacks write into the working copy m_ifthentmp.
 * Saving checks it and sends command 150 (add) or 154 (edit), and onSendCmdAnswer stores the rule
 * in the local database and posts OPERATION_OK or OPERATION_FAIL. onHandleMessage then returns the
 * rule to the caller and copies it into m_ifthen. A time condition first needs a timer id, which
 * command 164 requests.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditIfthenActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener,DoubleNumberPicker.IDoubleNumberPickerListener,
				MyWeekPicker.OnWeekDaySetListener{
	/**
	 * Codes posted to the handler and read in onHandleMessage; PICKER_ID_TIMER and
	 * IDENTIFY_ID_DATE instead tag picker dialogs so their callbacks can tell which one answered.
	 */
	private static final int OPERATION_OK=0;
	private static final int OPERATION_FAIL=1;
	private static final int PICKER_ID_TIMER = 2;
	private static final int IDENTIFY_ID_DATE = 3;
	private static final int APPLY_TIMER_OK=4;
	private static final int APPLY_TIMER_FAIL=5;
	/**
	 * When timerId equals this value after a command-164 answer, the "timer is limited" message is
	 * shown, and choosing a time condition asks for a timer again.
	 */
	private static final int TIME_RESOURCE_LACK=0xffff;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_title=null;
	private TextView tv_time = null;
	private TextView tv_dateflag = null;
	/**
	 * -1 means no timer id yet. It is filled from ifSensorId when a time rule is edited, or from
	 * the command-164 answer. saveParams copies it into ifSensorId when the time condition is
	 * selected.
	 */
	private int timerId=-1;
	private EditText ed_name;
	
	/**
	 * data
	 */
	private Ifthen m_ifthen = null;
	/**
	 * Must be "ADD_MODE" or "EDIT_MODE" for the screen to be filled in; any other value leaves the
	 * spinners empty, and saveParams then sends nothing.
	 */
	private String m_mode=null;
	/**
	 * The spinner labels are built by walking these lists in order, so a spinner position is also
	 * an index into the matching list; onItemSelected depends on this.
	 */
	private List<DeviceSensor> msensors;
	private List<DeviceSensor> mdevices;
	private List<Scene> mscenes;
	/**
	 * GUID of the current node. It is the key for every local database query and update here.
	 */
	private String cur_device_id = null;
	
	/**
	 * Working copy changed by the UI. m_ifthen is overwritten from it only after the node confirms
	 * the save, so cancelling leaves the original untouched.
	 */
	private Ifthen m_ifthentmp = new Ifthen();
	/**
	 * spinner
	 */
	CustomerSpinner spinner_iftype=null;
	CustomerSpinner spinner_ifsensorid=null;
	CustomerSpinner spinner_ifdata=null;
	CustomerSpinner spinner_thentype=null;
	CustomerSpinner spinner_thenid=null;
	CustomerSpinner spinner_thenondeid=null;
	CustomerSpinner spinner_thencmdid=null;
	CustomerSpinner spinner_thentimeoutcmdid=null;
	EditText ed_thentimeout=null;
	
	
	LinearLayout ll_ifsensorid=null;
	LinearLayout ll_timerflag=null;
	LinearLayout ll_timer=null;
	LinearLayout ll_ifdata=null;
	LinearLayout ll_thennodeid=null;
	LinearLayout ll_thencmdid=null;
	LinearLayout ll_thentimeout=null;
	LinearLayout ll_thentimeoutcmdid=null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_ifthen);
		tv_backtolast=(TextView)findViewById(R.id.backtolast);
		tv_add=(TextView)findViewById(R.id.save);
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_time=(TextView)findViewById(R.id.tv_time);
		tv_dateflag=(TextView)findViewById(R.id.tv_dateflag);
		ed_name=(EditText)findViewById(R.id.ed_name);
		
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		
		Intent it=getIntent();
		m_mode=it.getStringExtra("mode");
		// Without a current node there is no GUID to query with; returning after finish() keeps
		// initData and initGUI from running.
		if(MyAppContext.getInstance().getCurrentNode()==null){
			finish();
			return;
		}
		cur_device_id=MyAppContext.getInstance().getCurrentNode().getGUID();
		initData();
		initGUI();
	}
	
	/*
	 * init param for this activity using data from local database.
	 */
	private void initData() {
		// Loads the three lists once. The refresh methods reload msensors, mdevices or mscenes
		// again when their spinners are rebuilt.
		SqlSensor sensorDAO=new SqlSensor(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
		SqlPeripheral devDAO=new SqlPeripheral(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
		SqlScene sceneDAO=new SqlScene(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
		msensors=sensorDAO.getSensors(cur_device_id);
		mdevices=devDAO.getPeripherals(cur_device_id);
		mscenes=sceneDAO.getScenes(cur_device_id);
		
	}

	private void initGUI() {
		spinner_iftype=(CustomerSpinner)findViewById(R.id.spinner_iftype);
		spinner_ifsensorid=(CustomerSpinner)findViewById(R.id.spinner_ifsensorid);
		spinner_ifdata=(CustomerSpinner)findViewById(R.id.spinner_ifdata);
		spinner_thentype=(CustomerSpinner)findViewById(R.id.spinner_thentype);
		spinner_thenid=(CustomerSpinner)findViewById(R.id.spinner_thenid);
		spinner_thenondeid=(CustomerSpinner)findViewById(R.id.spinner_thenondeid);
		spinner_thencmdid=(CustomerSpinner)findViewById(R.id.spinner_thencmdid);
		spinner_thentimeoutcmdid=(CustomerSpinner)findViewById(R.id.spinner_thentimeoutcmdid);
		ed_thentimeout=(EditText)findViewById(R.id.ed_thentimeout);
		
		ll_ifsensorid=(LinearLayout)findViewById(R.id.ll_ifsensorid);
		ll_timerflag=(LinearLayout)findViewById(R.id.ll_timerflag);
		ll_timer=(LinearLayout)findViewById(R.id.ll_timer);
		ll_ifdata=(LinearLayout)findViewById(R.id.ll_ifdata);
		
		ll_thennodeid=(LinearLayout)findViewById(R.id.ll_thennodeid);
		ll_thencmdid=(LinearLayout)findViewById(R.id.ll_thencmdid);
		ll_thentimeout=(LinearLayout)findViewById(R.id.ll_thentimeout);
		ll_thentimeoutcmdid=(LinearLayout)findViewById(R.id.ll_thentimeoutcmdid);
		
		// Position 0 is sensor and position 1 is time; onItemSelected turns a position into ifType
		// as position+1.
		List<String> mif = new ArrayList<String>();
		mif.add(getString(R.string.sensor));
		mif.add(getString(R.string.time));
		
		ArrayAdapter<?> adapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                mif);
		spinner_iftype.setList(mif);
		spinner_iftype.setAdapter(adapter1);
		
		// Position 0 is device (thenType 1) and position 1 is scene (thenType 2).
		List<String> mthendeviceorscene = new ArrayList<String>();
		mthendeviceorscene.add(getString(R.string.device));
		mthendeviceorscene.add(getString(R.string.scene));
		ArrayAdapter<?> adapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                mthendeviceorscene);
		spinner_thentype.setList(mthendeviceorscene);
		spinner_thentype.setAdapter(adapter2);
		
		
		spinner_iftype.setOnItemSelectedListener(this);
		spinner_ifsensorid.setOnItemSelectedListener(this);
		spinner_ifdata.setOnItemSelectedListener(this);
		
		spinner_thentype.setOnItemSelectedListener(this);
		spinner_thenid.setOnItemSelectedListener(this);
		spinner_thenondeid.setOnItemSelectedListener(this);
		
		spinner_thencmdid.setOnItemSelectedListener(this);
		spinner_thentimeoutcmdid.setOnItemSelectedListener(this);
		
		ll_timerflag.setOnClickListener(this);
		ll_timer.setOnClickListener(this);
		ll_ifdata.setOnClickListener(this);
		
		ll_thennodeid.setOnClickListener(this);
		// A new rule starts from the defaults of a fresh Ifthen. Passing 0 as the wanted index
		// leaves the first entry selected unless an entry's index is 0.
		if(m_mode.equals("ADD_MODE")){
			tv_title.setText(R.string.newifthen);
			m_ifthen=new Ifthen();
			ed_name.setText(R.string.ifthen);
			tv_time.setText(TsvUtil.transSecondToTimeStr(m_ifthentmp.timerHour, m_ifthentmp.timerMinute));
			tv_dateflag.setText(TsvUtil.getStringFromDateFlag(m_ifthentmp.timerFlag));
			onIftypeChanged(m_ifthentmp.ifType);
			refreshOptionalSensorFromDB(m_ifthentmp.ifType,0);
			onThenTypeChanged(m_ifthentmp.thenType);
			refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,0);
			onThenDeviceIdChanged();
			updateVisibilityOfDevNode();
		}else if(m_mode.equals("EDIT_MODE")){
			tv_title.setText(R.string.editifthen);
			tv_add.setText(R.string.save);
			Intent it=getIntent();
			// The index is a position in the list getIfttts returns for this node, so the caller
			// must use the same order. A position outside that list throws.
			int index=it.getIntExtra("index", 0);
			SqlIfthen iftttDAO=new SqlIfthen(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
			m_ifthen=iftttDAO.getIfttts(cur_device_id).get(index);
			Log.i("ifttt","get from MyAppContext[iftttList]="+m_ifthen.toString());
			m_ifthen.cloneTo(m_ifthentmp);
			Log.i("ifttt","m_ifthentmp="+m_ifthentmp.toString());
			
			// a time condition keeps its timer id in ifSensorId
			if(m_ifthentmp.ifType==2) {
				timerId=m_ifthentmp.ifSensorId;
			}
			
			ed_name.setText(m_ifthentmp.name);
			tv_time.setText(TsvUtil.transSecondToTimeStr(m_ifthentmp.timerHour, m_ifthentmp.timerMinute));
			tv_dateflag.setText(TsvUtil.getStringFromDateFlag(m_ifthentmp.timerFlag));
			
			// Converts the type to a spinner position, for example ifType 2 to position 1;
			// setSelectionSafe ignores a type outside 1..2.
			setSelectionSafe(spinner_iftype,m_ifthentmp.ifType-1);
			onIftypeChanged(m_ifthentmp.ifType);
			refreshOptionalSensorFromDB(m_ifthentmp.ifType,m_ifthentmp.ifSensorId);
			setSelectionSafe(spinner_thentype,m_ifthentmp.thenType-1);
			onThenTypeChanged(m_ifthentmp.thenType);
			
			refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,m_ifthentmp.thenDevId);
			
			onThenDeviceIdChanged();
			// The timeout is shown as text and parsed back in saveParams.
			ed_thentimeout.setText(""+m_ifthentmp.thenTimeout);
		}
		
	}
	
	/**
	 * Shows the node row only when the device whose index equals thenDevId has more than one node.
	 * If no device matches, the visibility stays as it was.
	 */
	public void updateVisibilityOfDevNode() {
		Iterator<DeviceSensor> iterator=mdevices.iterator();
		DeviceSensor sensor;
		while(iterator.hasNext()){
			sensor=iterator.next();
			if(sensor.index==m_ifthentmp.thenDevId){
				int nodenumber=MyAppContext.device_type_list.getDeviceNodeNumber(sensor.type, sensor.subType);
				if(nodenumber<=1) {
					ll_thennodeid.setVisibility(View.GONE);
				}else{
					ll_thennodeid.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

	/**
	 * For a time condition this only hides the condition-data row and leaves the sensor spinner as
	 * it was.
	 */
	public void refreshOptionalSensorFromDB(int ifType,int ifSensorId){
		if(ifType==2){
			ll_ifdata.setVisibility(View.GONE);
		}else{
			SqlSensor sensorDAO=new SqlSensor(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
			msensors=sensorDAO.getSensors(cur_device_id);
			List<String> listsensorid = new ArrayList<String>();
			int selection=0;
			int i=0;
			Iterator<DeviceSensor> iterator=msensors.iterator();
			DeviceSensor sensor;
			while(iterator.hasNext()){
				sensor=iterator.next();
				// The label is a two-digit index, a colon and the name, so index 3 named "Door"
				// gives "03:Door" and index 12 gives "12:Door".
				listsensorid.add(""+(sensor.index<10?("0"+sensor.index):sensor.index)+":"+sensor.name);
				// The sensor whose index equals ifSensorId is selected. If none matches, position
				// 0 stays selected; if several match, the last one wins.
				if(ifSensorId==sensor.index){
					selection=i;
				}
				i++;
			}
			spinner_ifsensorid.setList(listsensorid);
			ArrayAdapter<?> adapterSensorId = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item,
	                listsensorid);
			spinner_ifsensorid.setAdapter(adapterSensorId);
			Log.i("ifttt", "spinner_ifsensorid.setSelection="+selection+" sensor.index="+ifSensorId);
			setSelectionSafe(spinner_ifsensorid,selection);
		}
	}
	
	/**
	 * Rebuilds spinner_thenid from freshly loaded devices (thenType 1) or scenes (thenType 2),
	 * with the same label format and matching rule as the sensor list. Any other thenType leaves
	 * the spinner unchanged.
	 */
	public void refreshOptionalDeviceOrSceneFromDB(int thenType,int thenIndex){
		int selection=0;
		switch(thenType){
		case 1:
			SqlPeripheral devDAO=new SqlPeripheral(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
			mdevices=devDAO.getPeripherals(cur_device_id);
			List<String> listdeviceid = new ArrayList<String>();
			Iterator<DeviceSensor> iterator1=mdevices.iterator();
			DeviceSensor sensor1;
			int i=0;
			while(iterator1.hasNext()){
				sensor1=iterator1.next();
				listdeviceid.add(""+(sensor1.index<10?("0"+sensor1.index):sensor1.index)+":"+sensor1.name);
				if(thenIndex==sensor1.index){
					selection=i;
				}
				i++;
			}
			ArrayAdapter<?> adapterDeviceId = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item,
	                listdeviceid);
			spinner_thenid.setList(listdeviceid);
			spinner_thenid.setAdapter(adapterDeviceId);
			Log.i("ifttt", "spinner_thenid.setSelection="+selection+" thenIndex="+thenIndex);
			setSelectionSafe(spinner_thenid,selection);
			
			break;
		case 2:
			SqlScene sceneDAO=new SqlScene(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
			mscenes=sceneDAO.getScenes(cur_device_id);
			List<String> listsceneid = new ArrayList<String>();
			Iterator<Scene> iterator2=mscenes.iterator();
			Scene scene;
			// i is declared in case 1 but shares the switch scope, so case 2 only resets it.
			i=0;
			while(iterator2.hasNext()){
				scene=iterator2.next();
				listsceneid.add(""+(scene.index<10?("0"+scene.index):scene.index)+":"+scene.name);
				if(thenIndex==scene.index){
					selection=i;
				}
				i++;
			}
			ArrayAdapter<?> adapterSceneId = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item,
	                listsceneid);
			spinner_thenid.setList(listsceneid);
			spinner_thenid.setAdapter(adapterSceneId);
			setSelectionSafe(spinner_thenid,selection);
			
			break;
		}
	}

	
	
	@Override
	public void onSendCmdAnswer(int result, String guid, String answer,
			short cmdId, short cmdIndex) {
		switch(cmdId){
		// Answer to the add command. The node may return the new rule's index; -1 from the parser
		// keeps the current index before the rule is stored locally.
		case 150:
			if (result == 0) {
				new Message().what = OPERATION_OK;
				int index;
				if (answer != null) {
					index = JsonParserReturnIndex
							.getIndex(answer);
					if(index!=-1){
						m_ifthentmp.index=index;
					}
				}
				SqlIfthen iftttDAO=new SqlIfthen(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
				iftttDAO.updateIfthen(m_ifthentmp, cur_device_id);
				handler.sendEmptyMessage(OPERATION_OK);
			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		// Answer to the edit command. The rule is stored under the current node's GUID, and the
		// index is kept as it was.
		case 154:
			if (result == 0) {
				SqlIfthen iftttDAO=new SqlIfthen(EditIfthenActivity.this,MyAppContext.getInstance().getLoginUserId());
				iftttDAO.updateIfthen(m_ifthentmp, MyAppContext.getInstance().getCurrentNode().getGUID());
				handler.sendEmptyMessage(OPERATION_OK);
			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
			
		case 164:
			if(result==0) {
				try {
					// Expects answer as a JSON array whose element 1 is an array starting with the
					// timer id; an element 1 of [7] gives timerId 7.
					JSONArray jsonArray=new JSONArray(answer).getJSONArray(1);
					timerId=jsonArray.getInt(0);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				// OK is posted even when the answer cannot be parsed, and timerId then keeps its
				// previous value.
				handler.sendEmptyMessage(APPLY_TIMER_OK);
			}else {
				
				// On failure the answer may still carry an id, such as TIME_RESOURCE_LACK. Unparsable
				// data resets timerId to -1.
				if(answer!=null) {
					try {
						JSONArray jsonArray=new JSONArray(answer).getJSONArray(1);
						timerId=jsonArray.getInt(0);
					} catch (JSONException e) {
						timerId=-1;
						
						e.printStackTrace();
					}
				}
				
				handler.sendEmptyMessage(APPLY_TIMER_FAIL);
			}
			break;
		}
	}

	
	@Override
	public void onHandleMessage(Message msg) {
		// Runs the follow-up of onSendCmdAnswer and of the other messages posted to the handler.
		switch (msg.what) {
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			// Both modes hand back the working copy with result code 1 under the extra "ifthen".
			if(m_mode.equals("ADD_MODE")){
				Intent it=new Intent();
				it.putExtra("ifthen", m_ifthentmp);
				setResult(1, it);
			}else if(m_mode.equals("EDIT_MODE")){
				Intent it=new Intent();
				it.putExtra("ifthen", m_ifthentmp);
				setResult(1, it);
			}
			Log.i("ifttt", "onHandleMessage EditIfthenActivity.finish() [m_ifthen]="+m_ifthentmp.toString());
			// m_ifthen is updated only here, after success, and the activity closes.
			m_ifthentmp.cloneTo(m_ifthen);
			finish();
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case APPLY_TIMER_FAIL:
			// A timerId of -1 asks the user to retry, and TIME_RESOURCE_LACK reports that timers
			// are limited. Either way the condition type goes back to sensor, which calls
			// onItemSelected again.
			if(timerId==-1) {
				Utils.showMessage(EditIfthenActivity.this, getString(R.string.failandretry));
			}else if(TIME_RESOURCE_LACK == timerId ){ // 0xffff
				Utils.showMessage(EditIfthenActivity.this, getString(R.string.timerislimited));
			}
			if(spinner_iftype.getSelectedItemPosition()!=0) {
				spinner_iftype.setSelection(0);
			}
			
			break;
		case APPLY_TIMER_OK:
			// Position 1 is the time condition. If the position changes, onItemSelected calls
			// onIftypeChanged(2), and with the new timerId that only shows the timer rows.
			spinner_iftype.setSelection(1);
			ll_ifsensorid.setVisibility(View.GONE);
			ll_ifdata.setVisibility(View.GONE);
			ll_timer.setVisibility(View.VISIBLE);
			ll_timerflag.setVisibility(View.VISIBLE);
			break;
		
		// A 0xff message whose arg1 is command 164 puts the condition type back to sensor, as a
		// failed timer request does.
		case 0xff:
			if(msg.arg1==164) {
				if(spinner_iftype.getSelectedItemPosition()!=0) {
					spinner_iftype.setSelection(0);
				}
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			// Any value below zero leaves the screen open. -5 has no case because saveParams has
			// already shown its message.
			int ret=saveParams();
			if(ret<0){
				switch(ret){
				case -1:
					MyAppContext.makeToast(R.string.nameempty);
					break;
				case -2:
					MyAppContext.makeToast(R.string.sensorempty);
					break;
				case -3:
					MyAppContext.makeToast(R.string.deviceempty);
					break;
				case -4:
					MyAppContext.makeToast(R.string.sceneempty);
					break;
				}
			}
			break;
		case R.id.ll_timer:
			// Reduces the stored values into the picker's ranges, for example hour 25 opens at 1.
			int hour=m_ifthentmp.timerHour%24;
			int minute=m_ifthentmp.timerMinute%60;
			DoubleNumberPicker picker1=new DoubleNumberPicker(EditIfthenActivity.this, PICKER_ID_TIMER, 0, 24, 1, hour, 0, 60, 1, minute);
			picker1.setNumberPickerListener(this);
			picker1.show();
			break;
		case R.id.ll_timerflag:
			MyWeekPicker picker=new MyWeekPicker(EditIfthenActivity.this, IDENTIFY_ID_DATE, m_ifthentmp.timerFlag);
			picker.setWeekDaySetListener(this);
			picker.show();
			break;
		}
		
	}
	/**
	 * Returns -1 for an empty name, -5 for one that StringFilter would alter (toasted here), -2
	 * for no sensors, -3 for no devices and -4 for no scenes. Returns 0 once the add or edit
	 * command is sent.
	 */
	int saveParams(){
		
		
		// The checks run in this order: name, then the sensor list for a sensor condition, then
		// the device or scene list for the action.
		m_ifthentmp.name=ed_name.getText().toString();
		if(m_ifthentmp.name.isEmpty()){
			return -1;
		}
		try{
            // A timeout that is empty or not a number, such as "abc", becomes 0.
            m_ifthentmp.thenTimeout = Integer.parseInt(ed_thentimeout.getText()
                    .toString());
        }catch (Exception e) {
            m_ifthentmp.thenTimeout = 0;
        }
        if(m_ifthentmp.ifType==1){
            if(msensors.size()==0){
                return -2;
            }
        }
        if(m_ifthentmp.thenType==1){
            if(mdevices.size()==0){
                return -3;
            }
        }
        if(m_ifthentmp.thenType==2){
            if(mscenes.size()==0){
                return -4;
            }
        }
		if(m_mode.equals("ADD_MODE")){
			// With the time condition selected, the rule refers to its timer through ifSensorId.
			if(spinner_iftype.getSelectedItemPosition()==1) {
				m_ifthentmp.ifSensorId=timerId;
			}
			// The name is accepted only if TsvUtil.StringFilter returns it unchanged.
			if(TsvUtil.StringFilter(m_ifthentmp.name).equals(m_ifthentmp.name))
			{
				// The answer arrives in onSendCmdAnswer with command id 150; nothing is stored
				// until then.
				sendXmlCmd(150, 150, JsonParserIfthenList.buildAddOrSetIfthen(150, m_ifthentmp));
			}
			else
			{
				MyAppContext.makeToast(R.string.string_no_special_char);
				return -5;
			}
		}else if(m_mode.equals("EDIT_MODE")){
			if(spinner_iftype.getSelectedItemPosition()==1) {
				m_ifthentmp.ifSensorId=timerId;
			}
			if(TsvUtil.StringFilter(m_ifthentmp.name).equals(m_ifthentmp.name))
			{
				// Edit sends command 154; its answer stores the rule under the current node's
				// GUID.
				sendXmlCmd(154, 154, JsonParserIfthenList.buildAddOrSetIfthen(154, m_ifthentmp));
			}
			else
			{
				MyAppContext.makeToast(R.string.string_no_special_char);
				return -5;
			}
			
		}
		
		return 0;
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String key=null;
		switch(parent.getId()){
		case R.id.spinner_iftype:
			// Spinner positions start at 0 and types at 1, so position 1 gives ifType 2 (time).
			m_ifthentmp.ifType=position+1;
			Log.i("ifttt", "onIftypeChanged:"+m_ifthentmp.ifType);
			onIftypeChanged(m_ifthentmp.ifType);
			refreshOptionalSensorFromDB(m_ifthentmp.ifType, m_ifthentmp.ifSensorId);
			
			break;
		case R.id.spinner_ifsensorid:
			// The position indexes msensors because spinner_ifsensorid was built from it in the
			// same order.
			DeviceSensor sensor=msensors.get(position);
			m_ifthentmp.ifSensorId=sensor.index;
			// Refills the condition-data spinner with the actions of the chosen sensor's type.
			onIfSensoridChanged(sensor.type,sensor.subType);
			
			Log.i("ifttt", "spinner_ifsensorid:"+m_ifthentmp.ifSensorId);
			break;
		case R.id.spinner_ifdata:
			// The spinner holds action labels; getActionId turns the label back into an id for the
			// type of the sensor selected now.
			key=(String)spinner_ifdata.getAdapter().getItem(position);
			DeviceSensor s=msensors.get(spinner_ifsensorid.getSelectedItemPosition());
			m_ifthentmp.ifData=MyAppContext.device_type_list.getActionId(s.type, s.subType,key);
			Log.i("ifttt", "spinner_ifdata:"+m_ifthentmp.ifData);
			break;
		case R.id.spinner_thentype:
			m_ifthentmp.thenType=position+1;
			onThenTypeChanged(m_ifthentmp.thenType);
			// This runs before the list is rebuilt, so it still uses the current mdevices and
			// thenDevId.
			onThenDeviceIdChanged();// 1.update R.id.spinner_thenondeid.
									// 2.update R.id.spinner_thencmdid.if ifthentype is device.
			refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,m_ifthentmp.thenDevId);
			Log.i("ifttt", "spinner_thentype:"+m_ifthentmp.thenType);
			break;
		case R.id.spinner_thenid:
			// The same spinner lists devices or scenes depending on thenType, so the position
			// indexes mdevices or mscenes.
			if(m_ifthentmp.thenType==1){
				DeviceSensor dev=mdevices.get(position);
				m_ifthentmp.thenDevId=dev.index;
			}else{
				Scene scene=mscenes.get(position);
				m_ifthentmp.thenDevId=scene.index;
			}
			onThenDeviceIdChanged();// 1.update R.id.spinner_thenondeid.
									// 2.update R.id.spinner_thencmdid.if ifthentype is device.
			Log.i("ifttt", "spinner_thenid:"+m_ifthentmp.thenDevId);
			break;
		case R.id.spinner_thenondeid:
			// The node id stored is the spinner position, so the first node is 0.
			m_ifthentmp.thenDevNodeId=position;
			Log.i("ifttt", "spinner_thenondeid:"+m_ifthentmp.thenDevNodeId);
			break;
		case R.id.spinner_thencmdid:
			// The action label is turned into an id for the device selected now in spinner_thenid;
			// the timeout action below works the same way.
			DeviceSensor s1=mdevices.get(spinner_thenid.getSelectedItemPosition());
			key=(String)spinner_thencmdid.getAdapter().getItem(position);
			if(s1!=null){
				m_ifthentmp.thenCmdId=MyAppContext.device_type_list.getActionId(s1.type, s1.subType,key);
			}
			Log.i("ifttt", "spinner_thencmdid:"+m_ifthentmp.thenCmdId);
			break;
		case R.id.spinner_thentimeoutcmdid:
			DeviceSensor s2=mdevices.get(spinner_thenid.getSelectedItemPosition());
			key=(String)spinner_thentimeoutcmdid.getAdapter().getItem(position);
			if(s2!=null){
				m_ifthentmp.thenTimeoutCmdId=MyAppContext.device_type_list.getActionId(s2.type, s2.subType,key);
			}
			Log.i("ifttt", "spinner_thentimeoutcmdid:"+m_ifthentmp.thenTimeoutCmdId);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	
	/**
	 * Scenes have no nodes or commands, so this returns at once for them. For a device it uses the
	 * first entry in mdevices whose index equals thenDevId.
	 */
	private void onThenDeviceIdChanged() {
		if (m_ifthentmp.thenType == 2) {
			return;
		}
		Iterator<DeviceSensor> iterator = mdevices.iterator();
		DeviceSensor sensor = null;
		int devNodeNumber = 0;
		while (iterator.hasNext()) {
			DeviceSensor next = iterator.next();
			if (next.index == m_ifthentmp.thenDevId) {
				sensor = next;
				devNodeNumber = MyAppContext.device_type_list
						.getDeviceNodeNumber(sensor.type, sensor.subType);
				break;
			}
		}
		// A device with more than one node gets a node spinner. A missing device gives a node
		// count of 0, so the row is hidden.
		if (devNodeNumber > 1) {
			ll_thennodeid.setVisibility(View.VISIBLE);
			List<String> listdevnodes = MyAppContext.device_type_list
					.getDevNodes(devNodeNumber);
			ArrayAdapter<?> adapterdevnodes = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, listdevnodes);
			spinner_thenondeid.setList(listdevnodes);
			spinner_thenondeid.setAdapter(adapterdevnodes);
			setSelectionSafe(spinner_thenondeid,m_ifthentmp.thenDevNodeId);
		} else {
			ll_thennodeid.setVisibility(View.GONE);
		}

		// If no device matched, the command spinners keep their previous contents.
		if (sensor != null) { // if found
			String[] actions = MyAppContext.device_type_list.getCmdTypes(
					sensor.type, sensor.subType);
			if (actions == null) {
				return;
			}
			// One adapter is shared by the command and timeout-command spinners, because both
			// offer the same actions of the device.
			ArrayAdapter<?> adapterCmdid = new ArrayAdapter<Object>(this,
					android.R.layout.simple_spinner_item, actions);
			spinner_thencmdid.setList(actions);
			spinner_thencmdid.setAdapter(adapterCmdid);
			// The stored action ids are turned back into spinner positions; setSelectionSafe
			// ignores a position outside the list.
			int selection2 = MyAppContext.device_type_list.getActionIndex(
					sensor.type, sensor.subType, m_ifthentmp.thenCmdId);
			setSelectionSafe(spinner_thencmdid,selection2);
			spinner_thentimeoutcmdid.setList(actions);
			spinner_thentimeoutcmdid.setAdapter(adapterCmdid);
			int selection3 = MyAppContext.device_type_list.getActionIndex(
					sensor.type, sensor.subType, m_ifthentmp.thenTimeoutCmdId);
			setSelectionSafe(spinner_thentimeoutcmdid,selection3);
		}
	}
	
	private void onThenTypeChanged(int thentype) {
		// The node row is not shown here; onThenDeviceIdChanged decides it from the device's node
		// count.
		if(thentype==1){
			ll_thencmdid.setVisibility(View.VISIBLE);
			ll_thentimeout.setVisibility(View.VISIBLE);
			ll_thentimeoutcmdid.setVisibility(View.VISIBLE);
			
		}else if(thentype==2){
			ll_thennodeid.setVisibility(View.GONE);
			ll_thencmdid.setVisibility(View.GONE);
			ll_thentimeout.setVisibility(View.GONE);
			ll_thentimeoutcmdid.setVisibility(View.GONE);
		}
		
		
	}
	
	private void onIftypeChanged(int iftype) {
		if(iftype==1){ // sensor
			ll_ifsensorid.setVisibility(View.VISIBLE);
			ll_ifdata.setVisibility(View.VISIBLE);
			ll_timer.setVisibility(View.GONE);
			ll_timerflag.setVisibility(View.GONE);
		}else if(iftype==2){ // time
			// With no usable timer, command 164 asks the node for one, and the rows change only
			// when APPLY_TIMER_OK is handled. Until then the sensor rows stay visible.
			if(timerId == -1 || timerId == TIME_RESOURCE_LACK) {// 0xffff
				sendXmlCmd(164, 164, "");
			}else {
				ll_ifsensorid.setVisibility(View.GONE);
				ll_ifdata.setVisibility(View.GONE);
				ll_timer.setVisibility(View.VISIBLE);
				ll_timerflag.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Actions come from the sensor's type and subtype; if there are none, the data spinner keeps
	 * its old list.
	 */
	private void onIfSensoridChanged(int type,int subtype) {
		String[] actions=MyAppContext.device_type_list.getCmdTypes(type, subtype);
		if(actions==null){
			Log.i("ifttt", "onIfSensoridChanged actions=null ---------type="+type+" subtype="+subtype);
			return;
		}
		ArrayAdapter<?> adapterCmdid = new ArrayAdapter<Object>(this,
                android.R.layout.simple_spinner_item,
                actions);
		
		spinner_ifdata.setList(actions);
		spinner_ifdata.setAdapter(adapterCmdid);
		// Reselects using ifData from m_ifthen, the rule as loaded or a fresh Ifthen in add mode,
		// not from the working copy.
		int selection2=MyAppContext.device_type_list.getActionIndex(type,subtype,m_ifthen.ifData);
		setSelectionSafe(spinner_ifdata,selection2);
	}
	
	/**
	 * Ignores positions outside the adapter, so with 3 items index 3 or -1 does nothing and the
	 * current selection stays.
	 */
	private void setSelectionSafe(Spinner spinner,int index) {
		if(index>=spinner.getCount() || index<0 ) {
			return;
		}
		spinner.setSelection(index);
	}

	@Override
	public void onDoubleNumberSet(int identifyID, int num1, int num2) {
		switch(identifyID){
		// Only the timer picker is handled; the hour and minute go straight into the working copy
		// and the label.
		case PICKER_ID_TIMER:
			m_ifthentmp.timerHour=num1;
			m_ifthentmp.timerMinute=num2;
			tv_time.setText(TsvUtil.transSecondToTimeStr(num1, num2));
		}
		
	}

	@Override
	public void onDateSet(int identifyID, int dateFlag) {
		switch(identifyID){
		case IDENTIFY_ID_DATE:
			// The flag from the week picker is stored as given and shown through
			// TsvUtil.getStringFromDateFlag.
			m_ifthentmp.timerFlag=dateFlag;
			tv_dateflag.setText(TsvUtil.getStringFromDateFlag(dateFlag));
		}
	}

}
