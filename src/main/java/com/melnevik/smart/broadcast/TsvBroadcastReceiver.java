/*
 * Turns broadcasts into app callbacks. Connectivity changes become a network name for the
 * per-instance network listener, and new-zone intents are unpacked from extras for the shared
 * static sensor listener. Alarm intents carry a ';'-separated payload that is parsed and passed to
 * the Alarmservice singleton, and SMS send results become a toast. onReceive branches on the
 * intent action, and listeners must be registered through setNetListener and
 * setNewSensorDeviceListener before the matching broadcasts arrive, or those events are dropped.
 */
package com.melnevik.smart.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.utils.TsvUtil;

public class TsvBroadcastReceiver extends BroadcastReceiver {
	private long lastReportTime = 0;
	public static final String ACTION_NEWZONE = "com.melnevik.action.TSV_NEW_ZONE";
	public static final String ACTION_ALARM = "com.melnevik.action.TSV_ALARM";
	public static final String ACTION_NOTIFICATION = "com.melnevik.action.NOTI";
	private NetworkInfo info;
	private ConnectivityManager connectivityManager;
	private IonNetworkChangeListener listener;
	/**
	 * Static, so one sensor listener is shared by every receiver instance, while the network
	 * listener is held per instance.
	 */
	private static IonNewSensorDeviceListener newsensorListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		// An empty network name means no usable connection and is reported to the listener as null
		// rather than "".
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			String name = getWIFISSID(context);
			if (name.equals("")) {
				if (listener != null)
					listener.onNetWorkChange(null);
			} else {
				if (listener != null)
					listener.onNetWorkChange(name);
			}

		} else if (action.equals("com.melnevik.action.ACTION_SMS_SEND")) {
			String result = "";
			Log.i("receiver", "SMSFeedbackReceiver");
			// Result codes other than OK and CANCELED leave the text empty, and the toast is still
			// shown.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				result += "OK";
				break;
			case Activity.RESULT_CANCELED:
				result += "Fail";
				break;
			}
			Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_SHORT).show();

		} else if (action.equals(ACTION_NEWZONE)) {
			Log.i("broadcast", "newsensorListener=" + newsensorListener + " broadcast=" + this);
			if (newsensorListener != null) {
				int cmd = bundle.getInt("cmd");
				int zoneNo = bundle.getInt("zoneNo");
				String deviceId = bundle.getString("deviceId");
				String zoneName = bundle.getString("zoneName");
				int status = bundle.getInt("status");
				// A status of 1 is reported as a join (true); any other value, including a missing
				// extra that reads as 0, is reported as false.
				newsensorListener.onNewSensorDevice(cmd, zoneNo, deviceId, zoneName, status == 1);
			}
		} else if (action.equals(ACTION_ALARM)) {
			byte[] payload = bundle.getByteArray("payload");
			Log.i("broadcast", "" + payload);
			if (payload != null) {
				String str = new String(payload);
				Log.i("broadcast", "Got Payload:" + str);
				// The payload is key=value fields separated by ';', and only 8 or 9 fields are
				// accepted; the first four values are parsed as integers by position, so a field
				// without '=' or with a non-numeric value throws out of onReceive.
				String[] value = str.split(";");
				if (value.length != 8 && value.length != 9)
					return;

				int homeid = Integer.parseInt(value[0].split("=")[1]);
				int index = Integer.parseInt(value[1].split("=")[1]);
				int type = Integer.parseInt(value[2].split("=")[1]);
				int zoneNo = Integer.parseInt(value[3].split("=")[1]);

				String[] deviceName = value[4].split("=");
				String[] eventName = value[5].split("=");

				String device;
				String event;
				String sound = "default";
				// "name=Hall" gives "Hall", but "name=" splits to a single element because
				// trailing empty strings are dropped, so it falls back to "unknow".
				if (deviceName.length == 2)
					device = deviceName[1];
				else
					device = "unknow";
				if (eventName.length == 2)
					event = eventName[1];
				else
					event = "unknow";

				// Only doorbell alarms get their own sound file; every other type keeps "default".
				switch (type) {
				case ConstantValue.SensorType.TYPE_DOORBELL:
					sound = "ding.wav";
					break;

				default:
					break;
				}

				// Without a running Alarmservice instance the parsed alarm is dropped silently.
				if(Alarmservice.getInstance() != null)
				{	//get alarm message
					Alarmservice.getInstance().toastNotice(homeid, index, type, zoneNo, device, event, sound);
					//get alarm call
					Alarmservice.getInstance().toastAlarm(homeid, index, type, zoneNo, device, event, sound);
				}
			}
		} else if (action.equals(ACTION_NOTIFICATION)) {
			String message = bundle.getString("message");
			bundle.getString("sound");
			Log.i("broadcast", ACTION_NOTIFICATION + ":"+ "Message: " + message);
		} else {
			Log.i("broadcast", action.toString());
		}
	}
	
	/**
	 * Returns the current network name with quotes stripped, or "" when the first path finds no
	 * connected network. On API 27 and 29 or higher it reads the active network's extra info,
	 * falling back to TsvUtil.getWifiName. On API 28 and on 26 or lower it asks WifiManager, and
	 * below API 19 that SSID keeps its quotes.
	 */
	public static String getWIFISSID(Context context) {
		WifiManager wifiManager = null;
		WifiInfo info = null;
		String ssid = null;
		if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT != 28) {
			if (Build.VERSION.SDK_INT >= 27) {
				ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
				if (activeNetInfo != null && activeNetInfo.isConnected()) {
					if (activeNetInfo.getExtraInfo() != null) {
						return activeNetInfo.getExtraInfo().replace("\"", "");
					}
					return TsvUtil.getWifiName(context);
				}

			}
			return "";
		}

		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		info = wifiManager.getConnectionInfo();
		if (Build.VERSION.SDK_INT < 19) {
			ssid = info.getSSID();
		} else {
			ssid = info.getSSID().replace("\"", "");
		}

		return ssid;
	}

	public interface IonNetworkChangeListener {
		void onNetWorkChange(String networkName);
	}

	public interface IonNewSensorDeviceListener {
		void onNewSensorDevice(int cmd, int zoneNo, String deviceId, String zoneName, boolean bJoin);
	}

	public void setNetListener(IonNetworkChangeListener listener) {
		this.listener = listener;
	}

	public static void setNewSensorDeviceListener(IonNewSensorDeviceListener listener) {
		newsensorListener = listener;
		Log.i("broadcast", "newsensorListener=" + newsensorListener);
	}
}
