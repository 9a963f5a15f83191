/*
 * Lets a user reset a forgotten password in two steps: first request a verification code for the
 * entered account, then send that code with a new password. Both server calls run on their own
 * threads through clientJNI and post their result codes to a MyHandler. MyHandler holds the
 * activity weakly and does all toasts and view updates. Requesting a code starts a 120-second
 * countdown, driven by a Timer that posts a tick each second, and further requests are refused
 * while it runs. onDestroy cancels the timer so the ticks stop with the activity.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import tsvClient.pkg.clientJNI;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener{

	LinearLayout forgot_password_layout;
	public LayoutInflater mInflater;
	public  static final String USER_INFOS = "Userinfo";
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String ACCOUNTOK = "ACCOUNTOK";
	
	EditText new_account_tel_num_edittext;
	TextView resend_sms_code_textview;
	EditText sms_verify_code_edittext;
	EditText new_password_edittext;
	Button reset_password_button;
	Button reset_password_cancel_button;
	MyHandler handler = null;
	private TextView tv_backtolast = null;
	/**
	 * Ticks the resend countdown; a new one is created per request and cancelled when the
	 * countdown reaches 0 or the activity is destroyed.
	 */
	private Timer m_timerRequestEmail = null;
	/**
	 * Seconds left before another code may be requested; 0 means a request is allowed.
	 */
	private int m_sendEmailDelay =0;
	/**
	 * Message code for one countdown tick; codes 0 and 1 carry the reset result and the
	 * code-request result.
	 */
	private static final int MSG_ONE_SECOND_PASS = 2;
	private MyProgressDialog progressDialog = null;
	
	void log(String msg) {
		Log.i("LoginActivity", msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		// Created before any click can start a thread that posts to it.
		handler=new MyHandler(this);
		((MyAppContext) this.getApplication()).setCurrentActivity(this);
		MyAppContext.getInstance().addActivity(this);
		forgot_password_layout = (LinearLayout)mInflater.inflate(R.layout.forgot_password_layout, null);
		setContentView(forgot_password_layout);
		
		new_account_tel_num_edittext = (EditText) findViewById(R.id.new_account_tel_num_edittext);
		sms_verify_code_edittext = (EditText) findViewById(R.id.sms_verify_code_edittext);
		resend_sms_code_textview = (TextView) findViewById(R.id.resend_sms_code_textview);
		new_password_edittext = (EditText) findViewById(R.id.new_password_edittext);
		reset_password_button = (Button) findViewById(R.id.reset_password_button);
		reset_password_cancel_button = (Button) findViewById(R.id.reset_password_cancel_button);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		
		resend_sms_code_textview.setOnClickListener(this);
		reset_password_button.setOnClickListener(this);
		reset_password_cancel_button.setOnClickListener(this);
		tv_backtolast.setOnClickListener(this);
		
		new_account_tel_num_edittext.setTypeface(FontsManager.getMyriadPro());
		sms_verify_code_edittext.setTypeface(FontsManager.getMyriadPro());
		new_password_edittext.setTypeface(FontsManager.getMyriadPro());
	}
	
	protected void onDestroy(){
		super.onDestroy();
		if(m_timerRequestEmail != null)
			m_timerRequestEmail.cancel();
	}

	public void startLoginAgain(){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();
	
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.resend_sms_code_textview:
				this.doSendMailVerifyCode();
				break;
			case R.id.reset_password_button:
				onResetPwButton();
				break;
			case R.id.reset_password_cancel_button:
			case R.id.backtolast:
				finish();
				break;
		}
	}
	
	private void doSendMailVerifyCode(){
		if( new_account_tel_num_edittext.getText().toString().equals("") ){
			MyAppContext.makeToast(getString(R.string.toast_input_phone_number));
			return;
		}
		
		// Refuses a second request while the countdown from the previous one is still above 0.
		if( m_sendEmailDelay > 0 ){
			MyAppContext.makeToast(R.string.toast_please_wait);
			return;
		}
		
		// The countdown starts at 120 and the first tick comes after 10 ms, so the label shows 119
		// almost at once. It returns to the get label after 120 ticks, about 119 seconds later.
		m_sendEmailDelay = 120;
		m_timerRequestEmail = new Timer();
		m_timerRequestEmail.schedule(new TimerTask(){
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_ONE_SECOND_PASS);
			}}, 10, 1000); 
		
		// The result of this request arrives as message 1.
		requestResetPasswordByMail(new_account_tel_num_edittext.getText().toString());
	}
	
	private void onResetPwButton(){
		String verifyCode = sms_verify_code_edittext.getText().toString();
		String newPassword = new_password_edittext.getText().toString();
		
		// The code must be exactly 6 characters and the password at least 6; only then is the
		// server called.
		if( verifyCode.length() != 6 ){
			MyAppContext.makeToast(getString(R.string.toast_verification_code_6));
			return;
		}
		
		if( newPassword.length() < 6 ){
			MyAppContext.makeToast(getString(R.string.toast_input_password_6_16));
			return;
		}

		changePasswordOnServer();
	}
	
	private void waitForProcess(int timeout){
		// On timeout the dialog shows a fail toast and closes itself; a reply that arrives first
		// dismisses it in MyHandler instead.
		progressDialog = MyProgressDialog.createProgressDialog(this, false, timeout, new MyProgressDialog.OnTimeOutListener(){
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if( dialog != null){
					Toast.makeText(MyAppContext.getInstance(),getString(R.string.fail), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
		progressDialog.setMessage("");
		progressDialog.show();
	}
	
	private void requestResetPasswordByMail(final String userId){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Blocks this worker thread for up to 8000 ms; the returned code is posted as
				// message 1, where 0 is treated as success.
				int result = clientJNI.TSV_C_ResetUserPasswordRequire(Constant.SERVER_ADDR, Constant.SERVER_PORT, userId, 8000);
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private void changePasswordOnServer(){
		// The 5000 ms dialog timeout matches the 5*1000 ms server timeout below.
		waitForProcess(5000);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Reads the fields on this worker thread and parses the 6-character code as an int
				// before calling the server.
				int errcode = clientJNI.TSV_C_ResetUserPassword(Constant.SERVER_ADDR, Constant.SERVER_PORT, 
						new_account_tel_num_edittext.getText().toString(),
						new_password_edittext.getText().toString(),
						Integer.parseInt(sms_verify_code_edittext.getText().toString()),
						5*1000);
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = errcode;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Static, with a weak reference, so pending messages do not keep a finished activity alive; a
	 * message for a collected activity is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<ForgotPasswordActivity> mActivity;

		MyHandler(ForgotPasswordActivity activity) {
			mActivity = new WeakReference<ForgotPasswordActivity>(activity);
		}

		public void handleMessage(Message msg) {
			ForgotPasswordActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			
			switch(msg.what){
				case 0:
					if( activity.progressDialog != null )
						activity.progressDialog.dismiss();
					if( msg.arg1 == 0){
						Toast.makeText(activity, activity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
					}else{
						// unknown user id
						if(57621 == msg.arg1){
							Toast.makeText(activity, activity.getResources().getString(R.string.toast_no_usrid), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(activity, activity.getString(R.string.fail),Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 1:
					if( activity.progressDialog != null )
						activity.progressDialog.dismiss();
					if( msg.arg1 == 0){
						Toast.makeText(activity, activity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, activity.getString(R.string.fail), Toast.LENGTH_SHORT).show();
					}
					break;
					
				case MSG_ONE_SECOND_PASS:
					// Each tick lowers the count and shows it. At 0 the timer is cancelled and the
					// label reset, so a new request is allowed.
					if( activity.m_sendEmailDelay > 0 ){
						activity.m_sendEmailDelay--;
						if ( activity.m_sendEmailDelay  == 0 ){
							activity.m_timerRequestEmail.cancel();
							activity.resend_sms_code_textview.setText(R.string.get);
						}else{
							activity.resend_sms_code_textview.setText(""+activity.m_sendEmailDelay);
							activity.resend_sms_code_textview.invalidate();
						}
					}
					break;
					
			}			
			
			super.handleMessage(msg);
		}
	}
}
