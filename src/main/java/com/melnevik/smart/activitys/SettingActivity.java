/*
 * Builds the settings screen: tappable rows open Wi-Fi setup, hotspot setup, authorization and QR
 * screens, start device binding from a scanned QR code, switch or rename the current device, log
 * out, and show an About dialog that can start or stop a firmware upgrade or send a gateway debug
 * command. Work that waits on the device or server runs on plain threads. Those threads report
 * back by posting codes to the inherited handler, and onHandleMessage turns the codes into toasts,
 * dialogs and device-list updates. Device state, the login handle and the LAN address are shared
 * through MyAppContext. Command answers arrive in onSendCmdAnswer, and list presses arrive in
 * doPressMethod and doLongPressMethod once doSwitchDevice has registered this activity with
 * CallbackUtil.
 */
package com.melnevik.smart.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnevik.config.ConstantValue;
import com.melnevik.device.NotifyParser;
import com.melnevik.smart.adapters.MyAlertDialogAdapter;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.CallbackUtil;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyAlertDialog;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;
import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tsvClient.pkg.clientJNI;

/**
 * The activity is its own listener for row clicks, the About long press, CallbackUtil callbacks
 * and text-entry results. Each callback therefore switches on a view id, command id or dialog id
 * to find its case.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CallbackUtil.OnMethodCallback,
        MyTextEntryDialog.IOnTextSetListener ,View.OnLongClickListener {
    /**
     * Values for msg.what on the handler. Of this group, onHandleMessage acts on ON_BIND_DEVICE,
     * ON_MODIFY_NICKNAME and MSG_HOST_UPGRADING.
     */
    private static final int ON_DEVICELIST = 0;
    private static final int USER_MAP_CHANGED = 1;
    private static final int ON_FRAGMENT_SHOW = 2;
    private static final int ON_BIND_DEVICE = 3;
    private static final int ON_MODIFY_NICKNAME = 4;
    private static final int ON_HEAD_IMAGE_MSG = 5;
    private static final int ON_DOWNLOAD_HEAD_IMAGE_MSG = 6;
    private static final int ON_SWITCH_DEVICE = 7;
    private static final int ON_AUTHORIZE_DEV_TO_USER = 8;
    private static final int ON_SEND_CTRL_CMD_TO_DEVICE = 9;
    private static final int ON_SET_SIMNO = 10;
    private static final int MSG_HOST_UPGRADING = 11;
    /**
     * Request codes for started activities. onActivityResult acts only on SCAN_QR_ACTIVITY_RESULT.
     */
    static final int SCAN_QR_ACTIVITY_RESULT = 100;
    static final int SHOW_QR_ACTIVITY_RESULT = 101;
    static final int CAMERA_ACTIVITY_RESULT = 102;
    static final int ALBUM_ACTIVITY_RESULT = 103;
    static final int PIC_ZOOM_ACTIVITY_RESULT = 104;
    static final int AUTHORIZE_DEV_TO_USER = 105;
    static final int IDENTIFY_INPUT_SIMNO = 2;

    /**
     * onSendCmdAnswer posts these for answers to command 226 (sent from the upgrade confirmation)
     * and command 227 (sent from the stop-upgrading button). onHandleMessage turns each into an ok
     * or fail toast.
     */
    private static final int REQUEST_UPGRADE_OK = 21;
    private static final int REQUEST_UPGRADE_NG = 22;
    private static final int CANCEL_UPGRADE_OK = 23;
    private static final int CANCEL_UPGRADE_NG = 24;
    /**
     * Dialog ids compared against the id passed back to onTextSet. Because they travel on a
     * different path from msg.what, TXP_CHANGE_DEV_NAME sharing the value 11 with
     * MSG_HOST_UPGRADING does not mix the two.
     */
    private static final int  TXP_CHANGE_DEV_NAME      = 11;
    private static final int  TXP_SETUPSERVER=12;
    MyAppContext appcontext;
    /**
     * Keeps the raw text returned by the QR scanner. It is stripped of spaces before binding.
     */
    private String scanResult;
    /**
     * Read inside the progress dialog's timeout callback, which shows it as a toast.
     */
    private String timeoutText;
    /**
     * Shared by the bind thread and the ON_BIND_DEVICE case. Both of them dismiss it.
     */
    private MyProgressDialog progressDialog;
    /**
     * Created only in doSwitchDevice. doPressMethod and the ON_MODIFY_NICKNAME case use it, so
     * they rely on doSwitchDevice having run first.
     */
    private MyAlertDialog switchDeviceDialog;
    /**
     * Set to the long-pressed device's GUID in doLongPressMethod and read in onTextSet when the
     * new name comes back.
     */
    private String toChangeDeviceId = null;
    private CallbackUtil mBridge;
    private FrameLayout fl_wifisetup = null;
    private FrameLayout fl_addequipment = null;
    private FrameLayout fl_delequipment = null;
    private FrameLayout fl_switchequipment = null;
    private FrameLayout fl_authorization = null;
    private FrameLayout fl_logout = null;
    private FrameLayout fl_about = null;
    private FrameLayout fl_hotspot = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached here for the bind thread and the bind result handling, which both use appcontext
        // directly.
        appcontext = MyAppContext.getInstance();
        this.setContentView(R.layout.setting_info_layout);
        this.fl_wifisetup = (FrameLayout) this.findViewById(R.id.fl_wifisetup);
        this.fl_addequipment = (FrameLayout) this.findViewById(R.id.fl_addEquipment);
        this.fl_delequipment = (FrameLayout) this.findViewById(R.id.fl_qrcode);
        this.fl_switchequipment = (FrameLayout) this.findViewById(R.id.fl_switchEquipment);
        this.fl_authorization = (FrameLayout) this.findViewById(R.id.fl_authorization);
        this.fl_logout = (FrameLayout) this.findViewById(R.id.fl_logout);
        this.fl_about = (FrameLayout) this.findViewById(R.id.fl_about);
        this.fl_hotspot = (FrameLayout) this.findViewById(R.id.fl_hotspot);
        this.fl_wifisetup.setOnClickListener(this);
        this.fl_addequipment.setOnClickListener(this);
        this.fl_delequipment.setOnClickListener(this);
        this.fl_switchequipment.setOnClickListener(this);
        this.fl_authorization.setOnClickListener(this);
        this.fl_logout.setOnClickListener(this);
        this.fl_about.setOnClickListener(this);
        this.fl_about.setOnLongClickListener(this);
        this.fl_hotspot.setOnClickListener(this);
        // Turns each upgrade progress notification into a MSG_HOST_UPGRADING message: arg1 carries
        // the file index, arg2 the percent, and the bundle carries the error code. The UI work
        // then happens in onHandleMessage.
        NotifyParser.GetInstance().setOnDeviceUpgradingListener(new NotifyParser.IOnDeviceUpgrading() {
            @Override
            public void onDeviceUpgrading(String devId, int fileindex, int errcode, int percent) {
                Message msg = new Message();
                msg.what = MSG_HOST_UPGRADING;
                msg.arg1 = fileindex;
                msg.arg2 = percent;
                Bundle bundle = new Bundle();
                bundle.putInt("upgrade_status", errcode);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
            super.onDestroy();
        // Clearing the listener stops later upgrade notifications from posting to this destroyed
        // activity's handler.
        NotifyParser.GetInstance().setOnDeviceUpgradingListener(null);
    }

    @Override
    protected void onResume() {
        Log.i("iwtrace", "SettingActivity onResume");
        // When hLoginId is 0, the alarm service, if an instance exists, is told the login state 0
        // with false on every resume.
        if (MyAppContext.getInstance().hLoginId == 0) {
            if (Alarmservice.getInstance()!=null)
                Alarmservice.getInstance().onLoginSate(0, false);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_wifisetup:
                // Wi-Fi setup is the only row that requires a direct link. The add, QR, switch,
                // authorization and logout rows are refused in direct mode, and the hotspot and
                // About rows check neither.
                if (!MyAppContext.getInstance().isLinkDirectly()) {
                    MyAppContext.makeToast(R.string.pleaseLinkDirectly);
                    return;
                }
                startActivity(new Intent(this,SetUpWifiActivity.class));
                break;
            case R.id.fl_addEquipment:
                if(MyAppContext.getInstance().isLinkDirectly()){
                    MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
                    return;
                }
                // Request code 0 marks the add-device path when the camera permission result comes
                // back.
                if (!AppAuthorityCheck.HasCameraPemission(this))
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
                }
                else
                {
                    doAddDeviceByQR();
                }
                break;
            case R.id.fl_qrcode:
                if(MyAppContext.getInstance().isLinkDirectly()){
                    MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
                    return;
                }
                if (!AppAuthorityCheck.HasCameraPemission(this))
                {
                    // Request code 1 goes on to the QR code in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                }
                else
                {
                    startActivity(new Intent(this,ShowQrCodeActivity.class));
                }
                break;
            case R.id.fl_switchEquipment:
                if(MyAppContext.getInstance().isLinkDirectly()){
                    MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
                    return;
                }
                // Switching and authorization both need a current device, so with none selected
                // only a toast is shown.
                if (MyAppContext.getInstance().getCurrentNode() == null) {
                    MyAppContext.makeToast(R.string.no_device);
                    return;
                }
                doSwitchDevice();
                break;
            case R.id.fl_authorization:
                if(MyAppContext.getInstance().isLinkDirectly()){
                    MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
                    return;
                }
                if (MyAppContext.getInstance().getCurrentNode() == null) {
                    MyAppContext.makeToast(R.string.no_device);
                    return;
                }
                startActivity(new Intent(this, AuthorizationActivity.class));
                break;
            case R.id.fl_hotspot:
            {
                if (MyAppContext.getInstance().getCurrentNode() == null) {
                    MyAppContext.makeToast(R.string.no_device);
                    return;
                }
                startActivity(new Intent(this, SetUpHotspotActivity.class));
            }
                break;
            case R.id.fl_logout:
                if(MyAppContext.getInstance().isLinkDirectly()){
                    MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
                    return;
                }
                // Logging out opens the login screen and finishes this activity before clearing
                // the stored credentials below.
                this.startActivity(new Intent(this, LoginActivity.class));
                this.finish();
                // commit() writes synchronously, so auto-login and the stored password are cleared
                // before anything reads them again; the service has no password left to log in with.
                MyAppContext.getInstance().password = "";
                getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("autologin", false)
                        .putString("password", "")
                        .commit();
                break;
            case R.id.fl_about:
                // Refreshes the cached status fields in MyAppContext on a thread of its own, as the
                // request waits for the device; the dialog shows none of them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getInfo();
                    }
                }).start();
                // With no current device, only the app version is shown with a single OK button.
                // Otherwise three buttons appear: upgrade (which asks for confirmation first),
                // stop upgrading (which sends 227 at once) and cancel.
                if (MyAppContext.getInstance().getCurrentNode() == null){
                    MyNoticeDialog myDialog = new MyNoticeDialog(this);
                    myDialog.setTitle(getString(R.string.notice));
                    myDialog.setContent("App ver:" + Utils.getVersion());
                    myDialog.setOnlyOkButton();
                    myDialog.show();
                }
                else {
                    String upgradeInfo = "App:" + Utils.getVersion();
                    MyNoticeDialog myDialog = new MyNoticeDialog(this);
                    myDialog.setTitle(getString(R.string.notice));
                    myDialog.setContent(upgradeInfo);
                    myDialog.setThreeButtons(getString(R.string.upgradefw), getString(R.string.stopupgrading), getString(R.string.cancel));
                    myDialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
                        @Override
                        public void onOkClicked() {
                            showUpdateFirmwareDialog();
                        }

                        @Override
                        public void onCancelClicked() {

                        }

                        @Override
                        public void onMiddleClicked() {
                            // The answer comes back through onSendCmdAnswer as command 227.
                            sendXmlCmd(227, 227, "");
                        }
                    });
                    myDialog.show();
                }
                break;
        }
    }

    /**
     * Returns null for any value other than 0 or 1.
     */
    private String getServerStatus(int serverStatus)
    {
        String statusStr = null;
        switch (serverStatus)
        {
            case 0:     statusStr = "Not connected";        break;
            case 1:     statusStr = "Connected";            break;
        }
        return statusStr;
    }
    /**
     * Values 0, 1 and 2 map to fixed text. Any other value is shown as a percentage, so 57 gives
     * "57%" and 3 gives "3%".
     */
    private String getGsmStatus(int gsmStatus) {
        String gsmStr = null;
        switch (gsmStatus) {
            case 0:
                gsmStr = "POWER OFF";
                break;
            case 1:
                gsmStr = "SIM card not ready";
                break;
            case 2:
                gsmStr = "No signal";
                break;
            default:
                gsmStr = gsmStatus + "%";
                break;
        }
        return gsmStr;
    }

    /**
     * 0 and 1 map to fixed text and anything else to a percentage; for example, 1 gives "Not
     * connect router" and 80 gives "80%".
     */
    private String getWifiStatus(int wifiStatus) {
        String wifiStr = null;
        switch (wifiStatus)
        {
            case 0: wifiStr = "POWER OFF";break;
            case 1: wifiStr = "Not connect router";break;
            default: wifiStr = wifiStatus+"%";break;
        }
        return wifiStr;
    }

    /**
     * Runs on a background thread started from the About row. It stores its results in static
     * fields of MyAppContext and returns nothing.
     */
    private void getInfo() {
        String lanIpaddr;
        // The address is copied under lanIpLock, so the rest of the method works with one value.
        // When it is null, for example after doPressMethod has switched devices, no request is
        // made.
        synchronized (MyAppContext.lanIpLock) {
            lanIpaddr = MyAppContext.lanIpaddr;
        }
        if (lanIpaddr == null) {
            return;
        }
        // A blocking call. Its answer is parsed as a JSON array whose element 1 holds the status
        // values.
        String xml = WifiIpc.TSV_C_SendXmlCommand(lanIpaddr,
                ConstantValue.IPC_PORT, 206, 206, "");
        if (xml != null) {
            try {
                // Positions 7, 6, 10, 11 and 12 of the status array are copied in that order.
                // Non-JSON text or a too-short array throws JSONException, which is caught. Any
                // fields assigned before the throw keep their new values, and the rest keep their
                // old ones.
                JSONArray array = new JSONArray(xml);
                JSONArray statusValues = array.getJSONArray(1);
                MyAppContext.wifiStatus = statusValues.getInt(7);
                MyAppContext.gsmStatus = statusValues.getInt(6);
                MyAppContext.bandFrq = statusValues.getString(10);
                MyAppContext.gsmsignal = statusValues.getInt(11);
                MyAppContext.wifisignal = statusValues.getInt(12);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers an empty result array
        if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
        {
            // Code 1 comes from the QR row. Any other code, here 0 from the add row, opens the
            // scanner.
            if (requestCode == 1)
                startActivity(new Intent(this,ShowQrCodeActivity.class));
            else
                doAddDeviceByQR();
        }else {
            MyAppContext.makeToast(R.string.permissiondenied);
        }
    }

    @SuppressWarnings("deprecation")
    protected void doSwitchDevice() {
        // Builds the device-choice dialog from the current device list. It then registers this
        // activity as the CallbackUtil callback, whose doPressMethod and doLongPressMethod this
        // class implements.
        List<String> list = MyAppContext.getInstance().getDeviceList();
        MyAlertDialogAdapter mAdapter = new MyAlertDialogAdapter(this, list);
        switchDeviceDialog = new MyAlertDialog(this);
        switchDeviceDialog.setAdapter(mAdapter);
        mBridge = CallbackUtil.getInstance();
        mBridge.setOnMethodCallback(this);
    }

    protected void doAddDeviceByQR() {
        // The scan result returns to onActivityResult under SCAN_QR_ACTIVITY_RESULT.
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, SCAN_QR_ACTIVITY_RESULT);
    }

    /**
     * 切换设备
     */
    @Override
    public void doPressMethod(int index) {
        // The index is the pressed row's position. A null node leaves the current device
        // unchanged, and the dialog is dismissed in either case.
        DeviceNode mNode = MyAppContext.getInstance().getNodeByIndex(index);
        if (mNode != null) {
            if (MyAppContext.getInstance().setCurrentNode(mNode.getGUID())) {
                // Clearing the LAN address only after a successful switch makes getInfo skip its
                // request until an address is set again.
                MyAppContext.lanIpaddr = null;
            }
        }

        switchDeviceDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful scans are handled. Cancelled scans and other request codes fall through
        // with nothing done.
        if (requestCode == SCAN_QR_ACTIVITY_RESULT && resultCode == RESULT_OK) {
            Log.i("SettingActivity", "get qrcode:" + data.getExtras().getString("result"));
            super.onActivityResult(requestCode, resultCode, data);
            scanResult = data.getExtras().getString("result");
            // All spaces are removed before binding, so a scanned "AB 12 CD" is bound as "AB12CD".
            onBindDev(scanResult.replaceAll(" ", ""));
        }
    }

    private void onBindDev(String deviceId) {
        timeoutText = getString(R.string.timeout);
        // The 5000 ms dialog timeout matches the 5000 passed to TSV_C_BindDeviceToUser. If it
        // fires first, the timeout text is shown as a toast and the dialog is dismissed.
        progressDialog = MyProgressDialog.createProgressDialog(this, false, 5000L, new MyProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(MyProgressDialog dlg) {
                if (dlg != null) {
                    Toast.makeText(SettingActivity.this,
                            timeoutText, Toast.LENGTH_SHORT).show();
                    dlg.dismiss();
                }
            }
        });
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // When there is no server connection, the thread ends without posting, so the
                // progress dialog stays until its timeout fires.
                if (!MyAppContext.isConnectedToServer(true))
                    return;
                int ret = clientJNI.TSV_C_BindDeviceToUser(appcontext.hLoginId,
                        deviceId, appcontext.getLoginUserId(),
                        1, 5000);
                String returnStr = null;
                // The return string is fetched only for 0, 0xE110 and 0xE113; for every other code
                // it stays null. The handler reads it as device XML for 0 and appends it to the
                // toast for 0xE110.
                if(ret == 0 || ret == 0xE110 || ret == 0xE113) {
                    returnStr = clientJNI.TSV_C_GetBindReturnStr();
                }

                progressDialog.dismiss();
                // The bind code travels in arg1 and the return string under "returnStr", which the
                // ON_BIND_DEVICE case reads back.
                Message msg = new Message();
                msg.what = ON_BIND_DEVICE;
                msg.arg1 = ret;
                Bundle data = new Bundle();
                Log.i("BINDDEV", "RETURN STR="+returnStr);
                data.putString("returnStr", returnStr);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onSendCmdAnswer(int code, String DevID, String xmlContent, short cmdId, short cmdGSN) {
        // For commands 226 and 227, a code of 0 counts as success and any other code as failure.
        // Answers to other commands are ignored.
        switch (cmdId) {
            case 226:
                if (code == 0)
                    handler.sendEmptyMessage(REQUEST_UPGRADE_OK);
                else
                    handler.sendEmptyMessage(REQUEST_UPGRADE_NG);
                break;
            case 227:
                if (code == 0)
                    handler.sendEmptyMessage(CANCEL_UPGRADE_OK);
                else
                    handler.sendEmptyMessage(CANCEL_UPGRADE_NG);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case ON_BIND_DEVICE:
                // The dialog may already be dismissed by the bind thread or by its timeout.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Bundle data = msg.getData();
                String returnStr = data.getString("returnStr");
                int bindCode = msg.arg1;
                String toast = null;
                // On code 0, returnStr is parsed as a single device's XML. If parsing yields null,
                // the case breaks without showing any message.
                if (bindCode == 0) {
                    ByteArrayInputStream xmlBuffer = new ByteArrayInputStream(returnStr.getBytes());
                    XmlParserBySax xmlParser=new XmlParserBySax();
                    DeviceNode node = xmlParser.parseOneDeviceXml(xmlBuffer);
                    if (node == null) {
                        break;
                    } else {
                        // The new node is added and its group refreshed. It becomes the current
                        // device only when none is selected, so binding never switches away from a
                        // device already in use.
                        appcontext.addNodeToDevList(node);
                        appcontext.refreshGroup(node.getGUID());
                        if (appcontext.getCurrentNode() == null) {
                            appcontext.setCurrentNode(node.getGUID());
                        }
                        toast = getString(R.string.toast_bind_ok_admin);
                    }
                } else if (0xE110 == bindCode) {
                    toast = getString(R.string.toast_bind_fail_alreadybind) + returnStr;
                } else if (0xE111 == bindCode) {
                    toast = getString(R.string.toast_bind_fai_wrongdevid);
                } else {
                    toast = getString(R.string.toast_bind_ng) + "code:" + bindCode;
                }
                Utils.showMessage(this, toast);
                break;
            case ON_MODIFY_NICKNAME:
                // Reached after a rename, passed as the reply code to ModifyDeviceName in
                // onTextSet. Rebuilding the adapter from a fresh list shows the new name.
                List<String> list = MyAppContext.getInstance().getDeviceList();
                MyAlertDialogAdapter mAdapter = new MyAlertDialogAdapter(SettingActivity.this, list);
                switchDeviceDialog.setAdapter(mAdapter);
                break;
            case REQUEST_UPGRADE_OK:
                dismissProcess();
                MyAppContext.makeToast(R.string.ok);
                break;
            case REQUEST_UPGRADE_NG:
                dismissProcess();
                MyAppContext.makeToast(R.string.fail);
                break;
            case CANCEL_UPGRADE_OK:
                dismissProcess();
                MyAppContext.makeToast(R.string.ok);
                break;
            case CANCEL_UPGRADE_NG:
                dismissProcess();
                MyAppContext.makeToast(R.string.fail);
                break;
            case MSG_HOST_UPGRADING: {
                // The index, percent and error code are unpacked exactly as the upgrade listener
                // in onCreate packed them.
                int index = msg.arg1;
                int percent = msg.arg2;
                Bundle bundle = msg.getData();
                int errcode = bundle.getInt("upgrade_status");
                int[] ids = new int[]{R.string.upgradefw,R.string.upgradevocie,R.string.upgradegprs,
                        R.string.resdata,R.string.fontdata,R.string.sensordata};
                // Only indexes 0 to 5 have a label, and any other index is dropped silently.
                if (index < 0 || index >= ids.length) break;
                // Error code 0 shows a progress toast; for example, index 0 with percent 40 shows
                // the upgradefw label followed by " : 40%". Codes 1 and 2 show a failure message,
                // 3 shows done and 4 shows already newest. Any other code shows nothing.
                if (errcode == 0)
                    MyAppContext.makeToast(getString(ids[index])+" : "+percent+"%");
                else if (errcode == 1)
                    Utils.showMessage(this, getString(ids[index])+getString(R.string.fail));
                else if (errcode == 2)
                    Utils.showMessage(this, getString(ids[index])+getString(R.string.fail));
                else if (errcode == 3)
                    Utils.showMessage(this, getString(ids[index])+getString(R.string.done));
                else if (errcode == 4)
                    Utils.showMessage(this, getString(ids[index])+getString(R.string.already_newest));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTextSet(int id, String content) {
        switch (id) {
            case TXP_CHANGE_DEV_NAME:
                // A name is accepted only when StringFilter returns it unchanged. If the filter
                // alters the input, the strings differ, a toast is shown and no rename is sent.
                String respWords = TsvUtil.StringFilter(content);
                if (respWords.equals(content)) {
                    MyAppContext.getInstance().ModifyDeviceName(
                            toChangeDeviceId, content, this.handler,
                            ON_MODIFY_NICKNAME);
                } else {
                    MyAppContext.makeToast(R.string.string_no_special_char);
                }
                break;
            case TXP_SETUPSERVER:
                // The entered text is passed on as typed, with no filtering.
                MyAppContext.getInstance().syncRelayServer(content);
                break;
        }
    }

    @Override
    public void doLongPressMethod(int index) {
        // A long press on a device row opens the rename dialog filled with the device's current
        // name. A row without a node is ignored.
        DeviceNode mNode = MyAppContext.getInstance().getNodeByIndex(index);
        if (mNode == null)
            return;
        // Stored for onTextSet, which receives only the dialog id and the text.
        toChangeDeviceId = mNode.getGUID();
        MyTextEntryDialog changeNameDialog = new MyTextEntryDialog(this, TXP_CHANGE_DEV_NAME, getString(R.string.name_device),
                mNode.getDeviceName());
        changeNameDialog.setOnTextSetListener(this);
        changeNameDialog.show();
    }

    private void showUpdateFirmwareDialog() {
        // Adds a second confirmation before any upgrade command is sent. Only Confirm sends 226,
        // and its answer arrives in onSendCmdAnswer.
        MyNoticeDialog myDialog = new MyNoticeDialog(this);
        myDialog.setButtonText(getString(R.string.confirm), getString(R.string.cancel));
        myDialog.setTitle(getString(R.string.notice));
        myDialog.setContent(getString(R.string.confirm_to_udate_firmware));
        myDialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
            @Override
            public void onOkClicked() {
                sendXmlCmd(226, 226, "");
            }

            @Override
            public void onCancelClicked() {

            }

            @Override
            public void onMiddleClicked() {

            }
        });
        myDialog.show();
    }

    private void showDebugDialog(){
        // Reached only by a long press on the About row. Both buttons send command 122 with the
        // same payload, except that its last element is 1 for Confirm and 0 for Cancel.
        MyNoticeDialog myDialog = new MyNoticeDialog(this);
        myDialog.setButtonText(getString(R.string.confirm), getString(R.string.cancel));
        myDialog.setTitle(getString(R.string.notice));
        myDialog.setContent(getString(R.string.confirm_to_debuggateway));
        myDialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
            @Override
            public void onOkClicked() {
                sendXmlCmd(122, 122, "[122,[\""+Constant.SERVER_ADDR+"\",911,-1,0,1]]");
            }

            @Override
            public void onCancelClicked() {
                sendXmlCmd(122, 122, "[122,[\""+Constant.SERVER_ADDR+"\",911,-1,0,0]]");
            }

            @Override
            public void onMiddleClicked() {

            }
        });
        myDialog.show();
    }

    @Override
    public boolean onLongClick(View v) {
        // fl_about is the only view given this listener in onCreate.
        switch (v.getId())
        {
            case R.id.fl_about:
                showDebugDialog();
                break;
        }
        // Returning true consumes the long press, so lifting the finger delivers no onClick for
        // fl_about.
        return true;
    }
}
