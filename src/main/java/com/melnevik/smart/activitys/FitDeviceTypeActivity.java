/*
 * Shows the control buttons of one device and sends switch commands for it. The "devicelayout"
 * extra picks the layout, and every Button and ImageButton under group_device_buttons becomes a
 * control. Each button's tag encodes a relay index and a sub index; a click sends command 137 with
 * both. Status from a 224 answer, or from a NotifyParser relay notification for this device, is a
 * bitmask that repaints the buttons. The relay listener is registered in setListeners and cleared
 * in onDestroy.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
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
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

public class FitDeviceTypeActivity extends BaseActivity implements
		View.OnClickListener, NotifyParser.IOnRelayStatusChanged {
	private Activity mThis;
	private static final int ON_CONTROL_RESULT = 0;
	private static final int ON_DEVSTATUS_RESULT = 1;
	private static final int ON_DEVSTATUS_CHANGE = 2;

	private TextView tv_backtolast = null; // 返回
	private TextView tv_name = null;

	int m_deviceId;
	int m_deviceLayout;
	int m_deviceType;
	String m_deviceName;

	/**
	 * Maps a layout code to a layout resource. A missing key gives 0, which falls back to the
	 * normal layout.
	 */
	SparseIntArray mapTypeToRes = new SparseIntArray();
	List<View> buttons = new ArrayList<View>();
	List<View> checkboxs = new ArrayList<View>();
	int subviewCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		Intent intent = getIntent();
		m_deviceType = intent.getIntExtra("devicetype", 0);
		// Layout defaults to code 1 and device id to 0 when the extras are missing.
		m_deviceLayout = intent.getIntExtra("devicelayout", 1);
		m_deviceId = intent.getIntExtra("deviceid", 0);
		m_deviceName = intent.getStringExtra("devicename");
		initMap();

		// For example, devicelayout 11 selects the curtain layout, and an unmapped 7 gives 0 and
		// the normal layout.
		int layout = mapTypeToRes.get(m_deviceLayout);
		if (layout != 0) {
			setContentView(layout);
		} else {
			setContentView(R.layout.device_type_normal);
		}

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_name = (TextView) findViewById(R.id.tv_title);
		if (m_deviceName != null) {
			tv_name.setText(m_deviceName);
		}
		tv_backtolast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mThis.finish();
			}
		});

		RelativeLayout group_relay = (RelativeLayout) findViewById(R.id.group_device_buttons);
		// Buttons are collected first, then ImageButtons; the combined list gets the click
		// listener and is repainted on status.
		buttons = TsvUtil.getViewAllControls(group_relay, Button.class
				.getName());
		buttons.addAll(TsvUtil.getViewAllControls(group_relay,
				ImageButton.class.getName()));

		setListeners(m_deviceLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listener stops relay notifications from reaching this activity after it is
		// destroyed.
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(null);
	}

	private void initMap() {
		mapTypeToRes.put(1, R.layout.device_type_normal);
		mapTypeToRes.put(2, R.layout.device_type_2key);
		mapTypeToRes.put(3, R.layout.device_type_3key);
		mapTypeToRes.put(11, R.layout.device_type_curtain);
		mapTypeToRes.put(4, R.layout.device_type_4relay);
	}

	private void setListeners(int id) {
		// Codes 1–4 and 11 all get the same click listener. Other codes get no click listeners but
		// still register for relay changes below.
		switch (id) {
		case 1:
		case 2:
		case 3:
		case 4:
			setAllButtonClickListener();
			break;
		case 11:
			setAllButtonClickListener();
			break;
		}

		NotifyParser.GetInstance().setOnRelayStatusChangedListener(this);
	}

	private void setAllButtonClickListener() {
		for (View view : buttons) {
			view.setOnClickListener(this);
		}
	}

	private void getDeviceStatus() {
		sendXmlCmd(224,
				224,
				JsonParserPeripheralList.buildGetDeviceStatus(
						224,
						m_deviceId));
	}

	// Button tags encode relay index * 1000 + sub index
	private void updateViewStatus(int status) {
		for (View view : buttons) {
			Button btn = (Button) view;
			// For example, tag "2001" gives ind 2 and sub_ind 1. If bit 2 of status is set, it
			// gets the pressed drawable. Sub-index 0 buttons show the opposite drawable for the
			// same bit.
			int n = (Integer.parseInt((String) btn.getTag()));
			int ind = n / 1000;
			int sub_ind = n % 1000;
			if (((1 << ind) & status) != 0) {
				if (sub_ind == 0) {
					btn.setBackgroundResource(R.drawable.selector_btn_control);
				} else {
					btn.setBackgroundResource(R.drawable.btn_control_press);
				}
			} else {
				if (sub_ind == 0) {
					btn.setBackgroundResource(R.drawable.btn_control_press);
				} else {
					btn.setBackgroundResource(R.drawable.selector_btn_control);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tag "1000" sends relay 1, sub 0 to this device.
		int n = (Integer.parseInt((String) v.getTag()));
		int sub_ind = n % 1000;
		int ind = n / 1000;
		sendXmlCmd(137,
				137,
				JsonParserPeripheralList.buildControlDevice(
						137,
						m_deviceId, ind, sub_ind));
	}

	@Override
	public void onSendCmdAnswer(int resultCode, String device_id,
			String answerData, short cmd, short cmdIndex) {
		switch (cmd) {
		case 137: {
			Message msg = new Message();
			msg.what = ON_CONTROL_RESULT;
			msg.arg1 = resultCode;
			handler.sendMessage(msg);
		}
			break;

		case 224:
			int status = 0;
			// Status stays 0 on failure or with no data; the handler repaints only when resultCode
			// is 0.
			if (resultCode == 0 && answerData != null) {
				status = JsonParserPeripheralList.getDeviceStatus(answerData);
			}
			Message msg = new Message();
			msg.what = ON_DEVSTATUS_RESULT;
			msg.arg1 = resultCode;
			msg.arg2 = status;
			handler.sendMessage(msg);
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case ON_CONTROL_RESULT:
			if (msg.arg1 == 0) {
				MyAppContext.makeToast(R.string.ok);
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;

		case ON_DEVSTATUS_RESULT:
			if (msg.arg1 == 0) {
				updateViewStatus(msg.arg2);
				MyAppContext.makeToast(R.string.ok);
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;

		case ON_DEVSTATUS_CHANGE:
			updateViewStatus(msg.arg2);
			break;
		}
	}

	@Override
	public void onRelayStatusChanged(String device_id, int relay_type,
			int relay_index, int connect_index, String relay_name, int onoff) {
		int devId = connect_index;
		// Only notifications from the current node whose connect_index equals this device id are
		// forwarded. onoff is passed on and read as the status bitmask.
		if (device_id.equals(MyAppContext.getInstance().getCurrentNode()
				.getGUID())
				&& devId == m_deviceId) {
			Log.i("control", "onRelayStatusChanged status=" + onoff);
			Message msg = new Message();
			msg.what = ON_DEVSTATUS_CHANGE;
			msg.arg1 = devId;
			msg.arg2 = onoff;
			handler.sendMessage(msg);
		}
	}
}
