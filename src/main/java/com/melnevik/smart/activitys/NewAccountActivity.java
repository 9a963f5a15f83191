/*
 * Runs the registration screen: it checks the phone number, passwords and mail address, then sends
 * the sign-up request to the server and reports the outcome. onCreate inflates the form and wires
 * the buttons to onClick, and confirm leads to onNewAccountButton. When every check passes,
 * requestNewAccountOnServer shows a progress dialog and makes a blocking native call on a worker
 * thread. The worker posts APPLY_END with the result code to MyHandler, which dismisses the dialog
 * and shows the outcome. On success it also logs out the new session and opens LoginActivity.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

public class NewAccountActivity extends BaseActivity  implements View.OnClickListener {
	
	public static final String USER_INFOS = "Userinfo";
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String ACCOUNTOK = "ACCOUNTOK";
	TextView backtolast;
	TextView new_account_cancel_button;
	EditText new_account_email_edittext;
	EditText new_account_tel_num_edittext;
	EditText new_account_password_edittext;
	EditText new_account_password_edittext2;
	TextView new_account_ok_button;
	TextView resend_new_account_code_textview;
	public LayoutInflater mInflater;
	LinearLayout new_account_layout;
	/**
	 * Created in onCreate before any request can start, so the worker thread always has a handler
	 * to post APPLY_END to.
	 */
	MyHandler handler = null;
	private Context context;
	/**
	 * Set by each request and dismissed by MyHandler when that request's answer arrives.
	 */
	private MyProgressDialog progressDialog = null;

	void log(String s) {
		Log.i("NewAccountActivity", s);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		handler = new MyHandler(this);
		context = this;

		// register this activity with MyAppContext
		MyAppContext.getInstance().addActivity(NewAccountActivity.this);
		MyAppContext myApp = (MyAppContext) getApplication();
		myApp.setCurrentActivity(this);

        // Inflated with a null parent, so the root LinearLayout becomes the whole content view.
        new_account_layout = (LinearLayout) mInflater.inflate(
                R.layout.activity_register, null);
        setContentView(new_account_layout);

        new_account_tel_num_edittext = (EditText) findViewById(R.id.ed_phone);
        new_account_email_edittext = (EditText) findViewById(R.id.ed_mailaddr);
        resend_new_account_code_textview = (TextView) findViewById(R.id.tv_getverifycode);
        new_account_password_edittext = (EditText) findViewById(R.id.ed_password);
        new_account_password_edittext2 = (EditText) findViewById(R.id.ed_password2);
        backtolast = (TextView) findViewById(R.id.backtolast);

        new_account_tel_num_edittext
                .setTypeface(FontsManager.getMyriadPro());
        new_account_email_edittext.setTypeface(FontsManager.getMyriadPro());
        new_account_password_edittext
                .setTypeface(FontsManager.getMyriadPro());
        new_account_password_edittext2
                .setTypeface(FontsManager.getMyriadPro());

        new_account_ok_button = (TextView) findViewById(R.id.tv_confirm);
        new_account_cancel_button = (TextView) findViewById(R.id.tv_cancel);

        resend_new_account_code_textview.setOnClickListener(this);
        new_account_ok_button.setOnClickListener(this);
        new_account_cancel_button.setOnClickListener(this);
        backtolast.setOnClickListener(this);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Back and cancel both close the screen without sending anything.
			case R.id.backtolast:
			case R.id.tv_cancel:
				finish();
				break;
			case R.id.tv_confirm:
				onNewAccountButton();
				break;
			default:
				break;
		}
	}

    // validates the input before the registration request is sent
	private void onNewAccountButton() {
		final String telNum = new_account_tel_num_edittext.getText().toString();
		final String email = new_account_email_edittext.getText().toString();
		final String psw = new_account_password_edittext.getText().toString();
		final String psw2 = new_account_password_edittext2.getText().toString();
		// The phone number serves as the user name here, and only its minimum is enforced: "1234"
		// is rejected, while a 20-digit number passes this check.
		if (telNum.length() < 5) {
			MyAppContext.makeToast(R.string.toast_user_name_6_16);
			return;
		}
		if (telNum.contains(" ")) {
			MyAppContext.makeToast(R.string.toast_user_name_nospace);
			return;
		}

		// Accepts lengths 6 to 16 inclusive: a 5-character password is rejected and a 16-character
		// one is accepted.
		if (psw.length() < 6 || psw.length() > 16) {
			MyAppContext.makeToast(R.string.toast_input_password_6_16);
			return;
		}
		if (!psw2.equals(psw)) {
			MyAppContext.makeToast(R.string.toast_password_unmatch);
			return;
		}
		// Spaces are tested before the format check, so a space in the address gets its own
		// message instead of the generic one.
		if (email.contains(" ")) {
			MyAppContext.makeToast(R.string.toast_mail_no_space);
			return;
		}
		if (!TsvUtil.isValidMailAddr(email)) {
			MyAppContext.makeToast(R.string.toast_wrong_mailaddr);
			return;
		}
		// Reached only after every check has passed, and each failed check shows just one toast,
		// so the order of the checks decides which message the user sees.
		requestNewAccountOnServer();
	}

	private void requestNewAccountOnServer() {
		
		progressDialog = MyProgressDialog.createProgressDialog(this, false, 
				8000, new MyProgressDialog.OnTimeOutListener() {
			
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				// Only a toast is shown on timeout; the worker thread keeps running, and its
				// result still reaches MyHandler later.
				if (dialog != null) {
					Toast.makeText(context, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
  
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One-element array used as an out-parameter, which the native call fills with the
				// handle of the new session.
				long[] userToken = new long[1];
				// Blocks until the server answers or the 5000 timeout passes, which is why it runs
				// on a separate thread.
				int result = clientJNI.TSV_C_ApplyNewUser(
						Constant.SERVER_ADDR,
						Constant.SERVER_PORT,
						new_account_tel_num_edittext.getText().toString(),
						new_account_password_edittext.getText().toString(),
						new_account_email_edittext.getText().toString(),
						userToken, 5000);
				if (result == 0) {
				// remember the new user name for the login screen; no password is kept for it
				getSharedPreferences("iwt_login_set", MODE_PRIVATE)
					.edit()
					.putString("username", new_account_tel_num_edittext.getText().toString())
					.putString("password", "")
					.commit();
					}
				// The handle is stored globally so MyHandler can log that session out after a
				// successful registration.
				MyAppContext.getInstance().hLoginId = userToken[0];
				Message msg = new Message();
				msg.what = APPLY_END;
				// The native result travels in arg1, where MyHandler branches on it: 0, 57600 or
				// anything else.
				msg.arg1 = result;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Finishing after starting LoginActivity keeps the registration form out of the back stack.
	 */
	private void startMain() {
		Intent intent = new Intent(this, LoginActivity.class);
		
		startActivity(intent);
		finish();
	}
	
	private final static int APPLY_END = 0; // registration request finished

	/**
	 * Static and holding only a weak reference, so a queued message does not keep a closed
	 * activity alive; if the activity is gone, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<NewAccountActivity> mActivity;

		MyHandler(NewAccountActivity activity) {
			mActivity = new WeakReference<NewAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewAccountActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case APPLY_END:
				// Dismissed before the branches, so every outcome closes the dialog.
				theActivity.progressDialog.dismiss();
				if (msg.arg1 == 0) {
					Toast.makeText(
							theActivity,
							theActivity.getString(R.string.toast_apply_ok),
							Toast.LENGTH_LONG).show();
					// The session opened by registration is closed, so the user signs in again on
					// the login screen, which the saved user name prefills.
					clientJNI.TSV_C_LogOut(MyAppContext.getInstance().hLoginId);
					theActivity.startMain();
				}
				else if(msg.arg1 == 57600){
					Toast.makeText(theActivity, theActivity.getString(R.string.toast_apply_id_exist), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(
							theActivity,
							theActivity.getString(R.string.toast_apply_fail),
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
