/*
 * Lets the user give a device, reached at a fixed access-point address, the Wi-Fi network it
 * should join. When linked directly, it sends a scan command (215) and polls the AP list (216) on
 * timer_ap until a non-empty list opens a WifiPicker. The typed or picked SSID and the password
 * are saved to preferences and sent with command 207, and an accepted send starts a second poll
 * (206) on timer that reads a connection status code. All IPC runs on Timer threads or plain
 * threads and reports back through MyHandler, which makes every UI update and decides when each
 * timer stops.
 */
package com.melnevik.smart.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.Base64;
import com.melnevik.config.ConstantValue;
import com.melnevik.smart.data.TsvWifiInfo;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.WifiPicker;
import com.melnevik.smart.xmlparser.JsonParserHostStatus;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SetUpWifiActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, WifiPicker.IOnItemChoose {
	private static final int GET_WIFI_STATE = 3;
	private static final int GET_AP_RESULT = 4;
	private static final int GET_AP_FAILED = 5;
	private static final int GET_AP_FORMAT_ERR = 6;
	/**
	 * Number of empty AP-list results accepted before scanning is abandoned; with a 3000 ms delay
	 * and 2000 ms period, the fifteenth empty poll comes about 3 + 14 × 2 = 31 seconds after
	 * start.
	 */
	public static final int TIMEOUT_AP = 15;
	EditText ed_wifi_ssid;
	EditText ed_wifi_pwd;
	TextView tv_notice;
	TextView setup_server_cancel_button;
	Button setup_server_ok_button;
	LinearLayout ll_sms_set_wifi_number = null;
	LinearLayout ll_sms_set_wifi_password = null;
	MyAppContext appContext = null;
	CheckBox cb_plaintext;
	/**
	 * timer drives the connection-status poll (206) and timer_ap drives the AP-list poll (216);
	 * each is cancelled and set to null by whichever path ends it.
	 */
	Timer timer = null;
	Timer timer_ap = null;
	/**
	 * Counts empty AP-list results and is compared with TIMEOUT_AP by equality.
	 */
	int timer_ap_timeout = 0;
	WifiPicker wifiPicker = null;

	public LayoutInflater mInflater;
	LinearLayout server_setup_layout;
	public static final String NAME = "NAME";
	public static final String ACCOUNTOK = "ACCOUNTOK";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String USER_INFOS = "Userinfo";
	public static final String PASSWORD = "PASSWORD";
	private static final int SHOW_PROMPT_STR = 1;
	private static final int GET_APMODE_INFO = 2;
	public static final int NETWORK_UNKOWN = 1;
	public static final int NETWORK_ROUTER = 2;
	public static final int NETWORK_IWTAC = 0;
	/**
	 * Index 0 to 2 into the rotating scanning notices.
	 */
	int msgcount = 0;
	boolean bFindWifiAP = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);

		appContext = (MyAppContext) getApplication();
		((MyAppContext) getApplication()).setCurrentActivity(this);
		// Stays true until onDestroy clears it.
		appContext.isSmartConfigMode = true;

		// The handler is created before any IPC starts, because the timer tasks and dispatch
		// threads post to it.
		handler = new MyHandler(this);
		MyAppContext.getInstance().addActivity(this);

		server_setup_layout = (LinearLayout) mInflater.inflate(
				R.layout.server_setup_layout, null);
		setContentView(server_setup_layout);

		ed_wifi_ssid = (EditText) findViewById(R.id.wifi_ssid);
		ed_wifi_pwd = (EditText) findViewById(R.id.wifi_pwd);
		setup_server_cancel_button = (TextView) findViewById(R.id.backtolast);
		setup_server_ok_button = (Button) findViewById(R.id.setup_server_ok_button);
		cb_plaintext = (CheckBox) findViewById(R.id.cb_plaintext);
		tv_notice = (TextView) findViewById(R.id.configWifiNotice);
		ll_sms_set_wifi_number = (LinearLayout) findViewById(R.id.ll_sms_set_wifi_number);
		ll_sms_set_wifi_password = (LinearLayout) findViewById(R.id.ll_sms_set_wifi_password);

		setup_server_cancel_button.setOnClickListener(this);
		setup_server_ok_button.setOnClickListener(this);
		cb_plaintext.setOnCheckedChangeListener(this);

		cb_plaintext.setChecked(false);
		ed_wifi_pwd
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		SharedPreferences sp;
		// This is the same file and the same keys that onClick writes, so the last submitted
		// values refill the fields; both are empty strings when nothing was saved.
		sp = getSharedPreferences("WIFI_PASS", 0);
		String ssid = sp.getString("SSID", "");
		String pass = sp.getString("PASS", "");

		ed_wifi_ssid.setText(ssid);
		ed_wifi_pwd.setText(pass);

		
		// Scanning starts only on a direct link; otherwise nothing polls and the user only sees
		// the message.
		if (!MyAppContext.getInstance().isLinkDirectly()) {
			Utils.showMessage(this, this.getString(R.string.pleaseLinkDirectly));
		}else{
			SendStartScanAPCommand();
			Utils.showModalNotice(this, this.getString(R.string.scanningAp1));
			timer_ap = new Timer();
			timer_ap.schedule(this.createTimerTaskAP(), 3000, 2000);
		}
		

		
	}

	void log(String s) {
		Log.i("SetupServerActivity", s);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Both timers are cancelled so that no task keeps polling the device after the screen is
		// gone.
		appContext.isSmartConfigMode = false;
		
		
		if(timer_ap!=null){
			timer_ap.cancel();
			timer_ap = null;
		}
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Log.i("iwtac", "SetupServerActivity onDestroy");
	}

	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {

				// Runs on the Timer thread; every result goes to the handler rather than touching
				// views here.
				int status = 0;
				String ret = WifiIpc.TSV_C_SendXmlCommand(Constant.HOST_AP_ADDR,
						ConstantValue.IPC_PORT, 206,
						206, "");
				Log.i("aplist", "E_SRV_APMODE_GET_INFO ret=" + ret);
				if (ret != null) {
					try {
						JSONArray receiveStrArray = new JSONArray(ret);
						// The answer must be an array whose element 1 is itself an array; element
						// 9 of that inner array is the status code. A parse error is only logged,
						// so this tick sends no message and the next tick tries again.
						status = receiveStrArray.getJSONArray(1).getInt(9);
						
						Message msg = new Message();
						msg.what = GET_WIFI_STATE;
						msg.arg1 = status;
						handler.sendMessage(msg);
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	private TimerTask createTimerTaskAP() {
		return new TimerTask() {
			@Override
			public void run() {
				String ret = WifiIpc.TSV_C_SendXmlCommand(Constant.HOST_AP_ADDR,
						ConstantValue.IPC_PORT, 216,
						216, "");
				Log.i("aplist", "Get AP LIST RET="+ret);
				if (ret != null) {
					try {
						JSONArray receiveStrArray = new JSONArray(ret);
						
						
						JSONArray cmd = receiveStrArray.getJSONArray(1);
						int entryStart = 1;
						int netInfoCoding = 1;
						// When a coding flag precedes the count, the SSIDs are Base64 unless the flag is 1
				        if(cmd.get(1) instanceof Integer){
				        	netInfoCoding = cmd.getInt(0);
				           entryStart ++;
				        }
						
				        // With a flag, the layout is [coding, count, entry...]. Without one it is
				        // [count, entry...]. For example, [1, 2, ["a",-40], ["b",-60]] gives entryStart =
				        // 2, count = 2, and entries at indexes 2 and 3.
				        int count = cmd.getInt(entryStart-1);
				        
						ArrayList<String> aplist = new ArrayList<String>(count);
						ArrayList<Integer> aplistval = new ArrayList<Integer>(count);
						
						// If the answer holds fewer than count entries, getJSONArray throws and
						// the catch below reports GET_AP_FORMAT_ERR.
						for(int i=0;i<count;i++){
							if(netInfoCoding == 1){
								aplist.add(cmd.getJSONArray(i+entryStart).getString(0));
							}else{
								try {
									aplist.add(new String(Base64.decode(cmd.getJSONArray(i+entryStart).getString(0))));
								} catch (Exception e) {
									// Skipping before aplistval.add keeps both lists the same
									// length, so aplist.size() in arg1 is valid for both.
									continue;
								}
							}
							aplistval.add(cmd.getJSONArray(i+entryStart).getInt(1));
						}

						Bundle data = new Bundle();
						data.putStringArrayList("aplist", aplist);
						data.putIntegerArrayList("aplistval", aplistval);
						
						Message msg = new Message();
						msg.what = GET_AP_RESULT;
						// arg1 is the number of entries that decoded, which may be lower than
						// count.
						msg.arg1 = aplist.size();
						msg.setData(data);
						handler.sendMessage(msg);
						
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = GET_AP_FORMAT_ERR;
						handler.sendMessage(msg);
					}
				} else {
					// A null answer means the IPC call itself produced nothing; the handler treats
					// this as a final scan failure.
					Message msg = new Message();
					msg.what = GET_AP_FAILED;
					handler.sendMessage(msg);
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			SetUpWifiActivity.this.finish();
			break;
		case R.id.setup_server_ok_button:
			SharedPreferences sp = this.getSharedPreferences("WIFI_PASS",0);
			// Values are saved before the link check, so they persist even when nothing is sent;
			// commit writes synchronously.
			sp.edit().putString("SSID", ed_wifi_ssid.getText().toString()).putString("PASS", ed_wifi_pwd.getText().toString()).commit();

			if (MyAppContext.getInstance().isLinkDirectly()) {
				// Only the SSID is trimmed, so spaces at either end of the password are sent as
				// typed.
				SendWifiAccountDirect(ed_wifi_ssid.getText().toString().trim(),
						ed_wifi_pwd.getText().toString());
			} else {
				MyAppContext.makeToast(R.string.pleaseLinkDirectly);
			}
			break;
		default:
			break;
		}
	}

	private void SendWifiAccountDirect(String ssid, String pwd) {
		IPC_DispatchText(Constant.HOST_AP_ADDR,
				207, 207, JsonParserHostStatus
						.buildAPModeBindWifi(207,ssid,pwd));
	}

	private void SendStartScanAPCommand() {
		IPC_DispatchText(Constant.HOST_AP_ADDR,
				215, 215, "");
	}
	
	

	/**
	 * Runs one blocking IPC call on a new thread and returns 0 at once, before the answer arrives.
	 * Only command IDs 206 and 207 post a result: 206 counts as success when the answer is not
	 * null and not equal to "fail", and 207 when it does not end with "fail". Other IDs, such as
	 * the 215 scan command, post nothing.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmdId,  final int cmdIndex,
			final String xmlData) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String ans = WifiIpc.TSV_C_SendXmlCommand(ipaddr, ConstantValue.IPC_PORT, cmdId, cmdIndex,
						xmlData);
				Log.i("IPC_DispatchText","E_SRV_APMODE_GET_INFO answer:"+ans);
				switch (cmdId) {
				case 206:
					if (ans != null && !ans.equals("fail")) {
						Message msg = new Message();
						msg.what = GET_APMODE_INFO;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = GET_APMODE_INFO;
						msg.arg1 = -1;
						handler.sendMessage(msg);
					}
					
					break;
				case 207:
					if (ans != null && !ans.endsWith("fail")) {
						Message msg = new Message();
						msg.what = GET_APMODE_INFO;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = GET_APMODE_INFO;
						msg.arg1 = -1;
						handler.sendMessage(msg);
					}
					break;
				}
			}
		}).start();
		return 0;
	}

	MyHandler handler;

	/**
	 * The weak reference keeps queued messages from holding a destroyed activity; once it is
	 * collected, every message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SetUpWifiActivity> mActivity;

		MyHandler(SetUpWifiActivity activity) {
			mActivity = new WeakReference<SetUpWifiActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SetUpWifiActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case GET_WIFI_STATE:
				// Status 1 only shows a toast and leaves timer running, so polling goes on; every
				// other code shows a message and stops the poll, and any code without its own case
				// is shown as "errorCode:" plus the number.
				switch (msg.arg1) {
				case 6:
					if (theActivity.isFinishing()) {
						return;
					}
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_err));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 2:
					if (theActivity.isFinishing()) {
						return;
					}
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_ok));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 1:
					if (theActivity.isFinishing()) {
						return;
					}
					MyAppContext.makeToast(R.string.connecting_wifi);
					break;
				case 4:
					if (theActivity.isFinishing()) {
						return;
					}
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_wrong_password));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 3:
					if (theActivity.isFinishing()) {
						return;
					}
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_wrong_ssid));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 5:
					if (theActivity.isFinishing()) {
						return;
					}
					
					Utils.showMessage(theActivity,theActivity.getString(R.string.toast_wifi_connect_err));
					
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;

				default:
					if (theActivity.isFinishing()) {
						return;
					}

					Utils.showMessage(theActivity, "errorCode:" + msg.arg1);
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				}
				break;
			case GET_APMODE_INFO:
				// On an accepted send, any running status poll is cancelled before a new one
				// starts, so only one runs; the first check comes after 2 s, then every 3 s.
				if (msg.arg1 == 0) {
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_send_passwordok));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
					}
					theActivity.timer = new Timer();
					theActivity.timer.schedule(theActivity.createTimerTask(), 2000, 3000);
				} else {
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_send_passwordfail));
				}
				
					break;
			// The prompt text arrives in the message bundle under the "onekeystatus" key.
			case SHOW_PROMPT_STR:
				Bundle data = msg.getData();
				String str = data.getString("onekeystatus");
				theActivity.tv_notice.setText(str);
				break;
				
			case GET_AP_RESULT:
				int count = msg.arg1;
				if(count > 0){
					Utils.dimissModalNotice();
					List<String> aplist = msg.getData().getStringArrayList("aplist");
					List<Integer> aplistval = msg.getData().getIntegerArrayList("aplistval");
					List<TsvWifiInfo> tempData = new ArrayList<TsvWifiInfo>();
					// count equals the size of both lists because the scanning task keeps them
					// aligned.
					for(int i=0;i<count;i++)
					{
						TsvWifiInfo wifiinfo = new TsvWifiInfo();
						wifiinfo.ssid = aplist.get(i);
						wifiinfo.strength =aplistval.get(i);
						tempData.add(wifiinfo);
					}
					
					// The first non-empty list creates the picker and stops scanning; later lists
					// only replace the picker data.
					if(theActivity.wifiPicker == null){
						theActivity.wifiPicker = new WifiPicker(theActivity,tempData);
						theActivity.wifiPicker.setIOnItemChooseListener(theActivity);
						theActivity.wifiPicker.show();

						if(theActivity.timer_ap != null){
							theActivity.timer_ap.cancel();
							theActivity.timer_ap = null;
						}
					}else{
						theActivity.wifiPicker.setData(tempData);
					}
				}else{
					if( theActivity.isFinishing()){
						return;
					}
					
					// Pre-increment with equality: the fifteenth empty result shows the failure
					// once and stops polling.
					if(++theActivity.timer_ap_timeout == TIMEOUT_AP){
						Utils.dimissModalNotice();
						Utils.showMessage(theActivity, theActivity.getString(R.string.scanapfail));
						if (theActivity.timer_ap != null) {
							theActivity.timer_ap.cancel();
							theActivity.timer_ap = null;
						}
						break;
					}
					theActivity.msgcount++;
					// msgcount cycles 1, 2, 0, so the notices rotate; onCreate already showed
					// scanningAp1, so the first empty result shows scanningAp2.
					theActivity.msgcount = theActivity.msgcount %3;
					int[] scanNotices = {R.string.scanningAp1,R.string.scanningAp2,R.string.scanningAp3};
					Utils.showModalNotice(theActivity, theActivity.getString(scanNotices[theActivity.msgcount]));
					
				}
				
				break;
			case GET_AP_FORMAT_ERR:
				// The notice is dismissed before the finishing check, so it does not stay up on a
				// closing screen.
				Utils.dimissModalNotice();
				if( theActivity.isFinishing()){
					return;
				}
				Utils.showMessage(theActivity, theActivity.getString(R.string.formaterror));
				if (theActivity.timer_ap != null) {
					theActivity.timer_ap.cancel();
					theActivity.timer_ap = null;
				}
				break;
				
			// Unlike an empty list, which is retried up to TIMEOUT_AP times, a null answer ends
			// scanning at once.
			case GET_AP_FAILED:
				Utils.dimissModalNotice();
				if( theActivity.isFinishing()){
					return;
				}
				Utils.showMessage(theActivity, theActivity.getString(R.string.scanapfail));
				if (theActivity.timer_ap != null) {
					theActivity.timer_ap.cancel();
					theActivity.timer_ap = null;
				}
				break;
			default:
					break;
			}

		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_plaintext:
			// HideReturnsTransformationMethod shows the password as plain text, and
			// PasswordTransformationMethod masks it again.
			if (isChecked) {
				ed_wifi_pwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				ed_wifi_pwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
		}
	}

	@Override
	public void onPickerItemChoose(String ssid,int positon) {
		ed_wifi_ssid.setText(ssid);
		// Choosing a network stops any AP polling that is still running.
		if (timer_ap != null) {
			timer_ap.cancel();
			timer_ap = null;
		}
	}
}
