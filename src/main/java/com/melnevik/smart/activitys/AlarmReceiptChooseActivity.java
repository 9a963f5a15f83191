/*
 * Shows a menu of three alarm-receipt settings entries plus a back control. onCreate makes the
 * activity the click listener for each view, and onClick maps the clicked view's id to the
 * matching settings screen or closes this one.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smarthome1.R;

public class AlarmReceiptChooseActivity extends BaseActivity implements View.OnClickListener {
	TextView	backtolast	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmreceipt_choose);
		// Each entry is a whole LinearLayout row, so a tap anywhere in the row counts.
		LinearLayout alarm_phone_sms_setting = (LinearLayout) findViewById(R.id.ll_alarm_phone_sms_setting);
		alarm_phone_sms_setting.setOnClickListener(this);
		LinearLayout SIA_center_setting = (LinearLayout) findViewById(R.id.ll_sia_center_setting);
		SIA_center_setting.setOnClickListener(this);
		LinearLayout cid_center_setting = (LinearLayout) findViewById(R.id.ll_cid_center_setting);
		cid_center_setting.setOnClickListener(this);
		((TextView) findViewById(R.id.backtolast)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backtolast) {
			// Closing returns to the previous screen. The settings screens below are started with
			// plain intents and no flags, and none of them returns a result here.
			finish();
		} else if (id == R.id.ll_alarm_phone_sms_setting) {
			Intent intent = new Intent(this, SubPhoneSettingActivity.class);
			startActivity(intent);
		} else if (id == R.id.ll_sia_center_setting) {
			Intent intent1 = new Intent(this, SIASettingActivity.class);
			startActivity(intent1);
		} else if (id == R.id.ll_cid_center_setting) {
			Intent intent2 = new Intent(this, CIDSettingActivity.class);
			startActivity(intent2);
		}
	}
}
