/*
 * Shows a device's hotspot and mobile-data (APN) settings, lets the user edit them and sends them
 * back as numbered IPC commands. onCreate wires the views and requests the current settings with
 * command 212. Replies come into onSendCmdAnswer, which turns them into handler messages;
 * onHandleMessage then fills the views or shows a toast. Edits are copied from the views into
 * mhostnet, turned into JSON and sent as command 213, while the enable checkbox sends 214 on its
 * own. The APN test sends 218 and then polls with command 219 on a Timer until a status arrives or
 * the activity is destroyed.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.data.Hotspot;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.xmlparser.JsonParserHotspot;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SetUpHotspotActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView backtolast = null;
	private EditText ed_hotspot_pass = null;
	private CheckBox cb_enable_hotspot = null;
	private Button bt_sethotspot = null;
	private Button bt_startgprstest = null;
	/**
	 * Handler message codes, separate from the command numbers; onSendCmdAnswer maps each command
	 * to one of these.
	 */
	private final static int GET_AP_RETURN = 0x01;
	private final static int SET_AP_RETURN = 0x02;
	private final static int ENABLE_AP_RETURN = 0x03;
	private final static int START_TEST_APN_RETURN = 0x04;
	private final static int TEST_APN_RETURN = 0x05;

	/**
	 * Settings last read from the device and then overwritten from the views before each send; a
	 * successful 212 reply replaces the whole object.
	 */
	Hotspot mhostnet = new Hotspot();
	private CheckBox cb_enable_wifinet;
	private CheckBox cb_enable_gsmnet;
	private EditText ed_apn_name;
	private EditText ed_apn_user;
	private EditText ed_apn_pass;
	private CustomerSpinner spinner_authmode;

	/**
	 * Non-null only while the APN test is being polled.
	 */
	Timer timer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sethotpot);
		backtolast = (TextView) findViewById(R.id.backtolast);
		ed_hotspot_pass = (EditText) findViewById(R.id.ed_hotspot_pass);
		cb_enable_hotspot = (CheckBox) findViewById(R.id.cb_enable_hotspot);
		bt_sethotspot = (Button) findViewById(R.id.bt_sethotspot);
		bt_startgprstest = (Button) findViewById(R.id.bt_startgprstest);
		cb_enable_wifinet = (CheckBox) findViewById(R.id.cb_enable_wifinet);
		cb_enable_gsmnet = (CheckBox) findViewById(R.id.cb_enable_gsmnet);
		ed_apn_name = (EditText) findViewById(R.id.ed_apn_name);
		ed_apn_user = (EditText) findViewById(R.id.ed_apn_user);
		ed_apn_pass = (EditText) findViewById(R.id.ed_apn_pass);
		spinner_authmode = (CustomerSpinner) findViewById(R.id.spinner_authmode);

		cb_enable_wifinet.setOnClickListener(this);
		cb_enable_gsmnet.setOnClickListener(this);

		backtolast.setOnClickListener(this);
		cb_enable_hotspot.setOnClickListener(this);
		bt_sethotspot.setOnClickListener(this);
		bt_startgprstest.setOnClickListener(this);

		ArrayList<String> authItems = new ArrayList<String>();
		authItems.add("NONE");
		authItems.add("PAP");
		authItems.add("CHAP");
		authItems.add("PAP or CHAP");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, authItems);
		// The list order is the apnauth value: updateUi selects by index and updateParamFromUi
		// stores the position, so apnauth 2 means "CHAP".
		spinner_authmode.setList(authItems);
		spinner_authmode.setAdapter(adapter);

		// The views stay empty until the 212 reply is handled.
		sendGetApInfoCmd();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Cancelling here stops the polling task from sending commands after the screen is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

	}

	void sendGetApInfoCmd() {
		// The command number is passed as both cmd and index, and the reply comes back to
		// onSendCmdAnswer under the same cmd.
		sendXmlCmd(212, 212, "");
	}

	void sendSetApInfoCmd() {
		String cmdString = JsonParserHotspot.buildSetHotspot(
				213, mhostnet);
		sendXmlCmd(213, 213,
				cmdString);
	}

	void sendSetApEnable(boolean isEnable) {
		String cmdString = JsonParserHotspot.buildSetHotspotEnable(
				214, isEnable);
		sendXmlCmd(214,
				214, cmdString);
	}

	void sendStartApnTest() {
		sendXmlCmd(218, 218, "");
	}

	@Override
	public void onSendCmdAnswer(int ret, String guid, String respString,
								short cmd, short cmdIndex) {
		Message msg = new Message();
		msg.arg1 = ret;

		// Replies to 218 are not dispatched here; the test result arrives through the polling
		// timer.
		switch (cmd) {

			case 212: {
				msg.what = GET_AP_RETURN;
				// A failed 212 sends no message, so the views keep their current values; a parse
				// error sends arg1 -1, so updateUi is skipped.
				if (ret == 0) {
					JsonParserHotspot parser = new JsonParserHotspot();
					try {
						this.mhostnet = parser.getHotspot(respString);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = -1;

					}
					handler.sendMessage(msg);
				}
				break;
			}

			case 213: {
				msg.what = SET_AP_RETURN;
				handler.sendMessage(msg);
				break;
			}

			case 214: {
				msg.what = ENABLE_AP_RETURN;
				handler.sendMessage(msg);
				break;
			}
		}
	}

	private void updateUi() {
		ed_hotspot_pass.setText(mhostnet.password);
		cb_enable_hotspot.setChecked(mhostnet.open);
		cb_enable_wifinet.setChecked(mhostnet.wifion);
		cb_enable_gsmnet.setChecked(mhostnet.gprson);

		ed_apn_name.setText(mhostnet.apnname);
		ed_apn_pass.setText(mhostnet.apnpass);
		ed_apn_user.setText(mhostnet.apnuser);
		// The range check stops an out-of-range value from the device being selected; with four
		// items, apnauth 5 leaves the selection unchanged.
		if ((mhostnet.apnauth >= 0)
				&& (this.mhostnet.apnauth < this.spinner_authmode.getCount())) {
			this.spinner_authmode.setSelection(this.mhostnet.apnauth);
		}
	}

	private void updateParamFromUi() {
		mhostnet.password = ed_hotspot_pass.getText().toString();
		this.mhostnet.open = cb_enable_hotspot.isChecked();
		this.mhostnet.wifion = cb_enable_wifinet.isChecked();
		this.mhostnet.gprson = cb_enable_gsmnet.isChecked();
		this.mhostnet.apnname = ed_apn_name.getText().toString();
		this.mhostnet.apnuser = ed_apn_user.getText().toString();
		this.mhostnet.apnpass = ed_apn_pass.getText().toString();
		this.mhostnet.apnauth = this.spinner_authmode.getSelectedItemPosition();
	}

	// Polls the device for the result of the APN test
	private TimerTask createTimerTask() {

		return new TimerTask() {

			@Override
			public void run() {
				// Sent directly and synchronously on the timer's thread, not through sendXmlCmd,
				// so onSendCmdAnswer never sees 219.
				String ret = WifiIpc.TSV_C_SendXmlCommand(Constant.HOST_AP_ADDR, ConstantValue.IPC_PORT,
						219,
						219, "");
				Log.i("hostnet", "E_SRV_GET_PING_RET ret=" + ret);
				// An empty reply means no result yet, and the next tick tries again.
				if ((ret == null) || ret.equals("")) {
					return;
				}
				int netstatus = 0;
				try {
					// The expected reply is an array whose element 1 is an array holding the
					// status at index 0.
					JSONArray array = new JSONArray(ret);
					JSONArray answer = array.getJSONArray(1);
					netstatus = answer.getInt(0);

					Message msg = new Message();
					msg.what = TEST_APN_RETURN;
					msg.arg1 = netstatus;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private int checkParam() {
		// Only the hotspot password is checked; the APN fields are sent as entered, and an invalid
		// password means nothing is sent and no toast is shown.
		if (!TsvUtil.isValidNumber(mhostnet.password, 9)) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {

			case GET_AP_RETURN: {
				if (msg.arg1 == 0) {
					updateUi();
				}
				break;
			}
			case SET_AP_RETURN:
			case ENABLE_AP_RETURN: {
				if (msg.arg1 == 0) {
					MyAppContext.makeToast(R.string.ok);
				} else {
					MyAppContext.makeToast(R.string.fail);
				}

				break;
			}
			case TEST_APN_RETURN: {

				// Here arg1 holds the test status from the device, not a command return code; 1 is
				// shown as success.
				if (msg.arg1 == 1) {
					Utils.showMessageReuse(this, getString(R.string.ok));
				} else {
					Utils.showMessageReuse(this, getString(R.string.fail));
				}

				// The first status that arrives ends the polling.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				break;
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.backtolast:
				this.finish();
				break;
			case R.id.cb_enable_hotspot:
				// The click has already toggled the box, so its new state is sent at once as
				// command 214, apart from the other settings.
				boolean isEnable = ((CheckBox) view).isChecked();
				sendSetApEnable(isEnable);
				break;

			case R.id.bt_sethotspot:
				updateParamFromUi();
				if (checkParam() == 0) {
					sendSetApInfoCmd();
				}
				break;

			case R.id.bt_startgprstest:
				sendStartApnTest();
				// Any running poll is cancelled and replaced, so repeated taps never stack timers;
				// polling starts after 500 ms and repeats every 1000 ms.
				if (timer == null) {
					timer = new Timer();
					timer.schedule(createTimerTask(), 500, 1000);
				} else {
					timer.cancel();
					timer = null;
					timer = new Timer();
					timer.schedule(createTimerTask(), 500, 1000);
				}
				Utils.showMessageReuse(this, getString(R.string.startgprstest));
				break;
			case R.id.cb_enable_wifinet:
				// Keeps at least one network enabled: clearing Wi-Fi while GSM is also clear
				// re-checks GSM, and then all settings are sent again.
				if (!cb_enable_wifinet.isChecked()
						&& !cb_enable_gsmnet.isChecked()) {
					cb_enable_gsmnet.setChecked(true);
				}
				updateParamFromUi();
				if (checkParam() == 0) {
					sendSetApInfoCmd();
				}
				break;
			case R.id.cb_enable_gsmnet:
				if (!cb_enable_wifinet.isChecked()
						&& !cb_enable_gsmnet.isChecked()) {
					cb_enable_wifinet.setChecked(true);
				}
				updateParamFromUi();
				if (checkParam() == 0) {
					sendSetApInfoCmd();
				}
				break;


		}

	}

}
