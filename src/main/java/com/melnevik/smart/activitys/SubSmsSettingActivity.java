/*
 * Shows ten SMS notification switches, each mapped to one bit of an integer flag, from 0x01 for
 * power failure up to 0x200 for SMS push. Command 117 reads the flag, and every toggle sends the
 * whole updated flag with command 116. Two copies of the flag are kept: smsNoticeFlag holds what
 * the device confirmed, and curFlagByView holds what the boxes show or what was last sent. The two
 * are reconciled in onHandleMessage after each reply, and on a failed write the boxes roll back to
 * the confirmed value.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome1.R;

import tsvClient.pkg.clientJNI;

/*
 * SMS提示设置.
 */
public class SubSmsSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		clientJNI.IDispatchTextAnswerListener {
	TextView tv_backtolast = null;

	private CheckBox cb_sms_pwrfail = null; // CheckBox:停电中断
	private CheckBox cb_sms_pwrrecover = null; // CheckBox:电力复原
	private CheckBox cb_sms_armdisarm = null; // CheckBox: 布防/撤防
	private CheckBox cb_sms_hostlowvolt = null; // CheckBox:主机电量低
	private CheckBox cb_sms_sensorlowvolt = null; // CheckBox:传感器电量低
	private CheckBox cb_sms_wifiget = null; // CheckBox : WiFi取得IP
	private CheckBox cb_sms_wifidiscon = null; // CheckBox: WiFi断开
	private CheckBox cb_sms_dooropen = null; // CheckBox: 门窗开启
	private CheckBox cb_sms_doorclose = null; // CheckBox：门窗关闭
	private CheckBox cb_sms_smspush = null; // CheckBox: SMS PUSH

	MyAppContext appcontext;

	/**
	 * Set from the 117 reply, and from curFlagByView after a successful 116.
	 */
	private int smsNoticeFlag; // 通知标识(接收到的)
	/**
	 * Holds the value last sent with 116, the read flag until then. It is copied into
	 * smsNoticeFlag only when the device confirms.
	 */
	private int curFlagByView; // 界面标识（报文返回成功后与smsNoticeFlag同步）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = MyAppContext.getInstance();

		setContentView(R.layout.sms_alarm_setting_layout);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		cb_sms_pwrfail = (CheckBox) findViewById(R.id.cb_sms_pwrfail);
		cb_sms_pwrrecover = (CheckBox) findViewById(R.id.cb_sms_pwrrecover);
		cb_sms_armdisarm = (CheckBox) findViewById(R.id.cb_sms_armdisarm);
		cb_sms_hostlowvolt = (CheckBox) findViewById(R.id.cb_sms_hostlowvolt);
		cb_sms_sensorlowvolt = (CheckBox) findViewById(R.id.cb_sms_sensorlowvolt);
		cb_sms_wifiget = (CheckBox) findViewById(R.id.cb_sms_wifiget);
		cb_sms_wifidiscon = (CheckBox) findViewById(R.id.cb_sms_wifidiscon);
		cb_sms_dooropen = (CheckBox) findViewById(R.id.cb_sms_dooropen);
		cb_sms_doorclose = (CheckBox) findViewById(R.id.cb_sms_doorclose);
		cb_sms_smspush = (CheckBox) findViewById(R.id.cb_sms_smspush);

		tv_backtolast.setOnClickListener(this);

		cb_sms_pwrfail.setOnCheckedChangeListener(this);
		cb_sms_pwrrecover.setOnCheckedChangeListener(this);
		cb_sms_armdisarm.setOnCheckedChangeListener(this);
		cb_sms_hostlowvolt.setOnCheckedChangeListener(this);
		cb_sms_sensorlowvolt.setOnCheckedChangeListener(this);
		cb_sms_wifiget.setOnCheckedChangeListener(this);
		cb_sms_wifidiscon.setOnCheckedChangeListener(this);
		cb_sms_dooropen.setOnCheckedChangeListener(this);
		cb_sms_doorclose.setOnCheckedChangeListener(this);
		cb_sms_smspush.setOnCheckedChangeListener(this);

		getSmsSetting();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void updateView() {

		// With no node or no host configuration, the boxes keep their current state.
		DeviceNode currentNode = appcontext.getCurrentNode();
		if (currentNode == null) {
			return;
		}
		if (currentNode.getAlarmCenterParam().getHostConfig() == null) {
			return;
		}

		// 根据取得的参数更新界面显示
		cb_sms_pwrfail.setChecked((smsNoticeFlag & 0x01) != 0);
		cb_sms_pwrrecover.setChecked((smsNoticeFlag & 0x02) != 0);
		cb_sms_armdisarm.setChecked((smsNoticeFlag & 0x04) != 0);
		cb_sms_hostlowvolt.setChecked((smsNoticeFlag & 0x08) != 0);
		cb_sms_sensorlowvolt.setChecked((smsNoticeFlag & 0x10) != 0);
		cb_sms_wifiget.setChecked((smsNoticeFlag & 0x20) != 0);
		cb_sms_wifidiscon.setChecked((smsNoticeFlag & 0x40) != 0);
		cb_sms_dooropen.setChecked((smsNoticeFlag & 0x80) != 0);
		cb_sms_doorclose.setChecked((smsNoticeFlag & 0x100) != 0);
		cb_sms_smspush.setChecked((smsNoticeFlag & 0x200) != 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast: // 返回
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The number passed is the bit position, and it must match the mask for the same box in
		// updateView.
		switch (buttonView.getId()) {
		case R.id.cb_sms_pwrfail: // 停电中断
			saveParam(0, isChecked);
			break;
		case R.id.cb_sms_pwrrecover: // 电力复原
			saveParam(1, isChecked);
			break;
		case R.id.cb_sms_armdisarm: // 布撤防
			saveParam(2, isChecked);
			break;
		case R.id.cb_sms_hostlowvolt: // 主机电量低
			saveParam(3, isChecked);
			break;
		case R.id.cb_sms_sensorlowvolt: // 传感器电量低
			saveParam(4, isChecked);
			break;
		case R.id.cb_sms_wifiget: // wifi取得IP
			saveParam(5, isChecked);
			break;
		case R.id.cb_sms_wifidiscon:// WiFi断开
			saveParam(6, isChecked);
			break;
		case R.id.cb_sms_dooropen: // 门窗开启
			saveParam(7, isChecked);
			break;
		case R.id.cb_sms_doorclose: // 门窗关闭
			saveParam(8, isChecked);
			break;
		case R.id.cb_sms_smspush: // SMS PUSH
			saveParam(9, isChecked);
			break;

		default:
			break;
		}
	}

	/*
	 * 获取SMS通知设置.
	 */
	private void getSmsSetting() {
		// No payload is sent. The reply is parsed in onSendCmdAnswer under case 117.
		sendXmlCmd(117, 117, "");
	}

	/*
	 * 保存设定项.
	 */
	private void saveParam(int targetBit, boolean isChecked) {
		// 判断是否已经修改
		// A box whose state already matches the flag last sent (or read) sends nothing. This is
		// what stops updateView from triggering commands.
		boolean curValue = (((curFlagByView >> targetBit) & (0x01)) != 0);
		if (curValue == isChecked) {
			return;
		}

		// 值被修改，需要发送配置命令
		if (isChecked) {
			// For example, with curFlagByView 0x05, checking the WiFi-IP box (bit 5) gives 0x25.
			// Unchecking arm/disarm (bit 2) from 0x05 gives 0x01.
			curFlagByView |= (0x01 << targetBit);
		} else {
			curFlagByView &= ~(0x01 << targetBit);
		}

		// The full flag is sent, not just the changed bit, so each toggle carries all the toggles
		// made before it.
		sendXmlCmd(116, 116,
				JsonParserCenterConfig.buildNoticeFlagJson(116, curFlagByView));
	}

	@Override
	public void onSendCmdAnswer(int errCode, final String nodeGUID,
			final String cmdReturn, final short cmdId, final short cmdIndex) {
		Log.i("json", "onSendCmdAnswer:" + cmdReturn);
		switch (cmdId) {
		case 116: {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = errCode;
			msg.arg2 = cmdId;
			handler.sendMessage(msg);
			break;
		}
		case 117: {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = errCode;
			msg.arg2 = cmdId;

			try {
				// If parsing throws, smsNoticeFlag keeps its earlier value (0 at first), and the
				// message still carries the device's errCode.
				smsNoticeFlag = JsonParserCenterConfig
						.getNoticeFlag(cmdReturn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(msg);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			switch (msg.arg2) {
			case 116: // 设置完成后
				if (msg.arg1 == 0) {
					// The device accepted the value, so it becomes the confirmed flag.
					smsNoticeFlag = curFlagByView;
					MyAppContext.makeToast(R.string.ok);
				} else {
					// The write failed, so the view flag returns to the confirmed value. The
					// redrawn boxes then match it, and their change callbacks send nothing.
					curFlagByView = smsNoticeFlag;
					updateView();
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			case 117: // 获取信息后
				if (msg.arg1 == 0) {
					// This is copied before updateView so the boxes being set match curFlagByView
					// and no 116 is sent back.
					curFlagByView = smsNoticeFlag;
					updateView();
					MyAppContext.makeToast(R.string.ok);
				} else {
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

}
