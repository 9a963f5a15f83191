/*
 * Logs a user in. The account is prefilled from the "iwt_login_set" SharedPreferences. A login
 * click goes through MyHandler to onLogonButton, which shows the splash layout and a progress
 * dialog, then runs the clientJNI login on a worker thread. On success it stores the login handle
 * and user in MyAppContext, requests the device list file and starts MainActivity. On failure it
 * posts message 0 with the error code, which the handler turns into a toast before bringing back
 * the login layout. The keys "username", "password" and "autologin" are shared by initLoginData,
 * doLogin and the remember-me checkbox.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    MyAppContext appContext = null;
    Activity fContext;
    /**
     * Handler message codes; 0 is also used, for a failed login, so these must stay non-zero.
     */
    static final int ON_CLICK_LOGIN_BUTTON = 1;
    static final int HIDE_PROCESS_DIALOG = 2;
    /**
     * Created in onCreate on the main thread, so its messages, including those from the login
     * thread, run on the main thread.
     */
    MyHandler handler = null;

    private LinearLayout login_layout;
    private RelativeLayout splash_layout;
    private LinearLayout new_account_button;
    private Button forget_passwd_button;
    private Button setup_wifi_button;
    private Button login_bt;
    private CheckBox rememberpwd;
    private TextView registernew_tv;
    private EditText userId;
    private EditText passwd;
    private TextView maintitle;

    private String userName;
    private String password;
    private LayoutInflater mInflater;
    MyProgressDialog progressDialog = null;
    /**
     * In seconds; multiplied by 1000 for the progress dialog timeout.
     */
    int LOGIN_TIMEOUT = 10;// S

    private void log(String msg) {
        Log.i("LoginActivity", msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(this);
        fContext = this;
        appContext = MyAppContext.getInstance();
        handler = new MyHandler(this);
        appContext.addActivity(this);
        ((MyAppContext) getApplication()).setCurrentActivity(this);

        // Both layouts are inflated once and swapped with setContentView, so the views looked up
        // in login_layout stay the same objects when the login layout returns.
        login_layout = (LinearLayout) mInflater.inflate(R.layout.login_layout, null);
        splash_layout = (RelativeLayout) mInflater.inflate(R.layout.splash_layout, null);
        setContentView(login_layout);

        Typeface face = FontsManager.getSegoeWp();
        Typeface myriadPro = FontsManager.getMyriadPro();

        userId = (EditText) login_layout.findViewById(R.id.login_edit_account);
        passwd = (EditText) login_layout.findViewById(R.id.login_edit_password);
        login_bt = (Button) login_layout.findViewById(R.id.bt_login);
        registernew_tv = (TextView) login_layout.findViewById(R.id.registernew_tv);
        rememberpwd = (CheckBox) login_layout.findViewById(R.id.rememberme);
        maintitle = (TextView) login_layout.findViewById(R.id.maintitle);
        rememberpwd.setOnClickListener(this);

        forget_passwd_button = (Button) login_layout.findViewById(R.id.forget_passwd_button);
        setup_wifi_button = (Button) login_layout.findViewById(R.id.setup_wifi_button);
        forget_passwd_button.setOnClickListener(this);
        setup_wifi_button.setOnClickListener(this);

        new_account_button = (LinearLayout) login_layout.findViewById(R.id.ll_new_account);
        new_account_button.setOnClickListener(this);

        login_bt.setOnClickListener(this);

        progressDialog = MyProgressDialog.createProgressDialog(fContext, false, LOGIN_TIMEOUT * 1000,
                new MyProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(MyProgressDialog dialog) {
                        if (dialog != null) {
                            Toast.makeText(fContext, getString(R.string.toast_connect_timeout), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
        progressDialog.setMessage("");

        maintitle.setTypeface(myriadPro);
        userId.setTypeface(myriadPro);
        passwd.setTypeface(myriadPro);
        forget_passwd_button.setTypeface(face);
        registernew_tv.setTypeface(face);
        login_bt.setTypeface(face);
        rememberpwd.setTypeface(face);

        initLoginData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The account name is always restored, but the password and checkbox only when autologin was
     * saved as true.
     */
    void initLoginData() {
        SharedPreferences pref = getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE);
        String username = pref.getString("username", "");
        String password = pref.getString("password", "");
        boolean bAuto = pref.getBoolean("autologin", false);
        userId.setText(username);
        if (bAuto) {
            passwd.setText(password);
            rememberpwd.setChecked(bAuto);
        }
    }

    public void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void startForgotPw() {
        // Request codes 100 to 102 lead nowhere, because onActivityResult ignores every result.
        startActivityForResult(new Intent(this, ForgotPasswordActivity.class), 100);
    }

    public void startNewAccount() {
        startActivityForResult(new Intent(this, NewAccountActivity.class), 101);
    }

    public void setupServer() {

        startActivityForResult(new Intent(this, SetUpWifiActivity.class), 102);
    }

    /**
     * Sent through the handler so the dialog is dismissed on the main thread rather than on the
     * login thread.
     */
    private void sendHideProcessMsg() {
        Message msg = new Message();
        msg.what = HIDE_PROCESS_DIALOG;
        handler.sendMessage(msg);
    }

    /**
     * Returns false on every path; the outcome is reported through handler messages instead.
     */
    private boolean onLogonButton() {
        String username = userId.getText().toString();
        String password = passwd.getText().toString();

        // Empty fields stop here, before any layout change or network call.
        if (username.equals("") || password.equals("")) {
            MyAppContext.makeToast("Please enter id and password");
            setContentView(login_layout);
            return false;
        }

        setContentView(splash_layout);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Works from the field values read at the moment the thread runs, not from the
                // locals of the outer method.
                int retv;
                MyAppContext appContext = (MyAppContext) getApplication();
                String username = userId.getText().toString();
                String password = passwd.getText().toString();

                log("login out");
                // The previous login handle is logged out before a new login, so a repeat attempt
                // does not keep the old session.
                clientJNI.TSV_C_LogOut(appContext.hLoginId);
                retv = doLogin(username, password);
                sendHideProcessMsg();
                if (retv == 0) {
                    MyAppContext.getInstance().setLogin(true);
                    // Right after a successful login the device list is requested into
                    // devicelist.xml under Constant.DEVICELIST_FILEPATH.
                    clientJNI.TSV_C_Request_DeviceList(appContext.hLoginId, 0,
                            Constant.DEVICELIST_FILEPATH + "devicelist.xml");
                    startMain();
                } else {
                    MyAppContext.getInstance().setLogin(false);
                    Message msg = new Message();
                    // what 0 carries the error code in arg1 for the handler's error-text mapping.
                    msg.what = 0;
                    msg.arg1 = retv;
                    handler.sendMessage(msg);
                    log("login failed");
                }
            }
        }).start();
        return false;
    }

    /**
     * Runs the blocking native login and returns its code unchanged, 0 meaning success; handle and
     * log type come back through one-element arrays.
     */
    public int doLogin(String username, String password) {
        int retv = 0;
        long[] hLoginId = new long[1];
        long[] hLogType = new long[1];
        userName = username;
        this.password = password;
        MyAppContext appContext = (MyAppContext) getApplication();

        try {
            // login
            retv = clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, userName, password, hLoginId,
                    5000, hLogType);
        } catch (Exception e) {
            // 异常按网络不可达处理
            e.printStackTrace();
            // An exception is mapped to 61958, which the log below and the handler both report as
            // an unreachable network.
            retv = 61958;
        }
        if (retv != 0) {
            if (retv == 61958) {
                log("login fail, network unreachable:" + Constant.SERVER_ADDR);
            } else if (retv == 57352) {
                // For code 57352 the typed user name is still saved, while the handler shows the
                // wrong-information toast.
                getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE).edit()
                        .putString("username", userName).commit();
            }
        } else {
            // Only on success are the handle, log type, user id and password put into
            // MyAppContext.
            appContext.hLoginId = hLoginId[0];
            appContext.hLogType = (int) hLogType[0];
            appContext.setUserId(userName);
            appContext.password = password;
            // the password is kept on the phone only when the user ticked remember me
            SharedPreferences pref = getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE);
            // When autologin is off, an empty password is written, which also wipes any password
            // saved before.
            pref.edit().putString("username", userName)
                    .putString("password", pref.getBoolean("autologin", false) ? password : "").commit();
        }
        return retv;
    }

    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 2000 ms exit. Example: a press at t shows the toast and
            // stores t; a second press at t+1500 exits, while one at t+2500 shows the toast again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                MyAppContext.makeToast("Press again to exit");
                mExitTime = System.currentTimeMillis();
            } else {
                MyAppContext.getInstance().exit();

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_login:
            // Posted rather than called directly, so onLogonButton runs on a later pass of the
            // handler.
            Message msg = new Message();
            msg.what = ON_CLICK_LOGIN_BUTTON;
            handler.sendMessage(msg);
            break;
        case R.id.rememberme:
            // The checkbox state is saved immediately, and doLogin reads it to decide whether the
            // password is kept.
            SharedPreferences pref = getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE);
            boolean bAuto = rememberpwd.isChecked();
            pref.edit().putBoolean("autologin", bAuto).commit();
            break;
        case R.id.forget_passwd_button:
            startForgotPw();
            break;
        case R.id.setup_wifi_button:
            // Starts the Wi-Fi setup without a request code, unlike setupServer.
            startActivity(new Intent(this, SetUpWifiActivity.class));
            break;
        case R.id.ll_new_account:
            startNewAccount();
            break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    }

    /**
     * Static with a weak reference so that pending messages do not keep a closed activity; once it
     * is gone, messages are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity loginActivity) {
            mActivity = new WeakReference<LoginActivity>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
            case ON_CLICK_LOGIN_BUTTON:
                theActivity.onLogonButton();
                break;
            case 0:
                String errstr;
                // Maps the native error code to a message; any unlisted code falls back to the
                // generic failure text.
                if (57351 == msg.arg1) {
                    errstr = theActivity.getString(R.string.toast_login_already);
                } else if (61958 == msg.arg1) {
                    errstr = theActivity.getString(R.string.toast_network_unreachable);
                } else if (57352 == msg.arg1) {
                    errstr = theActivity.getString(R.string.toast_login_wrong_info);
                } else {
                    errstr = theActivity.getString(R.string.toast_login_fail);
                }

                // Makes the button clickable again and puts the login form back in place of the
                // splash screen.
                theActivity.login_bt.setClickable(true);
                theActivity.setContentView(theActivity.login_layout);
                MyAppContext.makeToast(errstr);
                break;
            case HIDE_PROCESS_DIALOG:
                if (null != theActivity.progressDialog) {
                    theActivity.progressDialog.dismiss();
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    }

}
