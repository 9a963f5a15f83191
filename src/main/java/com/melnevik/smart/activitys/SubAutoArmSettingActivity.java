/*
 * Reads and writes the current device's automatic arm/disarm timers: command 115 fetches the list
 * into the adapter, and command 109 sends the edited list back. When a LAN address is known,
 * IPC_DispatchText sends the command on a worker thread. Otherwise MyAppContext.DispatchText sends
 * it, and the reply arrives through onDispatchTextAnswer, which is registered in onCreate and
 * removed in onDestroy. Both paths post a message with what=0, arg2=command type and arg1=status
 * (0 for success) to MyHandler. On the main thread, MyHandler shows a toast, dismisses the
 * progress dialog and refreshes the list. The timers field is set on the reply thread and read on
 * the main thread after the message arrives.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.adapters.AutoArmDisarmListViewAdapter;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class SubAutoArmSettingActivity extends BaseActivity implements
        View.OnClickListener, clientJNI.IDispatchTextAnswerListener {

    /**
     * Application singleton giving the current device node and the shared LAN address.
     */
    MyAppContext appcontext = null;
    Context context = null;
    MyProgressDialog progressdialog;
    /**
     * Created in onCreate on the main thread, so the reply and worker threads hand their results
     * to the main thread through it.
     */
    MyHandler handler = null;
    private TextView tv_backtolast = null;
    private TextView tv_save = null;
    private MyListView lv_timers = null;
    private AutoArmDisarmListViewAdapter adapter = null;
    /**
     * Stays null until a 115 reply parses, and updateView skips the adapter while it is null.
     */
    private List<AlarmCenterConfig.Timeralm> timers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appcontext = MyAppContext.getInstance();
        context = this;
        setContentView(R.layout.auto_arm_disarm_layout);
        tv_backtolast = (TextView) findViewById(R.id.backtolast);
        tv_save = (TextView) findViewById(R.id.save);
        lv_timers = (MyListView) findViewById(R.id.lv_autoarm);
        lv_timers.setRefreshEnable(false);
        lv_timers.setLoadEnable(false);

        // 添加监听器
        tv_backtolast.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        // Registered before the first request so that a reply to getAutoArm cannot arrive unheard;
        // onDestroy removes it again.
        clientJNI.addDispatchTextAnswerListener(this);
        handler = new MyHandler(this);

        adapter = new AutoArmDisarmListViewAdapter(this);
        lv_timers.setAdapter(adapter);
        getAutoArm();
    }

    private void updateView() {
        if (timers != null) {
            adapter.setData(timers);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clientJNI.removeDispatchTextAnswerListener(this);
    }

    /**
     * Requests the timer list with command 115 and no payload. It does nothing without a current
     * node, and shows a toast when the node reports online as "0". The progress dialog shows only
     * when sending returned 0. It times out after 8000 ms with a failure toast; otherwise
     * MyHandler dismisses it.
     */
    private void getAutoArm() {
        if (appcontext.getCurrentNode() == null)
            return;
        if (appcontext.getCurrentNode().getOnline().equals("0")) {
            MyAppContext.makeToast("Device offline");
            return;
        }
        int ret = 0;
        String lanip = null;
        // Takes a snapshot of the shared LAN address under its lock, because the IPC worker can
        // clear it at any time.
        synchronized (MyAppContext.lanIpLock) {
            lanip = MyAppContext.lanIpaddr;
        }
        if (lanip != null) {
            // IPC_DispatchText always returns 0, so on the LAN path the dialog is always shown and
            // any failure comes back later as arg1=1.
            ret = IPC_DispatchText(lanip, 115, 115, "");
        } else {
            ret = MyAppContext.DispatchText(
                    appcontext.getCurrentNode().getGUID(), 115, 115, "");
        }
        if (ret != 0) {
            Toast.makeText(MyAppContext.getInstance(),
                    getString(R.string.fail), Toast.LENGTH_SHORT).show();
        } else {
            progressdialog = MyProgressDialog.createProgressDialog(this,
                    false, 8000, new MyProgressDialog.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(MyProgressDialog dialog) {
                            if (dialog == null)
                                return;
                            Toast.makeText(MyAppContext.getInstance(),
                                    getString(R.string.fail), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
            progressdialog.setMessage("");
            progressdialog.show();
        }
    }

    /**
     * Same flow as getAutoArm, but sends command 109 with a JSON payload built from the adapter's
     * current, possibly edited, list.
     */
    private void saveParams() {
        if (appcontext.getCurrentNode() == null)
            return;
        if (appcontext.getCurrentNode().getOnline().equals("0")) {
            MyAppContext.makeToast(getString(R.string.offline));
            return;
        }
        String data = JsonParserCenterConfig.buildAutoArm(109,
                adapter.getData());
        int ret = 0;
        String lanip = null;
        synchronized (MyAppContext.lanIpLock) {
            lanip = MyAppContext.lanIpaddr;
        }
        if (lanip != null) {
            ret = IPC_DispatchText(lanip, 109, 109, data);
        } else {
            ret = MyAppContext.DispatchText(appcontext.getCurrentNode()
                    .getGUID(), 109, 109, data);
        }
        if (ret != 0) {
            Toast.makeText(MyAppContext.getInstance(),
                    getString(R.string.fail), Toast.LENGTH_SHORT).show();
        } else {
            progressdialog = MyProgressDialog.createProgressDialog(this,
                    false, 8000, new MyProgressDialog.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(MyProgressDialog dialog) {
                            if (dialog == null)
                                return;
                            Toast.makeText(MyAppContext.getInstance(),
                                    getString(R.string.fail), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
            progressdialog.setMessage("");
            progressdialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backtolast:
                finish();
                break;
            case R.id.save:
                saveParams();
                break;
            default:
                break;
        }
    }

    private static class MyHandler extends Handler {
        WeakReference<SubAutoArmSettingActivity> mActivity;

        MyHandler(SubAutoArmSettingActivity activity) {
            mActivity = new WeakReference<SubAutoArmSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SubAutoArmSettingActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // arg2 tells which command answered. For 109 the list is redrawn from the last loaded
            // timers after the save toast. For 115 it is redrawn only when parsing succeeded. Both
            // branches dismiss the dialog that getAutoArm or saveParams showed.
            switch (msg.what) {
                case 0:
                    if (msg.arg2 == 109) {
                        if (msg.arg1 == 0) {
                            Toast.makeText(theActivity,
                                    theActivity.getString(R.string.ok),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(theActivity,
                                    theActivity.getString(R.string.fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                        theActivity.progressdialog.dismiss();
                        theActivity.updateView();
                    } else if (msg.arg2 == 115) {
                        if (msg.arg1 == 0) {
                            theActivity.updateView();
                            Toast.makeText(theActivity,
                                    theActivity.getString(R.string.ok),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(theActivity,
                                    theActivity.getString(R.string.fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                        theActivity.progressdialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    @Override
    public void onDispatchTextAnswer(int retCode, String guid, String data,
            short cmdType, short cmdIndex) {
        // For 109 the device's retCode becomes the status. For 115 the status is whether the data
        // parsed. Other command types are ignored.
        if (cmdType == 109) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = retCode;
            msg.arg2 = cmdType;
            handler.sendMessage(msg);
        } else if (cmdType == 115) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg2 = cmdType;
            JsonParserCenterConfig parser = new JsonParserCenterConfig();
            try {
                timers = parser.getAutoArm(data);// 解析
                msg.arg1 = 0;
                Log.i("xml", "config:" + timers.toString());
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg1 = 1;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Always returns 0 at once, since the work runs on a new thread. That thread sends the XML
     * command to lanip on IPC_PORT and posts one message. A null or "fail" result gives arg1=1 and
     * clears the shared LAN address, so later requests go through MyAppContext.DispatchText
     * instead.
     */
    private int IPC_DispatchText(final String lanip, final int cmdType,
            final int cmdIndex, final String data) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int status = 0;
                String result = WifiIpc.TSV_C_SendXmlCommand(lanip,
                        ConstantValue.IPC_PORT,
                        cmdType,
                        cmdIndex,
                        data);
                Message msg = new Message();
                msg.what = 0;
                msg.arg2 = cmdType;
                if (result == null || result.equals("fail")) {
                    Log.i("iwtac", "TSV_C_SendXmlCommand failure");
                    synchronized (MyAppContext.lanIpLock) {
                        MyAppContext.lanIpaddr = null;
                    }
                    msg.arg1 = 1;
                } else {
                    // Only 115 carries data to parse; a parse error sets status to 1. For 109, any
                    // result other than null or "fail" counts as success.
                    if (cmdType == 115) {
                        JsonParserCenterConfig parser = new JsonParserCenterConfig();
                        try {
                            timers = parser.getAutoArm(result);
                            msg.arg1 = 0;
                            Log.i("xml", "config:" + timers.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            status = 1;
                        }
                    }
                    // Written after the branch, so this value decides arg1 and replaces the 0 set
                    // inside the try.
                    msg.arg1 = status;
                }
                handler.sendMessage(msg);
            }
        }).start();
        return 0;
    }

}
