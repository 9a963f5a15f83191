/*
 * Shows the sensors (zones) of the currently selected device in a list, loads them from a local
 * database, and keeps that copy in step with the device through commands sent with sendXmlCmd. A
 * refresh first asks the device for its data CRC; if it differs from the CRC stored after the last
 * sync, the list is cleared and fetched in pages of PAGE_SIZE, and only after the final page are
 * the new CRC and the sensor rows saved locally. Answers arrive in onSendCmdAnswer, which only
 * posts message codes, and onHandleMessage then updates the list, database and toasts, with the
 * fields tmpdevlist, newCrc and mToDelIndex carrying data between the two. Long-pressing a row
 * offers deleting one sensor or all of them; adding and editing happen in
 * SubDetectorSettingActivity, after which the list is reloaded from the database.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.adapters.AreaListViewAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import tsvClient.pkg.clientJNI;

public class ZoneAttrFragment extends BaseFragment implements View.OnClickListener, clientJNI.IDispatchTextAnswerListener, AdapterView.OnItemClickListener, MyListView.OnLoadListener, AdapterView.OnItemLongClickListener, MyNoticeDialog.IOnResultListener {
    /**
     * Message code posted after a delete-all succeeds; handling it restarts the CRC check so the
     * list is rebuilt from the device.
     */
    private static final int NEED_REFRESH = 17;
    MyAppContext appcontext;
    /**
     * Last page parsed in onSendCmdAnswer and read by onHandleMessage; the next page is requested
     * only after the handler has appended this one, so it is not overwritten before use.
     */
    List<DeviceSensor> tmpdevlist;
    /**
     * Row chosen by the long press, read when the user confirms the single delete in the dialog
     * callback.
     */
    private int todelete_index;
    /**
     * Number of sensors asked for per request; it is also given to the list view as its page size.
     */
    static final int PAGE_SIZE = 10;
    MyProgressDialog progressdialog;
    LinearLayout zoneattr_layout;
    TextView tv_add;
    MyListView arealist = null;
    AreaListViewAdapter adapter;
    /**
     * CRC saved after the last finished sync, read back from SqlFeatureValue on each check.
     */
    private String lastCrc = null;
    /**
     * CRC reported by the device, kept until the final page arrives so that it is saved only
     * together with a complete list.
     */
    private String newCrc = null;
    /**
     * Working list shown through the adapter; list row positions are indexes into it.
     */
    private List<DeviceSensor> devList = new ArrayList<DeviceSensor>();

    private static final int START_SYNC_DEVLIST = 10;
    private static final int SYNC_DEVLIST_DONE = 11;
    private static final int SYNC_DEVLIST_ING = 12;
    private static final int NO_NEED_SYNC = 13;
    private static final int OPERATION_FAIL = 14;
    private static final int OPERATION_OK = 15;
    private static final int OPERATION_FAIL_FORMAT_ERR = 16;
    private static final int DELETE_OK = 18;
    private static final int DELETE_FAIL_REASON = 19;
    private static final int LAN_MESSAGE = 20;
    private MyNoticeDialog dialog_notice;
    private static final int REQUEST_CODE_EDIT_SENSOR = 1;
    private static final int REQUEST_CODE_ADD_SENSOR = 2;
    /**
     * Set while the add screen is open so a new-zone notice still shows while the fragment is
     * paused; onResume clears it.
     */
    boolean isInAddnewActivity = false;
    List<DeviceSensor> loadingData = null;
    /**
     * GUID of the node loaded by initDeviceList; sync and delete write rows under this id, so
     * initDeviceList has to run before them.
     */
    private String cur_device_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created up front so showNoticeDialog reuses one dialog instead of building a new one for
        // each notice.
        dialog_notice = new MyNoticeDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        zoneattr_layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.zone_attribution_layout, null);
        arealist = (MyListView) zoneattr_layout.findViewById(R.id.lv_arealist);
        tv_add = (TextView) zoneattr_layout.findViewById(R.id.addnew);
        tv_add.setOnClickListener(this);
        arealist.setRefreshEnable(false);
        adapter = new AreaListViewAdapter(getActivity());

        arealist.setPageSize(PAGE_SIZE);
        arealist.setOnItemClickListener(this);
        arealist.setOnItemLongClickListener(this);
        arealist.setAdapter(adapter);
        arealist.setOnLoadListener(this);
        return zoneattr_layout;
    }

    /**
     * Replaces the adapter and rebinds it to the list; does nothing once the fragment has no
     * activity.
     */
    private void initAdapter() {
        if (getActivity() == null)
            return;
        adapter = new AreaListViewAdapter(getActivity());
        arealist.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Fills the list from the local database only, without contacting the device; returns with no
     * change when no node is selected and shows a failure toast when the fragment is detached.
     */
    public void initDeviceList() {
        if (MyAppContext.getInstance().getCurrentNode() == null)
        {
            return;
        }
        cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
        if (getActivity() == null) {
            MyAppContext.makeToast(MyAppContext.getInstance().getString(R.string.sensorlist) + MyAppContext.getInstance().getString(R.string.fail));
            return;
        }
        SqlSensor sqlsensor = new SqlSensor(MyAppContext.getInstance(), MyAppContext.getInstance().getLoginUserId());
        devList = sqlsensor.getSensors(cur_device_id);
        Log.i("sql", "initDeviceList devList.size=" + devList.size());
        if (adapter == null)
            initAdapter();
        adapter.setData(devList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts every refresh: the answer, handled under E_tsv_getUserDataCrc, decides between
     * NO_NEED_SYNC and a full paged sync.
     */
    public void askSensorListCrc() {
        sendXmlCmd(ConstantValue.E_tsv_getUserDataCrc, ConstantValue.E_tsv_getUserDataCrc, "");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Coming back from the add screen ends the period in which new-zone notices show even
        // while paused.
        isInAddnewActivity = false;
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addnew:
                if (MyAppContext.getInstance().getCurrentNode() == null) {
                    MyAppContext.makeToast(R.string.no_device);
                    return;
                }

                //进入子机配置界面
                if (getActivity() == null)
                    return;
                Intent intent = new Intent(getActivity(), SubDetectorSettingActivity.class);
                // Index -1 with device 0 opens the settings screen for a new sensor instead of an
                // existing row.
                intent.putExtra("detectorDataIndex", -1);
                intent.putExtra("defaultDevice", 0);
                startActivityForResult(intent, REQUEST_CODE_ADD_SENSOR);
                isInAddnewActivity = true;
                break;
        }
    }

    /**
     * Row awaiting a delete answer; DELETE_OK removes this row, so a second delete sent before the
     * first answer replaces it.
     */
    private int mToDelIndex = -1;

    /**
     * Sends the delete for the sensor's zone number, not its row position; the list and database
     * change only in DELETE_OK, after the device accepts. The returned value is always 0.
     */
    private int deleteSensor(int index) {
        int ret = 0;
        mToDelIndex = index;
        sendXmlCmd(ConstantValue.E_tsv_delSensor, ConstantValue.E_tsv_delSensor, JsonParserAreaList.buildDeleteArea(ConstantValue.E_tsv_delSensor, getZoneNumberByIndex(index)));

        return ret;
    }

    /**
     * Maps a row to the zone number the device uses, the sensor's index field; a row outside
     * devList yields 0.
     */
    private int getZoneNumberByIndex(int index) {
        if (index < devList.size() && index >= 0)
            return devList.get(index).index;
        return 0;
    }

    private void showDeleteError(final int reason, String reasonContent) {
        if (getActivity() == null)
            return;

        final MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
        dialog.setTitle(this.getResources().getString(R.string.confirm));
        dialog.setOnlyOkButton();
        dialog.setContent(reasonContent);
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                // Only reason 1 leads to a resync after OK; any other reason just closes the
                // notice.
                if (reason == 1)// 列表需同步
                    askSensorListCrc();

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

    /**
     * Indexes are 1-based and inclusive, so the first page is 1 to 10.
     */
    private void askSensorList(int startIndex, int endIndex) {
        sendXmlCmd(ConstantValue.E_tsv_getarealist, ConstantValue.E_tsv_getarealist, JsonParserAreaList.buildAskArea(ConstantValue.E_tsv_getarealist, startIndex, endIndex));
        Log.i("json", "askSensorList==");

    }

    private void sendDelAllSensor() {
        sendXmlCmd(ConstantValue.E_SRV_DEL_ALL_SENSOR, ConstantValue.E_SRV_DEL_ALL_SENSOR, "");
    }

    /**
     * Asks a second confirmation before the delete-all command; the local list is not cleared here
     * but rebuilt through NEED_REFRESH once the device reports success.
     */
    private void deleteAllSensor() {
        if (getActivity() == null)
            return;

        final MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
        dialog.setTitle(this.getResources().getString(R.string.title_areyousure));
        dialog.setContent(this.getResources().getString(R.string.content_delete_sensor));
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                sendDelAllSensor();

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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("ZoneAttrFragment", "onItemClick");
        // Positions at or past the adapter's count are not sensor rows and are ignored.
        if (position >= adapter.getCount()) {
            return;
        }
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), SubDetectorSettingActivity.class);
        // The row position is passed as the index of the sensor to edit.
        intent.putExtra("detectorDataIndex", position);
        startActivityForResult(intent, REQUEST_CODE_EDIT_SENSOR);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Out-of-range positions are consumed without showing a dialog.
        if (position >= devList.size() || position < 0)
            return true;
        if (getActivity() == null)
            return true;
        final MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
        dialog.setTitle(this.getResources().getString(R.string.title_areyousure));
        dialog.setContent(this.getResources().getString(R.string.content_delete_sensor));
        dialog.setThreeButtons(this.getResources().getString(R.string.confirm), this.getResources().getString(R.string.deleteall), this.getResources().getString(R.string.cancel));
        // Stored in a field because the dialog callback runs later, after the user chooses.
        todelete_index = position;
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                deleteSensor(todelete_index);

            }

            @Override
            public void onMiddleClicked() {
                deleteAllSensor();


            }

            @Override
            public void onCancelClicked() {

            }
        });
        dialog.show();
        // Returning true consumes the long press so it does not also trigger onItemClick.
        return true;
    }

    /**
     * Packs a zone change reported over the local network into a LAN_MESSAGE so it is handled in
     * onHandleMessage; only the cmd value is read there.
     */
    public void notifyZoneListChanged(int cmd,String deviceId,int zoneNo,String zoneName,int zoneType) {
        Message msg = new Message();
        msg.what = LAN_MESSAGE;
        Bundle data = new Bundle();
        data.putInt("cmd",cmd);
        data.putString("zoneName",zoneName);
        data.putInt("zoneNo",zoneNo);
        data.putString("deviceId",deviceId);
        data.putInt("zoneType",zoneType);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onOkClicked() {
        askSensorListCrc();
    }

    @Override
    public void onMiddleClicked() {

    }

    @Override
    public void onCancelClicked() {

    }

    @Override
    public void onSendCmdAnswer(int errCode, String deviceId, String answer, short mainCmd, short subCmd) {
        switch (mainCmd) {
            case ConstantValue.E_tsv_getarealist:
                if (errCode == 0) {
                    JsonParserPeripheralList parser = new JsonParserPeripheralList();
                    try {
                        tmpdevlist = parser.parserPeripheralList(answer);
                        int sumCount = parser.getSumCount();// 总数
                        int start = parser.getStartIndex();// 从几开始
                        int resultSize = parser.getCount();// 返回了几个
                        Log.i("json", "size=" + tmpdevlist.size());
                        // Example with 23 sensors: start 1 and 10 results give 11 < 24, so 11 to
                        // 20 is asked next; start 11 gives 21 < 24, asking 21 to 30; start 21 with
                        // 3 results gives 24, not below 24, so the sync is done.
                        if (start + resultSize < sumCount + 1) {
                            Message msg = new Message();
                            msg.what = SYNC_DEVLIST_ING;
                            msg.arg1 = sumCount;
                            // arg2 is the 1-based index of the first sensor not yet received.
                            msg.arg2 = start + resultSize;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
                    }

                } else {
                    Message msg = new Message();
                    msg.what = OPERATION_FAIL;
                    msg.arg1 = errCode;
                    handler.sendMessage(msg);
                }

                break;
            case ConstantValue.E_tsv_getUserDataCrc:
                if (errCode == 0) {
                    JsonParserPeripheralList parser = new JsonParserPeripheralList();
                    newCrc = parser.parserCrc(answer, 0);
                    // Local CRC stored for the current node's GUID at the last finished sync.
                    lastCrc = new SqlFeatureValue(MyAppContext.getInstance(), MyAppContext.getInstance().getLoginUserId()).getValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.SENSOR_VALUE);
                    Log.i("json", "lastcrc=" + lastCrc + " newCrc=" + newCrc);
                    // A CRC missing from the answer is reported like a failed command, with 0 in
                    // arg1.
                    if (newCrc == null) {
                        Message msg = new Message();
                        msg.what = OPERATION_FAIL;
                        msg.arg1 = errCode;
                        handler.sendMessage(msg);
                    } else if (lastCrc.equalsIgnoreCase(newCrc) && !lastCrc.equals("")) {
                        handler.sendEmptyMessage(NO_NEED_SYNC);
                    } else {
                        handler.sendEmptyMessage(START_SYNC_DEVLIST);
                        Log.i("json", "START_SYNC_DEVLIST=======");
                    }
                } else {
                    Message msg = new Message();
                    msg.what = OPERATION_FAIL;
                    msg.arg1 = errCode;
                    handler.sendMessage(msg);
                }

                break;
            case ConstantValue.E_tsv_delSensor:
            {
                if (errCode == 0) {
                    Message msg = new Message();
                    msg.what = DELETE_OK;
                    // An accepted command can still carry a refusal: an answer starting with
                    // "error[" is turned into a JSON array and parsed into an OperationError whose
                    // message and reason go to DELETE_FAIL_REASON.
                    if (answer != null && answer.startsWith("error[")) {
                        answer = answer.replace("error[", "[");
                        try {
                            msg.what = DELETE_FAIL_REASON;
                            OperationError error = JsonParserError.getErrMessage(answer);
                            Bundle data = new Bundle();
                            data.putString("message", error.toString());
                            data.putInt("reason", error.nReason);
                            data.putInt("type", error.nType);
                            data.putInt("index", error.nNumber);
                            msg.setData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(OPERATION_FAIL);
                }
            }
            break;
            case ConstantValue.E_SRV_DEL_ALL_SENSOR: {
                if (errCode == 0) {
                    // On success the list is re-synced from the device through NEED_REFRESH rather
                    // than cleared locally.
                    handler.sendEmptyMessage(NEED_REFRESH);
                } else {
                    handler.sendEmptyMessage(OPERATION_FAIL);
                }
            }
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case NEED_REFRESH: {
                askSensorListCrc();
            }
            break;
            case START_SYNC_DEVLIST:
                // The list is emptied before the first page so the pages appended by
                // SYNC_DEVLIST_ING and SYNC_DEVLIST_DONE make up the whole list.
                devList.clear();
                adapter.notifyDataSetChanged();
                MyAppContext.makeToast(R.string.needsyncdevicelist);
                Log.i("json", "START_SYNC_ sensor LIST********");
                askSensorList(1, PAGE_SIZE);
                break;
            case SYNC_DEVLIST_DONE:
                arealist.onLoadComplete();
                arealist.setResultSize(1);// 只要设置1就可以了
                // The final page is appended first, then the CRC and the sensor rows are written,
                // so the stored CRC belongs to the stored rows.
                devList.addAll(tmpdevlist);
                adapter.setData(devList);
                adapter.notifyDataSetChanged();
                SqlFeatureValue sqlFeature = new SqlFeatureValue(MyAppContext.getInstance(), MyAppContext.getInstance().getLoginUserId());
                sqlFeature.updateValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.SENSOR_VALUE, newCrc);
                SqlSensor sqldev = new SqlSensor(MyAppContext.getInstance(), MyAppContext.getInstance().getLoginUserId());
                // Rows are stored under cur_device_id, the id initDeviceList loaded, while the CRC
                // above is keyed by the current node's GUID at this moment.
                sqldev.resetSensors(devList, cur_device_id);
                MyAppContext.makeToast(R.string.done);
                break;

            case SYNC_DEVLIST_ING:
                devList.addAll(tmpdevlist);
                adapter.notifyDataSetChanged();
                // 开始同步设备列表
                askSensorList(msg.arg2, msg.arg2 + PAGE_SIZE - 1);
                break;

            case NO_NEED_SYNC:
                arealist.onLoadComplete();
                arealist.setResultSize(1);// 只要设置1就可以了
                MyAppContext.makeToast(R.string.done);
                break;

            case OPERATION_FAIL:
                MyAppContext.makeToast(R.string.fail);
                break;
            case OPERATION_OK:
                MyAppContext.makeToast(R.string.ok);
                break;
            case OPERATION_FAIL_FORMAT_ERR:
                MyAppContext.makeToast(R.string.formaterror);
                break;
            case DELETE_OK: {
                // Leaves everything unchanged if the list no longer reaches the pending row, for
                // example after a sync emptied it.
                if (mToDelIndex >= devList.size())
                    return;
                // 刷新
                DeviceSensor dsensor = devList.get(mToDelIndex);
                // sqldev is the local declared in the SYNC_DEVLIST_DONE case; a switch block is
                // one scope, so it is visible here but must be assigned before use.
                sqldev = new SqlSensor(MyAppContext.getInstance(), MyAppContext.getInstance().getLoginUserId());
                sqldev.deleteSensor(dsensor, cur_device_id);
                devList.remove(mToDelIndex);
                adapter.notifyDataSetChanged();
            }
            break;
            case DELETE_FAIL_REASON:
                // The parsed error text is shown, and its reason decides what OK does in
                // showDeleteError.
                showDeleteError(msg.getData().getInt("reason"), msg.getData().getString("message"));
                break;
            case LAN_MESSAGE:
                if (msg.getData().getInt("cmd") == ConstantValue.Device_Cmd_NewZone) {//添加子机
                    // New-zone notices show unless isPaused is set, and always while the add
                    // screen this fragment opened is active.
                    if (!isPaused || isInAddnewActivity) {
                        showNoticeDialog();
                    }
                }
                break;
        }
    }

    private void showNoticeDialog() {
        // Builds the dialog only if it is missing and a context exists; with neither, the notice
        // is dropped.
        if (dialog_notice == null && getContext() != null) {
            dialog_notice = new MyNoticeDialog(getContext());
        }
        if (dialog_notice == null)
            return;
        dialog_notice.setTitle(getString(R.string.notice));
        dialog_notice.setContent(getString(R.string.notice_new_zone));
        // The listener is set on every show, so OK always starts a fresh CRC check.
        dialog_notice.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
            @Override
            public void onOkClicked() {
                askSensorListCrc();
            }

            @Override
            public void onMiddleClicked() {
            }

            @Override
            public void onCancelClicked() {
            }
        });
        dialog_notice.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes reload the list from the database whatever the result code, so the
        // list shows the stored rows after either screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_SENSOR:
                SqlSensor sqlSensor = new SqlSensor(getContext(), MyAppContext.getInstance().getLoginUserId());
                devList = sqlSensor.getSensors(cur_device_id);
                adapter.setData(devList);
                adapter.notifyDataSetChanged();
                break;
            case REQUEST_CODE_ADD_SENSOR:
                SqlSensor sqlSensor1 = new SqlSensor(getContext(), MyAppContext.getInstance().getLoginUserId());
                devList = sqlSensor1.getSensors(cur_device_id);
                adapter.setData(devList);
                adapter.notifyDataSetChanged();
                break;
        }
    }
}
