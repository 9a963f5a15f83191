/*
 * Edits the arm delay and alarm delay of an AlarmCenterConfig passed in through the "config"
 * extra. Both wheels start at the config's current values. Saving writes the wheel positions back
 * into the same object and sends command 107 with JSON built from it. On a session 0 answer, the
 * config is stored on the current node and returned with result code 0 before the screen closes;
 * other answers only show a failure toast.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.melnevik.smart.adapters.DateNumericAdapter;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome1.R;

public class DelayTimeSetting extends BaseActivity implements OnClickListener{
	AlarmCenterConfig mconfig;
	private WheelView armDelayPicker;
	private WheelView alarmDelayPicker;
	private TextView tv_backtolast;
	private TextView tv_save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delay_time);
		
		armDelayPicker=(WheelView)findViewById(R.id.armDelayPicker);
		alarmDelayPicker=(WheelView)findViewById(R.id.alarmDelayPicker);
		tv_backtolast=(TextView)findViewById(R.id.backtolast);
		tv_save=(TextView)findViewById(R.id.save);
		
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
	
		mconfig=(AlarmCenterConfig)getIntent().getSerializableExtra("config");
		// Without a config the screen sets result -1 and finishes, and the return keeps the picker
		// setup below from reading a null config.
		if(mconfig==null){
			setResult(-1);
			finish();
			return;
		}
		
		alarmDelayPicker.setTitle(getString(R.string.alarm_delay));
		// The adapter is built from 0 to 90, and the wheel index is used directly as the delay
		// both when reading and when writing. For example, a stored delay of 30 selects index 30,
		// and index 30 is saved back as 30; this only lines up while the range starts at 0.
		alarmDelayPicker.setViewAdapter(new DateNumericAdapter(this, 0, 90));
		alarmDelayPicker.setCurrentItem(mconfig.getAlarmDelay());
		alarmDelayPicker.setVisibleItems(5);
		alarmDelayPicker.setUnit(getString(R.string.seconds));
		alarmDelayPicker.setTitle(getString(R.string.alarmdelay));
		alarmDelayPicker.setCyclic(true);
		
		armDelayPicker.setTitle(getString(R.string.armdelay));
		armDelayPicker.setViewAdapter(new DateNumericAdapter(this, 0, 90));
		armDelayPicker.setCurrentItem(mconfig.getArmDelay());
		armDelayPicker.setVisibleItems(5);
		armDelayPicker.setUnit(getString(R.string.seconds));
		armDelayPicker.setTitle(getString(R.string.armdelay));
		armDelayPicker.setCyclic(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.backtolast:
			finish();
			break;
			
		case R.id.save:
			saveconfig();
			break;
		}
	}

	private AlarmCenterConfig getConfigFromView(){
		mconfig.setArmDelay(armDelayPicker.getCurrentItem());
		mconfig.setAlarmDelay(alarmDelayPicker.getCurrentItem());
		return mconfig;
	}
	
	

	private void saveconfig(){
	   	getConfigFromView();
	   	sendXmlCmd(107,107,JsonParserCenterConfig.buildConfigJson(107, mconfig));
	}
	
	
	@Override
	public void onSendCmdAnswer(int session,String guid, String answer, short cmdId, short cmdIndex) {
		// Only answers to 107 are forwarded. They are posted as message 1 with the session in
		// arg1, so the result is handled on the main thread.
		if(cmdId==107){
			Message msg=new Message();
			msg.what=1;//set config answer
			msg.arg1=session;
			msg.arg2=cmdId;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onHandleMessage(Message msg) {
		if(msg.what==1){
			if(msg.arg1==0){
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(mconfig);
				//交给父activity更新
				Intent intent =new  Intent();
				// Reads the wheels again into mconfig, so the returned extra carries the values
				// shown when the answer arrived.
				mconfig=getConfigFromView();
				intent.putExtra("config", mconfig);
				MyAppContext.makeToast(R.string.ok);
				setResult(0,intent);
				finish();
			}else{
				MyAppContext.makeToast(R.string.fail);
			}
		}
	}
}
