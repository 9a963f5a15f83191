/*
 * Shows the peripheral devices attached to the currently selected host node and keeps that list in
 * step with the host. The list is first filled from the local peripheral table. A checksum request
 * then decides whether to fetch the list again in ranges of PAGE_SIZE entries. Each command answer
 * arrives in onSendCmdAnswer, is parsed there and turned into a message code, and the list, dialog
 * and database work for that code happens in onHandleMessage. Long clicks delete one device or all
 * of them, the add button either starts sensor learning on the host or opens EditDeviceActivity,
 * and item clicks open a control screen chosen by device type.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.adapters.DeviceListAdapterA;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceCap;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The activity registers itself as click, list, adapter and broadcast listener, so every callback
 * below runs on this one instance and shares its fields.
 */
public class DeviceListActivity extends BaseActivity implements View.OnClickListener, MyListView.OnLoadListener, MyListView.OnRefreshListener, DeviceListAdapterA.IOnOffClickedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TsvBroadcastReceiver.IonNewSensorDeviceListener {
    MyListView listview = null;
    /**
     * Backing list for adp. The sync and delete paths change it in place and then notify, while
     * initDeviceList and onActivityResult replace it with a fresh list read from the peripheral
     * table.
     */
    List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
    /**
     * Holds the page parsed from the latest 138 answer until onHandleMessage appends it to
     * devList. The next range is requested only after that append, so one page cannot overwrite
     * another before it is used.
     */
    List<DeviceSensor> tmpdevlist = null;
    DeviceListAdapterA adp;

    /**
     * Used both as the list view's page size and as the width of each range asked of the host, for
     * example 1..10, then 11..20.
     */
    private final int PAGE_SIZE = 10;
    private MyNoticeDialog dialog_notice;
    /**
     * lastCrc is read from the stored feature value and newCrc from the host's answer. newCrc is
     * kept until the sync completes so it can be stored then, letting the next checksum check skip
     * the fetch when nothing changed.
     */
    private String lastCrc = null;
    private String newCrc = null;
    /**
     * GUID of the current node, captured in onCreate. It keys every read and write of the
     * peripheral table here, and stays null when no node is selected.
     */
    private String cur_device_id;


    /**
     * todelete_index is set by onItemLongClick and read in the dialog callback. todelete_dev
     * records the device object actually sent for deletion, so DELETE_OK removes that object
     * rather than whatever sits at an index.
     */
    private int todelete_index;
    private DeviceSensor todelete_dev;

    boolean isRefreshing = false;

    /**
     * Wait dialog for sensor learning. onNewSensorDevice dismisses it and sets the field back to
     * null, and it acts on a successful learn only while this field is non-null.
     */
    MyNoticeDialog canceldialog;

    /**
     * Message codes posted from onSendCmdAnswer to the handler and dispatched in onHandleMessage.
     */
    private static final int START_SYNC_DEVLIST = 0;
    private static final int SYNC_DEVLIST_DONE = 1;
    private static final int SYNC_DEVLIST_ING = 2;
    private static final int NO_NEED_SYNC = 3;
    private static final int OPERATION_FAIL = 4;
    private static final int OPERATION_OK = 5;
    private static final int OPERATION_FAIL_FORMAT_ERR = 6;
    private static final int NEED_REFRESH = 7;
    private static final int DELETE_OK = 8;
    private static final int DELETE_FAIL_REASON = 9;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int ACTIVITY_CODE_EDIT_DEV = 1;
    private static final int ACTIVITY_CODE_ADD_DEV = 2;
    private static final int ACTIVITY_INFRARED_TRANSCODER = 3;
    private static final int ACTIVITY_CONTROLLER_AIRCONDITION = 4;

    private TextView tv_backtolast = null;
    private TextView tv_add = null;
    private TextView tv_scene = null;
    private TextView tv_ifttt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_relay_relevant);
        dialog_notice = new MyNoticeDialog(this);
        tv_backtolast = (TextView) findViewById(R.id.backtolast);
        tv_add = (TextView) findViewById(R.id.addnew);
        tv_scene = (TextView) findViewById(R.id.tv_sceneenter);
        tv_ifttt = (TextView) findViewById(R.id.tv_ifttt);

        tv_backtolast.setOnClickListener(this);
        tv_ifttt.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_scene.setOnClickListener(this);
        listview = (MyListView) findViewById(R.id.lv_devicelist);
        listview.setPageSize(PAGE_SIZE);
        listview.setOnLoadListener(this);
        // Pull-to-refresh is turned off. The list is brought up to date through the checksum
        // request instead.
        listview.setRefreshEnable(false);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);

        // Without a current node, cur_device_id stays null and initDeviceList returns early, so no
        // adapter is set on the list.
        if (MyAppContext.getInstance().getCurrentNode() != null)
            cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();

        // The listener is cleared again in onDestroy, so learning results stop reaching this
        // activity once it is destroyed.
        TsvBroadcastReceiver.setNewSensorDeviceListener(this);

        initDeviceList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TsvBroadcastReceiver.setNewSensorDeviceListener(null);
    }

    /**
     * Shows the cached peripherals at once, then asks the host for its list checksum. The answer
     * decides in onSendCmdAnswer whether the cached entries are replaced by a paged fetch.
     */
    private void initDeviceList() {
        if (MyAppContext.getInstance().getCurrentNode() == null)
            return;

        devList = new SqlPeripheral(this, MyAppContext.getInstance()
                .getLoginUserId()).getPeripherals(cur_device_id);
        adp = new DeviceListAdapterA(this);
        adp.setData(devList);
        adp.setOnOffClickedListener(this);
        listview.setAdapter(adp);

        askDeviceListCrc();
    }

    /**
     * Command 160 has an empty body. Besides startup, this is the path used after delete-all
     * succeeds, after a sensor is learned, and after a delete error with reason 1.
     */
    void askDeviceListCrc() {
        sendXmlCmd(160, 160, "");
    }

    /**
     * The first request is 1..PAGE_SIZE, and each later one starts at the previous start plus
     * count. Ranges are therefore 1-based and PAGE_SIZE entries wide. The answer comes back under
     * command 138.
     */
    private void askDeviceList(int start, int end) {
        String json = JsonParserPeripheralList.buildAskPeripheralList(138, start, end);
        sendXmlCmd(138, 138, json);
    }

    /**
     * The answer to 163 posts OPERATION_OK whatever its result.
     */
    private void cancelLearning() {
        sendXmlCmd(163, 163, "");
    }

    /**
     * The single button is labelled cancel but is wired as the OK action, so pressing it sends the
     * cancel-learning command. The dialog is kept in canceldialog so onNewSensorDevice can close
     * it.
     */
    private void showWaitDialog() {
        canceldialog = new MyNoticeDialog(this);

        canceldialog.setTitle(getString(R.string.confirm));
        canceldialog.setContent(getString(R.string.islearningsensor));
        canceldialog.setOnlyOkButton();
        canceldialog.setButtonText(getString(R.string.cancel), "");
        canceldialog
                .setOnResultGet(new MyNoticeDialog.IOnResultListener() {

                    @Override
                    public void onOkClicked() {
                        cancelLearning();
                    }

                    @Override
                    public void onMiddleClicked() {

                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
        canceldialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backtolast:
                finish();
                break;
            case R.id.addnew:
                HostDatabase database = new HostDatabase();
                if (MyAppContext.getInstance().getCurrentNode() == null) {
                    MyAppContext.makeToast(R.string.no_device);
                    return;
                }
                if (!MyAppContext.getInstance().getCurrentNode().isOnline()) {
                    MyAppContext.makeToast(R.string.offline);
                    return;
                }

                HostInfo host = null;
                // The host record is looked up by the node GUID with double quotes removed. A
                // record with a non-zero radio type uses learning for 2.4 GHz or 868 MHz hardware
                // and manual entry otherwise. A record with radio type zero uses learning only for
                // one product type string. Anything else, including a missing record, opens
                // EditDeviceActivity in add mode.
                host = database.getHostRecord(this, MyAppContext.getInstance().getCurrentNode().getGUID().replaceAll("\"", ""));
                if (host != null && host.getRf_type() != 0) {
                    DeviceCap deviceCap = new DeviceCap(host.getRf_type());
                    if (deviceCap.has2DOT4G() || deviceCap.has868()) {
                        // Command 157 starts learning on the host, and its answer only shows a
                        // toast. The learned device is reported later through onNewSensorDevice.
                        sendXmlCmd(157, 157, "");
                        showWaitDialog();
                    } else {
                        Intent intent = new Intent(DeviceListActivity.this, EditDeviceActivity.class);
                        intent.putExtra("mode", "ADD_MODE");
                        startActivityForResult(intent, ACTIVITY_CODE_ADD_DEV);
                    }
                } else if (host != null && host.getProduct_type().equals("TSV011-2")) {
                    sendXmlCmd(157, 157, "");
                    showWaitDialog();

                } else {
                    Intent intent = new Intent(DeviceListActivity.this, EditDeviceActivity.class);
                    intent.putExtra("mode", "ADD_MODE");
                    startActivityForResult(intent, ACTIVITY_CODE_ADD_DEV);
                }
                break;
            case R.id.tv_sceneenter:

                Intent intent = new Intent(DeviceListActivity.this, SceneListActivity.class);
                startActivity(intent);

                break;
            case R.id.tv_ifttt:
                Intent i = new Intent(DeviceListActivity.this, IfthenActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Receives command answers and does no view work itself: it parses each answer, keeps any data
     * in fields such as tmpdevlist and newCrc, and posts a message code. Failures carry the result
     * code in arg1.
     */
    @Override
    public void onSendCmdAnswer(int result, String guid, String json, short cmd,
                                short sequence) {
        switch (cmd) {
            case 137:
                if (result == 0) {
                    Message msg = new Message();
                    msg.what = OPERATION_OK;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = OPERATION_FAIL;
                    msg.arg1 = result;
                    handler.sendMessage(msg);
                }
                break;
            case 138:
                if (result == 0) {
                    JsonParserPeripheralList parser = new JsonParserPeripheralList();
                    try {
                        tmpdevlist = parser.parserPeripheralList(json);

                        int total = parser.getSumCount();
                        int start = parser.getStartIndex();
                        int count = parser.getCount();
                        Log.i("json", "size=" + tmpdevlist.size());
                        // Paging example with a total of 25. The page at start 1 with count 10
                        // gives 11 < 26, so SYNC_DEVLIST_ING asks for 11..20. Start 11 gives 21 <
                        // 26 and asks for 21..30. Start 21 with count 5 gives 26 < 26, which is
                        // false, so SYNC_DEVLIST_DONE appends the last page.
                        if (start + count < total + 1) {
                            Message msg = new Message();
                            msg.what = SYNC_DEVLIST_ING;
                            msg.arg1 = total;
                            msg.arg2 = start + count;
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
                    msg.arg1 = result;
                    handler.sendMessage(msg);
                }
                break;
            case 160:
                if (result == 0) {
                    JsonParserPeripheralList parser = new JsonParserPeripheralList();
                    // lastCrc is the value stored for this node's GUID after its last completed
                    // sync.
                    newCrc = parser.parserCrc(json, ConstantValue.E_CRC_INDEX.INDEX_DEVLIST);
                    lastCrc = new SqlFeatureValue(DeviceListActivity.this, MyAppContext.getInstance().getLoginUserId())
                            .getValue(MyAppContext.getInstance()
                                    .getCurrentNode().getGUID(), SqlFeatureValue.DEVICE_VALUE);
                    Log.i("json", "lastcrc=" + lastCrc + " newCrc="
                            + newCrc);
                    if (newCrc != null) {
                        // Only an equal, non-empty stored checksum skips the fetch, compared
                        // without regard to case. A node with an empty stored value therefore
                        // fetches. A null newCrc is reported as OPERATION_FAIL with result 0.
                        if (lastCrc.equalsIgnoreCase(newCrc) && !lastCrc.equals("")) {
                            handler.sendEmptyMessage(NO_NEED_SYNC);
                        } else {
                            handler.sendEmptyMessage(START_SYNC_DEVLIST);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = OPERATION_FAIL;
                        msg.arg1 = result;
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = OPERATION_FAIL;
                    msg.arg1 = result;
                    handler.sendMessage(msg);
                }
                break;
            case 157:
                if (result == 0) {
                    handler.sendEmptyMessage(OPERATION_OK);
                } else {
                    handler.sendEmptyMessage(OPERATION_FAIL);
                }
                break;
            case 203:
                if (result == 0) {
                    handler.sendEmptyMessage(NEED_REFRESH);
                } else {
                    Message msg = new Message();
                    msg.what = OPERATION_FAIL;
                    msg.arg1 = result;
                    handler.sendMessage(msg);
                }
                break;
            case 163:
                handler.sendEmptyMessage(OPERATION_OK);
                break;
            case 136:
            case 239:
                // Both single-delete commands share this path. A zero result can still carry an
                // error: a body starting with error[ is rewritten to a bare JSON array and parsed
                // into message, reason, type and index for DELETE_FAIL_REASON. Any other body
                // gives DELETE_OK. When json is null, no message is posted.
                if (result == 0) {
                    Message msg = new Message();
                    msg.what = DELETE_OK;
                    if (json != null) {
                        if (json.startsWith("error[")) {
                            String str = json.replace("error[", "[");
                            try {
                                // msg.what is switched before parsing, so a JSONException still
                                // posts DELETE_FAIL_REASON, with no data in its bundle.
                                msg.what = DELETE_FAIL_REASON;
                                OperationError err = JsonParserError
                                        .getErrMessage(str);
                                Bundle bundle = new Bundle();
                                bundle.putString("message", err.toString());
                                bundle.putInt("reason", err.nReason);
                                bundle.putInt("type", err.nType);
                                bundle.putInt("index", err.nNumber);
                                msg.setData(bundle);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = OPERATION_FAIL;
                    msg.arg1 = result;
                    handler.sendMessage(msg);
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Performs the list, dialog and database side of each posted code. A sync posts START, then
     * zero or more ING, then DONE, and each page is appended to devList exactly once.
     */
    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case START_SYNC_DEVLIST:
                // Clearing first drops the cached entries, so the fetched pages replace them
                // instead of being added after them.
                devList.clear();
                adp.notifyDataSetChanged();
                MyAppContext.makeToast(R.string.needsyncdevicelist);
                askDeviceList(1, PAGE_SIZE);
                break;
            case NO_NEED_SYNC:
                listview.onLoadComplete();
                listview.setResultSize(1);
                MyAppContext.makeToast(R.string.done);

                break;
            case SYNC_DEVLIST_ING:
                devList.addAll(tmpdevlist);
                adp.notifyDataSetChanged();
                // request the next page, starting where the last one ended
                askDeviceList(msg.arg2, msg.arg2 + PAGE_SIZE - 1);

                break;
            case SYNC_DEVLIST_DONE:
                listview.onLoadComplete();
                listview.setResultSize(1);
                // DONE appends the final page, then stores newCrc and replaces this node's rows in
                // the peripheral table with devList. Because the checksum is stored only here, a
                // sync that stops early leaves the old value, and the next checksum request
                // fetches again.
                devList.addAll(tmpdevlist);
                adp.notifyDataSetChanged();
                new SqlFeatureValue(DeviceListActivity.this, MyAppContext.getInstance().getLoginUserId())
                        .updateValue(MyAppContext.getInstance()
                                .getCurrentNode().getGUID(), SqlFeatureValue.DEVICE_VALUE, newCrc);
                new SqlPeripheral(DeviceListActivity.this, MyAppContext.getInstance().getLoginUserId())
                        .resetPeripherals(devList, cur_device_id);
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
            // After delete-all succeeds, the list is rebuilt through the checksum request rather
            // than cleared here.
            case NEED_REFRESH:
                askDeviceListCrc();
                break;
            case DELETE_OK:
                // todelete_dev is the device this delete was sent for. It is removed from both the
                // list and the cached table only after the host confirms the delete.
                DeviceSensor dev = todelete_dev;
                devList.remove(dev);
                new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId())
                        .deletePeripheral(dev, cur_device_id);
                adp.notifyDataSetChanged();
                break;
            case DELETE_FAIL_REASON:
                showDeleteError(msg.getData().getInt("reason"), msg
                        .getData().getString("message"));
                break;

            default:
                break;
        }
    }

    /**
     * Shown after a sensor is learned. Confirming re-runs the checksum request, so the new device
     * arrives through the normal sync and is saved with it.
     */
    private void showNoticeDialog() {
        dialog_notice.setTitle(getString(R.string.notice));
        dialog_notice.setContent(getString(R.string.notice_new_zone));
        dialog_notice
                .setOnResultGet(new MyNoticeDialog.IOnResultListener() {

                    @Override
                    public void onOkClicked() {
                        askDeviceListCrc();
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

    /**
     * Only reason 1 starts a resync when OK is pressed. Any other reason just shows the parsed
     * message.
     */
    private void showDeleteError(final int reason, String message) {
        MyNoticeDialog dialog = new MyNoticeDialog(this);
        dialog.setTitle(getString(R.string.confirm));
        dialog.setOnlyOkButton();
        dialog.setContent(message);
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                if (reason == 1)
                    askDeviceListCrc();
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
     * Opens a control screen chosen by dev.type. Types 140 to 144 go to the bidirectional screen,
     * 145 to the infrared transcoder, and 133 to the air-condition controller with the whole
     * device as an extra. All others go to the generic screen. Only the transcoder and
     * air-condition screens are started for a result, which reloads the list on return.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceSensor dev = (DeviceSensor) adp.getItem(position);
        Log.i("devicelist", "onItemClick pos=" + position + " dev="
                + dev);
        if (null == dev) {
            return;
        }
        if (dev.type == 140 || dev.type == 141 ||
                dev.type == 142 || dev.type == 143 ||
                dev.type == 144) {
            Intent intent = new Intent(DeviceListActivity.this,
                    FitDeviceTypeBidirectionalActivity.class);
            intent.putExtra("devicetype", dev.type);
            // The layout extra comes from the shared device type list, looked up by both type and
            // subType.
            intent.putExtra("devicelayout", MyAppContext.device_type_list
                    .getLayoutType(dev.type, dev.subType));
            intent.putExtra("deviceid", dev.index);
            intent.putExtra("devicename", dev.name);

            startActivity(intent);
        } else if (dev.type == 145) {
            Intent intent = new Intent(this, InfraredTranscoderActivity.class);
            intent.putExtra("devNo", dev.index);
            startActivityForResult(intent, ACTIVITY_INFRARED_TRANSCODER);
        } else if (dev.type == 133) {
            Intent intent = new Intent(DeviceListActivity.this, ControllerAirconditionActivity.class);
            intent.putExtra("device", dev);
            startActivityForResult(intent, ACTIVITY_CONTROLLER_AIRCONDITION);
        } else {
            Intent intent = new Intent(DeviceListActivity.this,
                    FitDeviceTypeActivity.class);
            intent.putExtra("devicetype", dev.type);
            intent.putExtra("devicelayout", MyAppContext.device_type_list
                    .getLayoutType(dev.type, dev.subType));
            intent.putExtra("deviceid", dev.index);
            intent.putExtra("devicename", dev.name);

            startActivity(intent);
        }
    }

    /**
     * Only the upper bound is checked here, because onItemLongClick already rejects negative
     * indexes. Types 133 and 135 use command 239 and all others 136, each with a body built for
     * that command code. The device is kept in todelete_dev so the answer handler knows which
     * object to remove.
     */
    private void deleteDevice(int todelete_index) {
        if (todelete_index >= devList.size())
            return;
        DeviceSensor dev = devList.get(todelete_index);
        todelete_dev = dev;

        if (dev.type == 133 || dev.type == 135) {
            String json = JsonParserPeripheralList.buildDelSingleDeviceJson(
                    239, dev);
            sendXmlCmd(239, 239, json);
        } else {
            String json = JsonParserPeripheralList.buildDelSingleDeviceJson(
                    136, dev);
            sendXmlCmd(136, 136, json);
        }
    }

    private void sendDeleteAllDevice() {
        sendXmlCmd(203, 203, "");
    }

    /**
     * A second confirmation guards the delete-all command 203. It has an empty body, and its
     * success leads to NEED_REFRESH.
     */
    private void deleteAllDevice() {
        MyNoticeDialog dialog = new MyNoticeDialog(this);
        dialog.setTitle(getString(R.string.title_areyousure));
        dialog.setContent(getString(R.string.content_delete_all));
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                sendDeleteAllDevice();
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
     * Returns true in every case, so the long click is consumed. An out-of-range index shows
     * nothing. Otherwise the three buttons delete this device, open the delete-all confirmation,
     * or do nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int index,
                                   long id) {
        if (index >= devList.size() || index < 0)
            return true;
        MyNoticeDialog dialog = new MyNoticeDialog(this);
        dialog.setTitle(getString(R.string.title_areyousure));
        dialog.setContent(getString(R.string.sure_delete));
        dialog.setThreeButtons(getString(R.string.confirm),
                getString(R.string.deleteall), getString(R.string.cancel));
        // This is stored in a field that the dialog's OK handler reads.
        todelete_index = index;
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                deleteDevice(todelete_index);
            }

            @Override
            public void onMiddleClicked() {
                deleteAllDevice();
            }

            @Override
            public void onCancelClicked() {

            }
        });
        dialog.show();

        return true;
    }

    /**
     * Called through the adapter's listener. The index is passed to EditDeviceActivity, and on
     * return the whole list is reloaded from the peripheral table.
     */
    @Override
    public void onEditClicked(int index, View v) {
        Log.d("ccc", "onEditClicked:index " + index);
        Intent intent = new Intent(this, EditDeviceActivity.class);
        intent.putExtra("mode", "EDIT_MODE");
        intent.putExtra("index", index);
        startActivityForResult(intent, ACTIVITY_CODE_EDIT_DEV);

    }

    /**
     * Each returning screen is handled by how it changed data. After the transcoder, air-condition
     * and edit screens, devList is reloaded from the peripheral table. An added device comes back
     * as a parcelable extra and is both appended and inserted into the table here.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_CONTROLLER_AIRCONDITION:
                // This case builds a new adapter, as initDeviceList does, instead of passing the
                // reloaded list to the existing adp.
                if (MyAppContext.getInstance().getCurrentNode() == null)
                    return;
                devList = new SqlPeripheral(this, MyAppContext.getInstance()
                        .getLoginUserId()).getPeripherals(cur_device_id);
                adp = new DeviceListAdapterA(this);
                adp.setData(devList);
                adp.setOnOffClickedListener(this);
                listview.setAdapter(adp);
                break;
            case ACTIVITY_CODE_EDIT_DEV: // 更改
                devList = new SqlPeripheral(this, MyAppContext.getInstance()
                        .getLoginUserId()).getPeripherals(cur_device_id);
                adp.setData(devList);
                if (adp != null)
                    adp.notifyDataSetChanged();
                break;
            case ACTIVITY_CODE_ADD_DEV: // 增加
                // Without result data, nothing is added to the list or the table.
                if (data == null)
                    return;
                DeviceSensor dev = data
                        .getParcelableExtra("device");
                devList.add(dev);
                new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId())
                        .insertPeripheral(dev, cur_device_id);

                adp.setData(devList);
                if (adp != null)
                    adp.notifyDataSetChanged();
                break;
            case ACTIVITY_INFRARED_TRANSCODER:
                SqlPeripheral sql = new SqlPeripheral(this, MyAppContext.getInstance()
                        .getLoginUserId());
                devList.clear();
                devList = sql.getPeripherals(cur_device_id);
                Log.d("debug", "onActivityResult: " + devList);
                adp.setData(devList);
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Called when a new sensor device has been learned (or learning failed).
     */
    @Override
    public void onNewSensorDevice(int index, int newdevno, String guid,
                                  String custom, boolean new_add) {
        Log.i("broadcast", "onNewSensorDevice dismiss dialog");
        // A successful learn closes the wait dialog and shows the notice only if this screen
        // opened the dialog. A failure shows a toast even with no dialog open, and a success with
        // no dialog open does nothing.
        if (canceldialog != null && new_add) {

            canceldialog.dismiss();
            canceldialog = null;
            showNoticeDialog();

            MyAppContext.makeToast(R.string.ok);
        } else if (!new_add) {
            MyAppContext.makeToast(R.string.fail);
        }
    }

}
