/*
 * Shows a control screen for one device, choosing the layout from the intent's layout code, and
 * keeps its buttons in step with the device's relay state. On creation it collects every Button
 * and ImageButton in the button group and registers for relay pushes. It then asks the device for
 * its status with command 224, and each button click sends command 137 built from that button's
 * tag. Replies arrive in onSendCmdAnswer and pushes arrive in onRelayStatusChanged; both only post
 * messages to handler, so every view change happens in onHandleMessage. showingControlTimestamp
 * links a status push to the next control reply so their toasts do not pile up.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

public class FitDeviceTypeBidirectionalActivity extends BaseActivity  implements View.OnClickListener, NotifyParser.IOnRelayStatusChanged{
	
	private TextView tv_backtolast = null;
	private TextView tv_name = null;
	/**
	 * Time in ms of the last pushed status change; a successful control reply that comes within
	 * 2000 ms of it shows no "controlling" toast.
	 */
	private long showingControlTimestamp = 0;
	/**
	 * Maps the layout code from the intent to a layout resource; initMap fills it before onCreate
	 * reads it.
	 */
	SparseIntArray mapTypeToRes = new SparseIntArray();
	
	/**
	 * Message codes posted to handler and switched on in onHandleMessage; values 0 to 2 carry
	 * device results, and 11 and up carry camera connection results.
	 */
	private static final int ON_CONTROL_RESULT = 0;
	private static final int ON_DEVSTATUS_RESULT = 1;
	private static final int ON_DEVSTATUS_CHANGE = 2;
	
	private static final int CONNECT_CAMERA_OK = 11;
	private static final int CONNECT_CAMERA_FAIL = 12;
	private static final int CONNECT_CAMERA_PASS_ERR = 13;
	private static final int CONNECT_CAMERA_TIMEOUT = 14;
	private static final int CONNECT_CAMERA_NO_PER = 15;
	private static final int CONNECT_CAMERA_EXP = 16;
	
	/**
	 * Holds every Button and ImageButton under the button group. Each tag is read as a string
	 * holding relay*1000 + sub-index, so "2001" is relay 2, sub-index 1.
	 */
	List<View> buttons = new ArrayList<View>();
	List<View> checkboxs = new ArrayList<View>();
	int m_deviceType;
	int m_deviceLayout;
	int m_deviceId;
	String m_deviceName;
	int m_cameraId;
	int subviewCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Intent intent = getIntent();
		m_deviceType = intent.getIntExtra("devicetype", 0);
		// A missing layout extra defaults to 1, the normal layout.
		m_deviceLayout = intent.getIntExtra("devicelayout", 1);	
		m_deviceId = intent.getIntExtra("deviceid", 0);
		m_deviceName = intent.getStringExtra("devicename");
		
		initMap();
		// SparseIntArray.get returns 0 for an unknown key, so an unmapped layout code such as 5
		// falls back to the normal layout.
		int layoutRes = mapTypeToRes.get(m_deviceLayout);
		if( layoutRes != 0 )
			setContentView(layoutRes);
		else
			setContentView(R.layout.device_type_normal);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_name = (TextView)findViewById(R.id.tv_title);
		
		if( m_deviceName != null )
			tv_name.setText(m_deviceName);
		
		tv_backtolast.setOnClickListener(this);
		
		RelativeLayout group = (RelativeLayout)findViewById(R.id.group_device_buttons);
		// Must be collected before setListeners, so that every button gets this activity as its
		// click listener; updateViewStatus walks the same list.
		buttons = TsvUtil.getViewAllControls(group, Button.class.getName());
		buttons.addAll(TsvUtil.getViewAllControls(group, ImageButton.class.getName()));
		setListeners(m_deviceLayout);	
		
		// The answer comes back through onSendCmdAnswer under command 224 and sets the first look
		// of the buttons.
		getDeviceStatus();
	}

	
	protected void onDestroy() {
		super.onDestroy();
		// Detaches from the NotifyParser singleton so later relay pushes no longer reach this
		// destroyed activity.
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(null);
	}
	
	private void initMap(){
		mapTypeToRes.put(1, R.layout.device_type_normal);
		mapTypeToRes.put(2, R.layout.device_type_2key);
		mapTypeToRes.put(3, R.layout.device_type_3key);
		mapTypeToRes.put(11, R.layout.device_type_curtain);
		mapTypeToRes.put(4, R.layout.device_type_4relay);
		mapTypeToRes.put(6, R.layout.device_type_normal);
	}
	
	private void setListeners(int layoutType){
		switch(layoutType){
		case 1://normal
		case 2://2 keys
		case 3://3 keys
		case 4://4 keys
			setAllButtonClickListener();
			break;
		case 6://dinlight
			setAllButtonClickListener();
			break;
		case 11://curtain
			setAllButtonClickListener();
			break;
		}
		// Runs after the switch, so registration happens for any layout code, including codes with
		// no case above.
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(this);
	}
	
	
	private void setAllButtonClickListener(){
		for (View button : buttons) {
			button.setOnClickListener(this);
		}
	}
	
	private void getDeviceStatus(){
		sendXmlCmd(224, 224, 
				JsonParserPeripheralList.buildGetDeviceStatus(224, m_deviceId));
	}
	
	/**
	 * For layouts 1 to 6, status is a bitmask with bit n for relay n. If a relay's bit is set, its
	 * sub-index 0 button looks normal and its other buttons look pressed; if the bit is clear, it
	 * is the reverse. For example, status 5 (binary 101) marks relays 0 and 2 as on. The curtain
	 * layout instead shows status mod 3 as off, on or half open, so status 4 reads as on.
	 */
	private void updateViewStatus(int status){
		Log.i("control", "updateViewStatus="+status);
		switch(m_deviceLayout){
		case 1://normal
		case 2://2 keys
		case 3://3 keys
		case 4://4 keys
		case 6://dinlight
		{
			for (View view : buttons) {
				Button button = (Button)view;
				int tag = Integer.parseInt((String)button.getTag());//get the index
				
				int relay = tag / 1000;
				int subIndex = tag % 1000;
				if( (status&(1<<relay)) != 0 ){
					if( subIndex == 0 ){
						button.setTextColor(getResources().getColor(R.color.black));
						button.setBackgroundResource(R.drawable.selector_btn_control);
					}else{
						button.setTextColor(getResources().getColor(R.color.white));
						button.setBackgroundResource(R.drawable.btn_control_press);
					}
				}else{
					if( subIndex == 0 ){
						button.setTextColor(getResources().getColor(R.color.white));
						button.setBackgroundResource(R.drawable.btn_control_press);
					}else{
						button.setTextColor(getResources().getColor(R.color.black));
						button.setBackgroundResource(R.drawable.selector_btn_control);
					}
				}
			}
			break;
		}
		case 11://curtain
		{
			TextView status_text_view = (TextView)findViewById(R.id.tv_status);
			int[] textArray = {R.string.off,R.string.on,R.string.halfopen};
			if( status_text_view != null ){
				status_text_view.setText(textArray[status%3]);
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Applies the same look rule as updateViewStatus to a single relay, given as a flag instead of
	 * a bitmask, and changes only backgrounds, not text color.
	 */
	private void updateViewIndexStatus(int relay, boolean IsOpen){
		for (View view : buttons) {
			Button button = (Button)view;
			int tag = Integer.parseInt((String)button.getTag());//get the index			
			int index = tag / 1000;
			int subIndex = tag % 1000;
			if( relay == index ){
				if( IsOpen ){
					if( subIndex == 0 ){
						button.setBackgroundResource(R.drawable.selector_btn_control);
					}else{
						button.setBackgroundResource(R.drawable.btn_control_press);
					}
				}else{
					if( subIndex == 0 ){
						button.setBackgroundResource(R.drawable.btn_control_press);
					}else{
						button.setBackgroundResource(R.drawable.selector_btn_control);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v){
		if(v.getId() == R.id.backtolast){
			finish();
		}else if(v instanceof Button){
			// A tag of 1002 sends relay 1 with sub-index 2 to the device.
			int tag = Integer.parseInt((String)v.getTag());//get the index
			int index = tag % 1000;//NeglectThousand
			int deviceNo = tag / 1000;//GetThousand
			sendXmlCmd(137, 137, 
					JsonParserPeripheralList.buildControlDevice(137, m_deviceId, deviceNo, index));
		}
	}

	@Override
	public void onSendCmdAnswer(int errorcode, String guid, String extraData, short AGWcmd, short ConnMngrCmd) {
		// Status stays 0 when the 224 reply failed or carried no data; onHandleMessage checks arg1
		// before using it.
		int status = 0;
		Message msg = null;
		switch(AGWcmd){
		// Only the result code is passed on; the buttons change only when a status reply or a
		// relay push arrives.
		case 137:
		{
			msg = new Message();
			msg.what = ON_CONTROL_RESULT;
			msg.arg1 = errorcode;
			handler.sendMessage(msg);
			break;
		}

		case 224:
		{
			if( errorcode == 0 && extraData != null ){
				status  = JsonParserPeripheralList.getDeviceStatus(extraData);
			}
			Log.i("control", "onSendCmdAnswer E_tsv_getDeviceStatus="+status);
			msg = new Message();
			msg.what = ON_DEVSTATUS_RESULT;
			msg.arg1 = errorcode;
			msg.arg2 = status;
			handler.sendMessage(msg);
			break;
		}
		}
	}
	
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case ON_CONTROL_RESULT:
			long nowtime = System.currentTimeMillis();
			if( msg.arg1 == 0 ){
				// Suppresses the "controlling" toast when a status push was shown less than 2000
				// ms ago; a push at t and a reply at t+1500 give no toast.
				if( nowtime - showingControlTimestamp > 2000 ){
					MyAppContext.makeToast(R.string.controlling);
				}
			}else{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		
		case ON_DEVSTATUS_RESULT:
		{
			if( msg.arg1 == 0 ){
				int status = msg.arg2;
				Log.i("control", "ON_DEVSTATUS_RESULT");
				updateViewStatus(status);
				MyAppContext.makeToast(R.string.ok);
			}else{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
		
		case ON_DEVSTATUS_CHANGE:
		{
			int status = msg.arg2;
			Log.i("control", "ON_DEVSTATUS_CHANGE");
			updateViewStatus(status);
			// Stamps the push time that the ON_CONTROL_RESULT case compares against.
			showingControlTimestamp = System.currentTimeMillis();
			MyAppContext.makeToast(R.string.control_ok);
			break;
		}
		
		
		case CONNECT_CAMERA_OK:
			MyAppContext.makeToast(R.string.connect_ok);
			break;
			
		case CONNECT_CAMERA_PASS_ERR:
			MyAppContext.makeToast(R.string.toast_wifi_wrong_password);
			break;
		case CONNECT_CAMERA_NO_PER:
		case CONNECT_CAMERA_EXP:
			Utils.showMessage(FitDeviceTypeBidirectionalActivity.this, getString(R.string.connect_fail));
			break;
		case CONNECT_CAMERA_TIMEOUT:
			MyAppContext.makeToast(R.string.timeout);
			break;
		}
	}
	/* (non-Javadoc)
	 * @see com.melnevik.device.NotifyParser.IOnRelayStatusChanged#onRelayStatusChanged(java.lang.String, int, int, int, java.lang.String, int)
	 */
	@Override
	public void onRelayStatusChanged(String guid, int relay,
			int sub, int nodeid, String relayName, int status) {
		// A push is taken only when guid equals the current node's GUID and nodeid is this
		// device. The view update is then done in onHandleMessage.
		if( guid.equals(MyAppContext.getInstance().getCurrentNode().getGUID()) ){
			if( nodeid == m_deviceId
				){
				// update status;
				Log.i("control", "onRelayStatusChanged status="+status);
				Message msg = new Message();
				msg.what = ON_DEVSTATUS_CHANGE;
				// arg1 carries the node id, but onHandleMessage reads only arg2.
				msg.arg1 = nodeid;
				msg.arg2 = status;
				handler.sendMessage(msg);
			}
		}
	}

}
