/*
 * Shows four wheel pickers for the alarm center's volume settings, each offering mute, low and
 * loud, seeded from the AlarmCenterConfig passed in the "config" extra. Save copies the picker
 * positions back into that config and sends it as command 107. The reply reaches onHandleMessage
 * as message 1, with the error code in arg1. On success the current node's host config is
 * replaced, and the config is returned with result code 0 before the activity finishes; a missing
 * config closes the activity at once with result -1.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.TextPickerAdapter;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

public class EditVolumActivity extends BaseActivity implements View.OnClickListener {

	private WheelView voicePromptVolumPicker, voiceMessageVolumPicker, alarmVolunmPicker,
			speechVolunmPicker;
	private TextView tv_backtolast, tv_save;
	AlarmCenterConfig mconfig;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_volume);
		voicePromptVolumPicker = (WheelView) findViewById(R.id.voicePromptVolumPicker);
		voiceMessageVolumPicker = (WheelView) findViewById(R.id.voiceMessageVolumPicker);
		alarmVolunmPicker = (WheelView) findViewById(R.id.alarmVolunmPicker);
		speechVolunmPicker = (WheelView) findViewById(R.id.speechVolunmPicker);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);
		
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		
		// The same config object is edited in place by getConfigFromView and is later sent, stored
		// on the node and returned.
		mconfig = (AlarmCenterConfig) getIntent().getSerializableExtra("config");
		if(mconfig==null){
			this.setResult(-1);
			EditVolumActivity.this.finish();
			return;
		}
		
		// List order defines the value mapping: position 0 is mute, 1 low and 2 loud.
		// setCurrentItem uses the stored volume directly as a position, so stored values are
		// expected to be 0 to 2.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.mute));
		list.add(getString(R.string.low));
		list.add(getString(R.string.loud));
		
		// A single adapter backs all four pickers, because they share the same three choices.
		TextPickerAdapter vpa = new TextPickerAdapter(this);
		vpa.setData(list);
		
		voicePromptVolumPicker.setTitle(getString(R.string.promptvol));
		voicePromptVolumPicker.setViewAdapter(vpa);
		voicePromptVolumPicker.setCurrentItem(mconfig.getKeyToneVolume());
		voicePromptVolumPicker.setVisibleItems(3);

		voiceMessageVolumPicker.setTitle(getString(R.string.messagevol));
		voiceMessageVolumPicker.setViewAdapter(vpa);
		voiceMessageVolumPicker.setCurrentItem(mconfig.getMessageVol());
		voiceMessageVolumPicker.setVisibleItems(3);

		alarmVolunmPicker.setTitle(getString(R.string.alarmvol));
		alarmVolunmPicker.setViewAdapter(vpa);
		alarmVolunmPicker.setCurrentItem(mconfig.getAlarmVolume());
		alarmVolunmPicker.setVisibleItems(3);

		speechVolunmPicker.setTitle(getString(R.string.speechvol));
		speechVolunmPicker.setViewAdapter(vpa);
		speechVolunmPicker.setCurrentItem(mconfig.getGsmVol());
		speechVolunmPicker.setVisibleItems(3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backtolast:
			EditVolumActivity.this.finish();
			break;
		case R.id.save:
			saveconfig();
			break;
		}
	}

	
	/**
	 * Writes each picker's position into mconfig itself, rather than into a copy, and returns that
	 * same object.
	 */
	private AlarmCenterConfig getConfigFromView(){
		mconfig.setMessageVolume(voiceMessageVolumPicker.getCurrentItem());
		mconfig.setAlarmVolume(alarmVolunmPicker.getCurrentItem());
		mconfig.setKeyToneVolume(voicePromptVolumPicker.getCurrentItem());
		mconfig.setGsmVol(speechVolunmPicker.getCurrentItem());
		return mconfig;
	}
	
	private void saveconfig(){
		getConfigFromView();
		// 107 serves as both request and command id, and onSendCmdAnswer matches it to route the
		// reply.
		int reqid=107;
		String xml=JsonParserCenterConfig.buildConfigJson(reqid, mconfig);
		sendXmlCmd(reqid, reqid, xml);
	}
	
	
	@Override
	public void onSendCmdAnswer(int errorCode, String guid, String result, short reqid, short msgid) {
		switch (reqid) {
		case 107:
			{
				Message m=new Message();
				// Message 1 carries the error code in arg1 and the request id in arg2, so
				// onHandleMessage can decide without reading the reply text.
				m.what=1;
				m.arg1=errorCode;
				m.arg2=reqid;
				handler.sendMessage(m);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			progressdialog.dismiss();
			if(msg.arg1==0){
				// The node's host config is set before the result is built, so the node already
				// holds the new volumes when the caller receives them.
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(mconfig);
				Intent data=new Intent();
				mconfig=getConfigFromView();
				data.putExtra("config", mconfig);
				MyAppContext.makeToast(R.string.ok);
				this.setResult(0, data);
				finish();
			}else{
				// On failure the activity stays open with the pickers unchanged, so the user can
				// save again.
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

}
