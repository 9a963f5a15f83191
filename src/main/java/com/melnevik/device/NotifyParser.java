/*
 * Receives device notifications from the native client as JSON strings and routes each one to the
 * listener for its event type. GetInstance lazily creates a shared instance, and constructing an
 * instance registers it with clientJNI. onDeviceNotify reads element 0 as a vendor id. For an
 * alarm it rebroadcasts a flattened payload as an Intent. Otherwise it reads a message id and a
 * payload array and passes the payload to a handle_ method, which pulls out positional fields and
 * calls a do method that notifies listeners. Host-status listeners sit in a locked list, and every
 * other event type has a single replaceable listener slot.
 */
package com.melnevik.device;

import android.content.Intent;
import android.util.Log;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tsvClient.pkg.clientJNI;

public class NotifyParser implements clientJNI.IDeviceNotifyListener {
	static NotifyParser	m_notify;

	/**
	 * The first call creates the instance, and because the constructor registers with clientJNI,
	 * that first call is also what subscribes to native notifications.
	 */
	public static NotifyParser GetInstance() {
		if (m_notify == null) {
			m_notify = new NotifyParser();
		}
		return m_notify;
	}

	public NotifyParser() {
		// Registers this instance so the native client delivers notifications to onDeviceNotify.
		clientJNI.addDeviceNotifyListener(this);
	}

	/**
	 * Any JSONException, from a bad string, a missing element or a wrong type, is printed, and the
	 * notification is dropped. Vendor ids and message ids that match no case are ignored without
	 * any output.
	 */
	@Override
	public void onDeviceNotify(String GUID, String strNotify) {
		// 解析strNotify
		// strNotify=[vendor_id,[args...]]
		JSONArray json_array = null;
		try {
			json_array = new JSONArray(strNotify);
			int vendor_id = json_array.getInt(0);
			int msg_id;
			JSONArray json_payload;
			switch (vendor_id) {
			case ConstantValue.E_SRV_DIRECT_ALM_MSG:
				json_payload = json_array.getJSONArray(1);
				// Flattens the nine fixed-position fields 0 to 8 into semicolon-separated
				// key=value pairs, for example "type=1;resv1=0;...;other=x". If any field is
				// missing, the code throws before the broadcast, so nothing is sent.
				String payload = "type=" + json_payload.getInt(0) + ";" + "resv1=" + json_payload.getInt(1) + ";" + "resv2=" + json_payload.getInt(2) + ";" + "resv3=" + json_payload.getInt(3) + ";"
						+ "zoneName=" + json_payload.getString(4) + ";" + "devId=" + json_payload.getString(5) + ";" + "time=" + (long) json_payload.getInt(6) + ";" + "resv=" + json_payload.getInt(7) + ";"
						+ "other=" + json_payload.getString(8);
				Intent intent = new Intent("com.melnevik.action.TSV_ALARM");
				// The payload travels as bytes in the platform default charset, so receivers of
				// this action must decode the "payload" extra back to a string.
				intent.putExtra("payload", payload.getBytes());
				Log.i("broadcast", "send broadcast=" + payload);
				MyAppContext.getInstance().sendBroadcast(intent);
				break;
			// The expected shape is [vendor_id,[msg_id,[args...]]]. For example,
			// [E_tsv_from_dev_notify,[1,[2]]] selects ARM_DISARM and hands [2] to
			// handle_armdisarm_json.
			case ConstantValue.E_tsv_from_dev_notify:
				JSONArray msgAndArgs = json_array.getJSONArray(1);
				msg_id = msgAndArgs.getInt(0);
				json_payload = msgAndArgs.getJSONArray(1);
				switch (msg_id) {
				case ARM_DISARM:
					handle_armdisarm_json(GUID, json_payload);
					break;
				case RELAY_STATUS:
					handle_relay_status_json(GUID, json_payload);
					break;
				case REG_RESULT:
					handle_register_result_json(GUID, json_payload);
					break;
				case LEARN_RESULT:
					handle_learn_result_json(GUID, json_payload);
					break;
				case TEST_ZONE:
					handle_testzone_json(GUID, json_payload);
					break;
				case SMARTZONE_ERR:
					handle_smartzone_err(GUID, json_payload);
					break;
				case LEARN_KEY:
					handle_register_irkey_json(GUID, json_payload);
					break;
				case HOST_UPGRADE:
					handle_host_upgrading(GUID, json_payload);
					break;
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json_array == null) {
			return;
		}
	}

	/**
	 * Injects a notification as if the current device had sent it. A current node must exist, or
	 * getGUID throws a NullPointerException.
	 */
	public void setOneMessage(String strMessage) {
		DeviceNode curNode = MyAppContext.getInstance().getCurrentNode();
		String GUID = curNode.getGUID();

		onDeviceNotify(GUID, strMessage);
	}

	private void handle_armdisarm_json(String GUID, JSONArray json_payload) {
		try {
			int value = json_payload.getInt(0);
			// Only statuses 1, 2 and 3 reach the listeners. For example, [0] or [4] is dropped
			// without notice.
			if (value > 0 && value <= 3) {
				doHostStatusChange(GUID, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_relay_status_json(String GUID, JSONArray json_payload) {
		try {
			// Payload order is [index, status, on_time, relayName, delayTime].
			doRelayStatusChange(GUID, json_payload.getInt(0), json_payload.getInt(1), json_payload.getInt(2), json_payload.getString(3), json_payload.getInt(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handle_register_result_json(String GUID, JSONArray json_payload) {
		try {
			// Payload order is [ret, type, name].
			doRegisterResult(GUID, json_payload.getInt(0), json_payload.getInt(1), json_payload.getString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handle_learn_result_json(String GUID, JSONArray json_payload) {
		try {
			// This payload holds the name at position 1 and the type at position 2. For example,
			// [0,"Door",5] gives ret 0, type 5 and name "Door".
			doLearnResult(GUID, json_payload.getInt(0), json_payload.getInt(2), json_payload.getString(1));

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handle_smartzone_err(String GUID, JSONArray json_payload) {
		try {
			int no = json_payload.getInt(0);
			String name = json_payload.getString(1);
			Log.i("json", "smartzone,No=" + no + " name=" + name);
			doSmartZoneErr(GUID, no, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_testzone_json(String GUID, JSONArray json_payload) {
		try {
			// Payload order is [no, zoneName].
			doTestZone(GUID, json_payload.getInt(0), json_payload.getString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handle_host_upgrading(String GUID, JSONArray json_payload) {
		try {
			// Payload order is [type, status, progress].
			doDeviceUpgradingNotify(GUID, json_payload.getInt(0), json_payload.getInt(1), json_payload.getInt(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_register_irkey_json(String GUID, JSONArray json_payload) {
		try {
			// Payload order is [ret, type, wykID].
			doRegisterIrResult(GUID, json_payload.getInt(0), json_payload.getInt(1), json_payload.getInt(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Host Status Change Listener
	List<IOnHostStatusChanged>	hostStatusChangeListener	= new ArrayList<NotifyParser.IOnHostStatusChanged>();

	/**
	 * These ids are compared with element 0 of the inner array in onDeviceNotify.
	 */
	static final int			ARM_DISARM					= 0x0001;
	static final int			RELAY_STATUS				= 0x0002;
	static final int			REG_RESULT					= 0x0003;
	static final int			LEARN_RESULT				= 0x0004;
	static final int			TEST_ZONE					= 0x0005;
	static final int			SMARTZONE_ERR				= 0x0006;
	static final int			LEARN_KEY					= 0x0007;
	static final int			HOST_UPGRADE				= 0x0008;

	public static final int		UPGRADE_TYPE_HOST_FW		= 0;
	public static final int		UPGRADE_TYPE_TTS			= 1;
	public static final int		UPGRADE_GPRS_DATA			= 2;

	public static final int		UPGRADE_STS_ONGOING			= 0;
	public static final int		UPGRADE_STS_FAIL			= 1;
	public static final int		UPGRADE_STS_DISK_FULL		= 2;
	public static final int		UPGRADE_STS_FINISH			= 3;
	public static final int		UPGRADE_STS_ALREADY_NEW		= 4;

	public interface IOnHostStatusChanged {
		public void onHostStatusChanged(String GUID, int hostStatus);
	}

	public void addHostStatusChangeListener(IOnHostStatusChanged listener) {
		// Add, remove and dispatch all lock the same list, so registration from another thread
		// waits until a dispatch finishes. A listener must not add or remove listeners from inside
		// onHostStatusChanged, because the ArrayList iterator would then fail.
		synchronized (hostStatusChangeListener) {
			hostStatusChangeListener.add(listener);
		}
	}

	public void removeHostStatusChangeListener(IOnHostStatusChanged listener) {
		synchronized (hostStatusChangeListener) {
			hostStatusChangeListener.remove(listener);
		}
	}

	/**
	 * Listeners run while the lock is held, so a slow listener delays every add and remove call.
	 */
	private void doHostStatusChange(String GUID, int hostStatus) {
		synchronized (hostStatusChangeListener) {
			for (IOnHostStatusChanged listener : hostStatusChangeListener) {
				listener.onHostStatusChanged(GUID, hostStatus);
			}
		}
	}

	// Relay Status Changed Listener
	public interface IOnRelayStatusChanged {
		public void onRelayStatusChanged(String GUID, int index, int status, int on_time, String relayName, int delayTime);
	}

	private IOnRelayStatusChanged	relayChangeLister	= null;

	/**
	 * Only one relay listener is kept. Setting a new one replaces the previous listener, and
	 * passing null stops delivery.
	 */
	public void setOnRelayStatusChangedListener(IOnRelayStatusChanged listener) {
		relayChangeLister = listener;
	}

	/**
	 * With no listener set, the event is dropped.
	 */
	private void doRelayStatusChange(String GUID, int index, int status, int on_time, String relayName, int delayTime) {
		if (relayChangeLister != null) {
			relayChangeLister.onRelayStatusChanged(GUID, index, status, on_time, relayName, delayTime);
		}
	}

	// Register result listener
	public interface IOnRegisterResult {
		public void onRegisterResult(String GUID, int ret, int type, String name);
	}

	private IOnRegisterResult	registerResultListener	= null;

	/**
	 * This is a single slot, like the relay listener: the latest setter wins.
	 */
	public void setOnRegisterResultListener(IOnRegisterResult listener) {
		registerResultListener = listener;
	}

	private void doRegisterResult(String GUID, int ret, int type, String name) {
		if (registerResultListener != null) {
			registerResultListener.onRegisterResult(GUID, ret, type, name);
		}
	}

	// learn result listener
	public interface IOnLearnResult {
		public void onLearnResult(String GUID, int ret, int type, String name);
	}

	private IOnLearnResult	learnResultListener	= null;

	/**
	 * This is a single slot, so registering here replaces any earlier learn-result listener.
	 */
	public void setOnLearnResultListener(IOnLearnResult listener) {
		learnResultListener = listener;
	}

	private void doLearnResult(String GUID, int ret, int type, String name) {
		if (learnResultListener != null) {
			learnResultListener.onLearnResult(GUID, ret, type, name);
		}
	}

	// smart zone error listener
	public interface IOnSmartZoneErr {
		public void onSmartZoneError(String GUID, int no, String name);
	}

	private IOnSmartZoneErr	smartZonErrListener	= null;

	/**
	 * This is a single slot. With no listener set, the smart-zone error is only logged by
	 * handle_smartzone_err.
	 */
	public void setSmartZonErrListener(IOnSmartZoneErr listener) {
		smartZonErrListener = listener;
	}

	private void doSmartZoneErr(String GUID, int no, String name) {
		if (smartZonErrListener != null) {
			smartZonErrListener.onSmartZoneError(GUID, no, name);
		}
	}

	// test zone listener
	public interface IOnTestZone {
		public void onTestZone(String GUID, int no, String zoneName);
	}

	private IOnTestZone	testZoneListener	= null;

	/**
	 * This is a single slot, and a later call overwrites the earlier one.
	 */
	public void setOnTestZoneListener(IOnTestZone listener) {
		testZoneListener = listener;
	}

	private void doTestZone(String GUID, int no, String zoneName) {
		if (testZoneListener != null) {
			testZoneListener.onTestZone(GUID, no, zoneName);
		}
	}

	// device upgrading listener
	public interface IOnDeviceUpgrading {
		public void onDeviceUpgrading(String GUID, int type, int status, int progress);
	}

	private IOnDeviceUpgrading	deviceUpgradingListener	= null;

	public void setOnDeviceUpgradingListener(IOnDeviceUpgrading listener) {
		// This is a single slot. Upgrade progress events are dropped until a listener is set.
		deviceUpgradingListener = listener;
	}

	private void doDeviceUpgradingNotify(String GUID, int type, int status, int progress) {
		if (deviceUpgradingListener != null) {
			deviceUpgradingListener.onDeviceUpgrading(GUID, type, status, progress);
		}
	}

	// register ir key listener
	public interface IOnResgiterIrkey {
		public void onRegisterIrKey(String GUID, int ret, int type, int wykID);
	}

	private IOnResgiterIrkey	registerIrKeyListener	= null;

	/**
	 * This is a single slot, and null disables IR key results.
	 */
	public void setOnRegisterIrkeyListener(IOnResgiterIrkey listener) {
		registerIrKeyListener = listener;
	}

	/**
	 * Does nothing when no listener is registered.
	 */
	private void doRegisterIrResult(String GUID, int ret, int type, int wykID) {
		if (registerIrKeyListener != null) {
			registerIrKeyListener.onRegisterIrKey(GUID, ret, type, wykID);
		}
	}
}
