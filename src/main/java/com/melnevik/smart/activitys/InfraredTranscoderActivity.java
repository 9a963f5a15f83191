/*
 * Lists the infrared remotes under one transcoder, picked by the devNo extra, by asking the
 * current node for them one page at a time and adding each page to a list shown through
 * DeviceListAdapterA. Answers arrive in onSendCmdAnswer, which parses them and posts a message
 * code to the handler. onHandleMessage then updates the rows and asks for the next page, so each
 * page request waits for the answer before it. Long-pressing a row offers to delete that remote or
 * all of them. The list and the local SqlPeripheral cache change only after the delete answer
 * comes back as DELETE_OK.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.DeviceListAdapterA;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InfraredTranscoderActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, MyListView.OnLoadListener,
        DeviceListAdapterA.IOnOffClickedListener {
    /**
     * Request codes for startActivityForResult; ACTIVITY_INFRARED_TRANSCODER is used instead as
     * the result code sent back when the back button closes this screen.
     */
    private static final int ACTIVITY_CODE_EDIT_DEV = 1;
    private static final int ACTIVITY_CODE_ADD_DEV = 2;
    private static final int ACTIVITY_INFRARED_TRANSCODER = 3;

    /**
     * Message codes posted from onSendCmdAnswer and read by onHandleMessage, which switches on
     * them, so each value must stay distinct.
     */
    private static final int START_SYNC_REMOTELIST = 0;
    private static final int SYNC_REMOTELIST_DONE = 1;
    private static final int SYNC_REMOTELIST_ING = 2;
    private static final int NO_NEED_SYNC = 3;
    private static final int OPERATION_FAIL = 4;
    private static final int OPERATION_OK = 5;
    private static final int OPERATION_FAIL_FORMAT_ERR = 6;
    private static final int DELETE_OK = 8;
    private static final int DELETE_FAIL_REASON = 9;
    /**
     * Number of remotes asked for per list command; also the page size given to MyListView.
     */
    private final int PAGE_SIZE = 10;
    private TextView tv_backtolast = null;
    private TextView tv_add = null;
    MyListView listview = null;
    DeviceListAdapterA adapter; // 设备列表适配器

    List<DeviceSensor> remoteList = new ArrayList<DeviceSensor>();
    /**
     * Holds only the page parsed from the latest list answer, replaced on each answer, until
     * onHandleMessage appends it to remoteList.
     */
    List<DeviceSensor> tmpRemoteList = new ArrayList<DeviceSensor>();
    int devNo; // 设备编号传给列表页获取当前设备下所有遥控器
    /**
     * GUID of the current node taken at creation; it keys every SqlPeripheral insert, delete and
     * lookup here and stays null when no node is selected.
     */
    private String cur_device_id;
    /**
     * Set on long press and read by the dialog listener only when the confirm button is clicked.
     */
    private int todelete_index;
    /** The remote whose delete was sent last, null for all of them; DELETE_OK removes it. */
    private DeviceSensor todelete_dev;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infraredtranscoder);

        tv_backtolast = (TextView) findViewById(R.id.backtolast);
        tv_add = (TextView) findViewById(R.id.addnew);
        tv_backtolast.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        devNo = this.getIntent().getIntExtra("devNo", 0);
        listview = (MyListView) findViewById(R.id.lv_remotelist);
        listview.setPageSize(PAGE_SIZE);
        listview.setOnLoadListener(this);
        listview.setRefreshEnable(false);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        if (MyAppContext.getInstance().getCurrentNode() != null) {
            cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
        }
        initRemoteList();
    }

    /**
     * Builds a fresh adapter over the emptied remoteList and asks for the first page, 1 to
     * PAGE_SIZE; with no current node it returns early and leaves adapter as it was.
     */
    private void initRemoteList() {
        if (MyAppContext.getInstance().getCurrentNode() == null) {
            return;
        }
        adapter = new DeviceListAdapterA(this);
        adapter.setOnOffClickedListener(this);
        // Cleared first because every answer is appended, so a reload would otherwise duplicate
        // rows.
        remoteList.clear();
        adapter.setData(remoteList);
        listview.setAdapter(adapter);
        askRemoteList(devNo, 1, PAGE_SIZE);
    }

    /**
     * start and end are both included in the range, so a call covers end - start + 1 remotes, for
     * example 1 to 10.
     */
    private void askRemoteList(int devno, int start, int end) {

        // Type and id 240 are the value onSendCmdAnswer matches to recognise list answers.
        sendXmlCmd(240, 240,
                JsonParserPeripheralList.buildAskInfraredRemoteList(240, start, end, devno));
    }

    @Override
    public void onSendCmdAnswer(int errorCode, String guid, String data, short nCmdType, short nCmdID) {
        Message message = null;
        switch (nCmdType) {
        // Answer to a delete command sent by deleteRemote or deleteAllRemote.
        case 239:
            if (errorCode == 0) {
                message = new Message();
                message.what = DELETE_OK;
                // A null body with errorCode 0 posts no message, so the rows and the cache stay as
                // they were.
                if (null != data) {
                    // The failure body is rewritten to begin with "[" so JsonParserError can read
                    // it as a JSON array.
                    if (data.startsWith("error[")) {
                        data = data.replace("error[", "[");
                        try {
                            // Set before parsing so that a JSONException still posts
                            // DELETE_FAIL_REASON, just without a bundle; the handler then reads
                            // reason 0 and a null message.
                            message.what = DELETE_FAIL_REASON;
                            OperationError error = JsonParserError.getErrMessage(data);
                            Bundle bl = new Bundle();
                            bl.putString("message", error.toString());
                            bl.putInt("reason", error.nReason);
                            bl.putInt("type", error.nType);
                            bl.putInt("index", error.nNumber);
                            message.setData(bl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendMessage(message);
                }
            } else {
                message = new Message();
                message.what = OPERATION_FAIL;
                message.arg1 = errorCode;
                handler.sendMessage(message);
            }
            break;
        case 240:
            if (errorCode == 0) {
                JsonParserPeripheralList parser = new JsonParserPeripheralList();
                try {
                    // Replaces the previous page rather than adding to it; remoteList receives it
                    // later in the handler.
                    tmpRemoteList = parser.parserPeripheralList(data);
                    int sum = parser.getSumCount();
                    int index = parser.getStartIndex();
                    int count = parser.getCount();
                    Log.i("json", "tmpRemoteList" + tmpRemoteList + " size=" + tmpRemoteList.size() + " sum=" + sum
                            + " index=" + index + " count=" + count);

                    // Next start index. Example with sum 25: index 1 and count 10 give 11, and 11
                    // < 26, so 11 to 20 is asked for next. Then 21 and count 5 give 26, which is
                    // not below 26, so the sync is done.
                    index = index + count;
                    if (index < sum + 1) {
                        message = new Message();
                        message.what = SYNC_REMOTELIST_ING;
                        message.arg1 = sum;
                        message.arg2 = index;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(SYNC_REMOTELIST_DONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
                }
            } else {
                message = new Message();
                message.what = OPERATION_FAIL;
                message.arg1 = errorCode;
                handler.sendMessage(message);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
        // Restarts the sync from the first page with an empty list.
        case START_SYNC_REMOTELIST:
            remoteList.clear();
            adapter.notifyDataSetChanged();
            MyAppContext.makeToast(R.string.needsyncdevicelist);
            askRemoteList(devNo, 1, PAGE_SIZE);
            break;
        // The final page is appended here, just like the middle pages, before the list is marked
        // as finished loading.
        case SYNC_REMOTELIST_DONE:
            listview.onLoadComplete();
            listview.setResultSize(1);
            remoteList.addAll(tmpRemoteList);
            adapter.notifyDataSetChanged();
            MyAppContext.makeToast(R.string.done);
            break;
        case SYNC_REMOTELIST_ING:
            remoteList.addAll(tmpRemoteList);
            adapter.notifyDataSetChanged();
            // msg.arg2 is the next start index computed in onSendCmdAnswer, so the next request
            // covers PAGE_SIZE remotes from there.
            askRemoteList(devNo, msg.arg2, msg.arg2 + PAGE_SIZE - 1);
            break;
        case NO_NEED_SYNC:
            listview.onLoadComplete();
            listview.setResultSize(1);
            MyAppContext.makeToast(R.string.done);
            break;
        // The cache rows are removed together with the list rows, using cur_device_id as the key.
        case DELETE_OK:
            SqlPeripheral sqlHelper = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
            // todelete_dev null: every remote of this transcoder was deleted
            for (int i = remoteList.size() - 1; i >= 0; i--) {
                // Looping backwards keeps unvisited indices valid after remove. Matching is by
                // reference, so only the exact object held in todelete_dev is removed, and a list
                // rebuilt before the answer arrives matches nothing.
                if (todelete_dev == null || remoteList.get(i) == todelete_dev)
                    sqlHelper.deletePeripheral(remoteList.remove(i), cur_device_id);
            }
            adapter.notifyDataSetChanged();
            break;
        case DELETE_FAIL_REASON:
            // The server's parsed error text is shown; the reason value is passed in but the
            // dialog only displays the message.
            showDeleteError(msg.getData().getInt("reason"), msg.getData().getString("message"));
            break;
        case OPERATION_FAIL:
            MyAppContext.makeToast(R.string.fail);
            break;
        case OPERATION_FAIL_FORMAT_ERR:
            MyAppContext.makeToast(R.string.formaterror);
            break;
        case OPERATION_OK:
            MyAppContext.makeToast(R.string.ok);
            break;
        }
    }

    /**
     * Shows the delete failure in a dialog with just an OK button; every listener callback is
     * empty.
     */
    private void showDeleteError(final int reason, String msg) {
        MyNoticeDialog dialog = new MyNoticeDialog(InfraredTranscoderActivity.this);
        dialog.setTitle(getString(R.string.confirm));
        dialog.setOnlyOkButton();
        dialog.setContent(msg);
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
            }

            @Override
            public void onCancelClicked() {

            }

            @Override
            public void onMiddleClicked() {

            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backtolast:
            // The result code and intent are set before finish so the caller receives them.
            this.setResult(ACTIVITY_INFRARED_TRANSCODER, new Intent(this, DeviceListActivity.class));
            this.finish();
            break;
        case R.id.addnew:
            // Adding needs a current node that is online; otherwise only a toast is shown.
            if (MyAppContext.getInstance().getCurrentNode() == null) {
                MyAppContext.makeToast(R.string.no_device);
                return;
            }
            if (!MyAppContext.getInstance().getCurrentNode().isOnline()) {
                MyAppContext.makeToast(R.string.offline);
                return;
            }
            // The answer comes back as ACTIVITY_CODE_ADD_DEV, with the new remote under the extra
            // "InfraredRemote".
            Intent intent = new Intent(this, EditDeviceActivity.class);
            intent.putExtra("mode", "ADD_INFRARED_REMOTE_MODE");
            intent.putExtra("devNo", devNo);
            startActivityForResult(intent, ACTIVITY_CODE_ADD_DEV);
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEditClicked(int index, View v) {
        Log.d("ddd", "onEditClicked:index " + index);
        Intent intent = new Intent(this, EditDeviceActivity.class);
        intent.putExtra("mode", "EDIT_MODE");
        // EditDeviceActivity reads "index" as a position in the cached peripherals
        List<DeviceSensor> peripherals = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId()).getPeripherals(cur_device_id);
        int pos = 0;
        // Linear search. If no cached row has the same index, pos ends equal to the list size and
        // is passed on as it is.
        while (pos < peripherals.size() && peripherals.get(pos).index != remoteList.get(index).index)
            pos++;
        intent.putExtra("index", pos);
        startActivityForResult(intent, ACTIVITY_CODE_EDIT_DEV);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceSensor remote = (DeviceSensor) adapter.getItem(position);
        Log.i("remoteList", "onItemClick pos=" + position + " dev=" + remote);
        if (remote == null)
            return;

        // Only type 133 opens ControllerAirconditionActivity with the remote as the "device"
        // extra; other types do nothing on a click.
        if (remote.type == 133) {
            Intent intent = new Intent(this, ControllerAirconditionActivity.class);
            intent.putExtra("device", remote);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Positions outside remoteList, such as header or footer rows of the list view, are
        // consumed without a dialog.
        if (position >= remoteList.size() || position < 0)
            return true;

        MyNoticeDialog dialog = new MyNoticeDialog(InfraredTranscoderActivity.this);
        dialog.setTitle(getString(R.string.title_areyousure));
        dialog.setContent(getString(R.string.sure_delete));
        // The confirm button deletes the pressed remote, the middle button deletes every remote of
        // this transcoder, and cancel does nothing.
        dialog.setThreeButtons(getString(R.string.confirm), getString(R.string.deleteall), getString(R.string.cancel));
        this.todelete_index = position;
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
            public void onOkClicked() {
                deleteRemote(todelete_index);
            }

            @Override
            public void onCancelClicked() {
            }

            @Override
            public void onMiddleClicked() {
                deleteAllRemote();
            }

        });
        dialog.show();
        return true;
    }

    /**
     * Only types 133 and 135 send a delete command; for other types todelete_dev is still set, but
     * nothing is sent and the row stays.
     */
    private void deleteRemote(int pos) {
        if (pos >= remoteList.size()) {
            return;
        }
        DeviceSensor dev = remoteList.get(pos);
        // Recorded before sending so that DELETE_OK can find the row when the answer arrives.
        todelete_dev = dev;
        if (dev.type == 133 || dev.type == 135) {
            sendXmlCmd(239, 239,
                    JsonParserPeripheralList.buildDelSingleDeviceJson(239, dev));
        }
    }

    private void deleteAllRemote() {
        // null tells the DELETE_OK case to remove every row and its cache entry.
        todelete_dev = null;
        sendXmlCmd(239, 239,
                JsonParserPeripheralList.buildDelAllRemoteJson(239, devNo));
    }

    /**
     * 接收窗口返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("requestCode", "onActivityResult: " + requestCode);
        // Only requestCode is checked; resultCode is ignored.
        switch (requestCode) {
        case ACTIVITY_CODE_EDIT_DEV:
            // After an edit the whole list is reloaded from the node instead of updating a single
            // row.
            initRemoteList();
            adapter.setData(remoteList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;

        case ACTIVITY_CODE_ADD_DEV:
            // With no result intent, for example when the add screen is closed without a result,
            // nothing changes.
            if (data == null)
                return;
            DeviceSensor remote = data.getParcelableExtra("InfraredRemote");
            // The returned remote is appended to the list and written to the cache under
            // cur_device_id.
            remoteList.add(remote);
            adapter.setData(remoteList);

            // save to db
            SqlPeripheral sqlHelper = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
            sqlHelper.insertPeripheral(remote, cur_device_id);

            if (adapter != null) {
                adapter.notifyDataSetChanged();

            }
            return;
        }
    }

    @Override
    public void onLoad() {
    }
}
