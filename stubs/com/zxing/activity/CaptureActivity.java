/*
 * Stands in for com.zxing.activity.CaptureActivity, the camera QR scanner (a device). It scans
 * nothing: it only shows a line of text. The scanned text comes back as its result from whoever
 * plays the camera (a test, or a run): SettingActivity starts it with startActivityForResult and
 * reads, on RESULT_OK, the String extra "result" of the result Intent (the host id to bind). So
 * the camera's part is, on this activity: setResult(RESULT_OK, new Intent().putExtra("result",
 * text)); finish(); or, in a Robolectric test, shadowOf(settingActivity).receiveResult(...).
 * Back (no scan) gives RESULT_CANCELED, which SettingActivity ignores.
 */
package com.zxing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one line of text and never scans or sets a result itself.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("QR scanner stand-in: no camera");
		setContentView(text);
	}
}
