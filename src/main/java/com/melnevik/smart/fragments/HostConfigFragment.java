/*
 * Shows the host alarm-center settings as a nine-item grid and edits them through the device.
 * getConfig sends a get request; onSendCmdAnswer parses the answer into configalm and posts
 * message 0, and onHandleMessage then stores it in the current node, redraws the grid and clones
 * it into tmpConfig. Clicking an item opens a picker or an activity seeded from tmpConfig. Picker
 * results change tmpConfig, and setConfig sends the whole of it; a successful reply (message 1)
 * copies it back into configalm. Choosing a language asks for confirmation and then sends a voice
 * download command (message 2).
 */
package com.melnevik.smart.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.AlarmReceiptChooseActivity;
import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubSmsSettingActivity;
import com.melnevik.smart.adapters.ConfigItemAdapter;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.utils.DateUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.wheel.widgets.NumberPickerDialog;
import com.melnevik.smart.wheel.widgets.TextPickerDialog;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tsvClient.pkg.clientJNI;

/**
 * 主机配置界面
 * 
 */
public class HostConfigFragment extends BaseFragment implements
		clientJNI.IDispatchTextAnswerListener, CompoundButton.OnCheckedChangeListener,
		NumberPickerDialog.INumberPickerListener, TextPickerDialog.ITextSetListener,
		DoubleNumberPicker.IDoubleNumberPickerListener,
		AdapterView.OnItemClickListener {
	// 布局
	View hostConfig_layout;
	// 配置
	AlarmCenterConfig configalm;

	/**
	 * This field hides BaseFragment.progressdialog; the wait dialog that the base class shows and
	 * dismisses is stored in the base field.
	 */
	MyProgressDialog progressdialog;

	private GridView gridView;

	LayoutInflater mInflater;

	/**
	 * These picker ids tell the shared listener callbacks which dialog reported a value.
	 */
	private final int PICKER_ID_RINGTIME = 1;
	private final int PICKER_ID_CALLIN = 4;
	private final int PICKER_ID_VOLUME = 5;
	private final int PICKER_ID_ZONE = 6;
	private final int PICKER_ID_LANGUAGE = 7;

	/**
	 * Working copy that the pickers edit and setConfig sends; it stays a default instance until
	 * the first successful get replaces it with a clone.
	 */
	AlarmCenterConfig tmpConfig = new AlarmCenterConfig();

	private void log(String msg) {
		Log.i("HostConfigFragment", msg);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceNode curnode = MyAppContext.getInstance().getCurrentNode();
		log("HostConfigFragment  onCreate");
		if (curnode == null) {
			return;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log("HostConfigFragment  onCreateView");
		mInflater = inflater;
		hostConfig_layout = mInflater.inflate(R.layout.hostconfig_layout, null);
		gridView = (GridView) hostConfig_layout.findViewById(R.id.gridView);
		// The grid is filled here only if a configuration was already loaded; otherwise
		// onHandleMessage fills it when the get answer arrives.
		if (configalm != null) {
			updateConfigView();
		} 
		return hostConfig_layout;
	}

	/**
	 * Builds one row per grid position from three parallel arrays; their order must match the
	 * positions 0 to 8 handled in onItemClick.
	 */
	private List<HashMap<String, Object>> getData() {
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		int[] resid = { R.drawable.phone_no, R.drawable.alarm_time,
				R.drawable.arm_delay, R.drawable.call_in, R.drawable.auto_arm,
				R.drawable.alarm_alert, R.drawable.volume, R.drawable.keylock,
				R.drawable.alarm_delay };
		String title[] = { getString(R.string.alarm_receipt_setting),
				getString(R.string.alarmtime),
				getString(R.string.delaysetting), getString(R.string.ringtime),
				getString(R.string.autoarm), getString(R.string.alarmalert),
				getString(R.string.volume), getString(R.string.timezone),
				getString(R.string.language) };
		// Placeholders used before any configuration is loaded.
		String value[] = { "", "0", "", "0", "", "", getString(R.string.mute),
				"", "" };
		if (configalm != null) {
			String language = "";
			if (configalm.getLanguageStrResId() != 0) {
				language = getString(configalm.getLanguageStrResId());
			}
			// Values come from configalm, so the grid shows the last acknowledged settings; ring
			// time is stored in seconds and shown in minutes, e.g. 300 becomes "5".
			value = new String[] { "", configalm.getringTime() / 60 + "", "",
					"" + configalm.getCallInRingTime(), "", "", "",
					DateUtil.getTimeZoneStr(configalm.getTimezone()), language };
		}

		for (int i = 0; i < resid.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("setting_item_imv", resid[i]);
			item.put("setting_item_tv", title[i]);
			item.put("setting_item_value_tv", value[i]);
			items.add(item);
		}

		return items;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	private void updateConfigView() {
		// Also reached from the handler after an answer, when the fragment may already be
		// detached.
		if (getActivity() == null || !isAdded()) {
			return;
		}
		List<HashMap<String, Object>> showItems = getData();
		ConfigItemAdapter adapter = new ConfigItemAdapter(getActivity(),
				showItems, R.layout.alarm_setting_item, new String[] {
						"setting_item_imv", "setting_item_tv",
						"setting_item_value_tv" }, new int[] {
						R.id.setting_item_imv, R.id.setting_item_tv,
						R.id.setting_item_value_tv

				});
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.invalidate();
	}

	public void getConfig() {
		// The same constant serves as id and class, and onSendCmdAnswer routes the answer by
		// requestID.
		sendXmlCmd(ConstantValue.E_tsv_gethostconfig, ConstantValue.E_tsv_gethostconfig, "");
	}

	private void setConfig() {
		String param = JsonParserCenterConfig.buildConfigJson(ConstantValue.E_tsv_sethostconfig, tmpConfig);
		sendXmlCmd(ConstantValue.E_tsv_sethostconfig, ConstantValue.E_tsv_sethostconfig, param);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
	}

	@Override
	public void onNumberSet(int pickerid, int value) {
		switch (pickerid) {
		// The ring-time picker works in minutes while the config stores seconds, e.g. 5 becomes
		// 300.
		case PICKER_ID_RINGTIME:
			tmpConfig.setringTime(value * 60);
			break;
		case PICKER_ID_CALLIN:
			tmpConfig.setCallInRingTime(value);
			break;
		}

		// The full tmpConfig is sent after every number-picker result.
		setConfig();
	}

	@Override
	public void onTextSet(int pickerid, String text, int value) {
		switch (pickerid) {
		case PICKER_ID_VOLUME:
			tmpConfig.setKeyToneVolume(value);
			setConfig();
			break;
		case PICKER_ID_LANGUAGE:
			// Values 9, 11, 19 and 21 only show a not-supported toast; any other value goes to the
			// confirmation dialog.
			if (value == 9 || value == 11 || value == 19 || value == 21) {
				MyAppContext.makeToast(R.string.notsupportnow);
			} else {
				showUpdateLanguageDialog(value);
			}
			break;
		}
	}

	@Override
	public void onDoubleNumberSet(int id, int numone, int numtwo) {
		if (id == PICKER_ID_ZONE) {
			// Hours and minutes are combined into minutes, and the minutes take the sign of the
			// hours: (-5, 30) gives -330 and (5, 30) gives 330.
			int zone = numone;
			if (zone < 0)
				zone = numone * 60 + (0 - numtwo);
			else
				zone = numone * 60 + numtwo;
			tmpConfig.setTimezone(zone);
		}

		// setConfig runs for every double-picker result, whatever the id.
		setConfig();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Child activities return their edited copy under "config" with result code 0; this
		// replaces tmpConfig but sends nothing.
		if (resultCode == 0 && data != null) {
			// update alarmcenterconfig value
			AlarmCenterConfig config = (AlarmCenterConfig) data.getSerializableExtra("config");
			if(config != null) {
				tmpConfig = config;
				updateConfigView();					
			}
		}
	}
	
	private void showUpdateLanguageDialog(final int index) {
		if(getActivity() == null) {
			return;
		}
		MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
		dialog.setButtonText(getString(R.string.confirm),
				getString(R.string.cancel));
		dialog.setTitle(getString(R.string.notice));
		dialog.setContent(getString(R.string.confirm_to_update_language));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				// 发送更新语言命令
				String param = "[" + ConstantValue.E_SRV_DOWNLOAD_TTS + ","
						+ "[" + (index + 1) + "]]";
				// The parameter has the form "[E_SRV_DOWNLOAD_TTS,[n]]" with n = index + 1, so
				// picker index 2 sends language 3, matching the getLanguage() - 1 used when the
				// picker opens.
				sendXmlCmd(ConstantValue.E_SRV_DOWNLOAD_TTS, ConstantValue.E_SRV_DOWNLOAD_TTS, param);
			}

			@Override
			public void onMiddleClicked() {
			}

			@Override
			public void onCancelClicked() {
			}


		});
		dialog.show();
	}

	@Override
	public void onSendCmdAnswer(int retCode, String guid, String text,
			short requestID, short requestClass) {
		// Each answer type maps to a message code (get 0, set 1, voice download 2), so that view
		// work happens later in onHandleMessage on the handler's thread.
		switch (requestID) {
		case ConstantValue.E_tsv_gethostconfig: {
			Message msg = new Message();
			msg.what = 0;
			msg.arg2 = requestID;
			JsonParserCenterConfig parser = new JsonParserCenterConfig();
			try {
				// A parse error, or a null result that makes toString throw, sets arg1 to 1 so the
				// answer is treated as a failure.
				configalm = parser.getConfig(text);
				Log.i("xml", "config:" + configalm.toString());
				msg.arg1 = retCode;
			} catch (Exception e) {
				e.printStackTrace();
				msg.arg1 = 1;
			}
			handler.sendMessage(msg);
		}
			break;

		case ConstantValue.E_tsv_sethostconfig: {

			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = retCode;
			msg.arg2 = requestID;
			handler.sendMessage(msg);

		}
			break;
		case ConstantValue.E_SRV_DOWNLOAD_TTS: {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = retCode;
			msg.arg2 = requestID;
			handler.sendMessage(msg);

		}
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (msg.arg1 == 0 && configalm != null) {
				// save
				MyAppContext.getInstance().getCurrentNode()
						.getAlarmCenterParam().setGetConfigSuc(true);
				MyAppContext.getInstance().getCurrentNode()
						.getAlarmCenterParam().setHostConfig(configalm);
				// save end
				updateConfigView();
				// The clone keeps later picker edits away from configalm until the host
				// acknowledges a set.
				tmpConfig = configalm.clone();
				MyAppContext.makeToast(R.string.ok);
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		case 1:
			if (msg.arg2 == ConstantValue.E_tsv_sethostconfig) {
				// 设置返回
				if (msg.arg1 == 0) {
					// After a successful write configalm is a copy of tmpConfig, so later edits
					// leave it unchanged until the host acknowledges them.
					configalm = tmpConfig.clone();
					// The node's stored copy is updated with the acknowledged values.
					MyAppContext.getInstance().getCurrentNode()
							.getAlarmCenterParam().setHostConfig(configalm);
					updateConfigView();
					MyAppContext.makeToast(R.string.ok);
				} else {
					MyAppContext.makeToast(R.string.fail);
				}
			}
			break;
		case 2:
			// 发送语音资源
			if (msg.arg1 == 0) {
				// On success a message dialog asks the user to watch for the host's prompt.
				Utils.showMessage(getActivity(),
						getString(R.string.please_note_host_prompt));
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the row order built in getData.
		switch (position) {
		case 0:// 报警接收设置
		{
			if (getActivity() == null) {
				return;
			}
			// Items 0, 4 and 5 open activities only while the device is online; the picker items
			// open offline, but sendXmlCmd then refuses to send.
			if (!MyAppContext.getInstance().isCurDevOnline()) {
				MyAppContext.makeToast(R.string.offline);
				break;
			}
			Intent alarm_receipt_setting = new Intent(getActivity(),
					AlarmReceiptChooseActivity.class);
			startActivity(alarm_receipt_setting);
		}
			break;
		case 1:// 报警时间
		{
			if (getActivity() == null) {
				return;
			}
			// The picker covers 0 to 15 minutes, and the start value is taken modulo 16 to stay in
			// range, e.g. 1200 s = 20 min starts at 4.
			NumberPickerDialog ringTimePicker = new NumberPickerDialog(getActivity(),
					getString(R.string.minutes), getString(R.string.alarmtime),
					PICKER_ID_RINGTIME, 0, 15,
					(tmpConfig.getringTime() / 60) % 16);
			ringTimePicker.setNumberPickerListener(HostConfigFragment.this);
			ringTimePicker.show();
		}
			break;
		case 2:// 延时设置
		{
			if (getActivity() == null) {
				return;
			}
			Intent intent = new Intent(getActivity(), DelayTimeSetting.class);
			// The activity's edited copy comes back through onActivityResult with request code 0.
			intent.putExtra("config", tmpConfig);
			startActivityForResult(intent, 0);
		}
			break;
		case 3:// 呼叫振铃
		{
			if (getActivity() == null) {
				return;
			}
			// The call-in ring time is picked in seconds, from 0 to 90.
			NumberPickerDialog callInPicker = new NumberPickerDialog(getActivity(),
					getString(R.string.seconds), getString(R.string.ringtime),
					PICKER_ID_CALLIN, 0, 90, tmpConfig.getCallInRingTime());
			callInPicker.setNumberPickerListener(HostConfigFragment.this);
			callInPicker.show();
		}
			break;

		case 4:// 自动布防
		{
			if (getActivity() == null) {
				return;
			}
			if (!MyAppContext.getInstance().isCurDevOnline()) {
				MyAppContext.makeToast(R.string.offline);
				break;
			}
			Intent autoarm = new Intent(getActivity(),
					SubAutoArmSettingActivity.class);
			startActivity(autoarm);
		}
			break;
		case 5:// 报警通知
		{	
			if (getActivity() == null) {
				return;
			}
			if (!MyAppContext.getInstance().isCurDevOnline()) {
				MyAppContext.makeToast(R.string.offline);
				break;
			}
			Intent alarm_alert = new Intent(getActivity(),
					SubSmsSettingActivity.class);
			startActivity(alarm_alert);
		}
			break;
		case 6:// 音量设定
		{
			if (getActivity() == null) {
				return;
			}
			Intent intent = new Intent(getActivity(), EditVolumActivity.class);
			intent.putExtra("config", tmpConfig);
			startActivityForResult(intent, 0);
		}
			break;
		case 7:// 时区
		{
			if (getActivity() == null) {
				return;
			}
			// The offset in minutes is split into whole hours and unsigned minutes, e.g. -330
			// gives zone -5 and zone_min 30, so the wheels start at 12 + zone = 7 and 30 / 15 = 2.
			int zone = tmpConfig.getTimezone() / 60;
			int zone_min = (tmpConfig.getTimezone() > 0 ? tmpConfig
					.getTimezone() : 0 - tmpConfig.getTimezone()) % 60;
			DoubleNumberPicker timeZonePicker = new DoubleNumberPicker(
					getActivity(), PICKER_ID_ZONE, -12, 25, 1, 12 + zone, 0, 4,
					15, zone_min / 15);
			timeZonePicker.setNumberPickerListener(HostConfigFragment.this);
			timeZonePicker.show();

		}
			break;
		case 8: {
			List<String> languages = new ArrayList<String>();
			languages.add(getString(R.string.english_female));
			languages.add(getString(R.string.english_male));
			languages.add(getString(R.string.chinese_female));
			languages.add(getString(R.string.chinese_male));
			languages.add(getString(R.string.german_female));
			languages.add(getString(R.string.german_male));
			languages.add(getString(R.string.spanish_female));
			languages.add(getString(R.string.spanish_male));
			languages.add(getString(R.string.dutch_female));
			languages.add(getString(R.string.dutch_male));
			languages.add(getString(R.string.sweden_female));
			languages.add(getString(R.string.sweden_male));
			languages.add(getString(R.string.franch_female));
			languages.add(getString(R.string.franch_male));
			languages.add(getString(R.string.turkey_female));
			languages.add(getString(R.string.turkey_male));
			languages.add(getString(R.string.russia_female));
			languages.add(getString(R.string.russia_male));
			languages.add(getString(R.string.italiano_female));
			languages.add(getString(R.string.italiano_male));
			languages.add(getString(R.string.portuguese_female));
			languages.add(getString(R.string.portuguese_male));

			// A stored language from 1 to 22 selects position language - 1; 0 or a negative value
			// selects 1; anything above 22 leaves 0.
			int index = 0;
			if (tmpConfig.getLanguage() <= languages.size()) {
				if (tmpConfig.getLanguage() <= languages.size()
						&& tmpConfig.getLanguage() > 0) {
					index = tmpConfig.getLanguage() - 1;
				} else {
					index = 1;
				}
			}

			if(getActivity() == null) {
				return;
			}
			TextPickerDialog languagePicker = new TextPickerDialog(getActivity(),
					PICKER_ID_LANGUAGE, languages, index);
			languagePicker.setTextSetListener(HostConfigFragment.this);
			languagePicker.show();
		}
			break;
		}
	}

}
