/*
 * Lists the fingerprint lock entries stored for the current node and keeps that list in step with
 * the device. onCreate first shows the entries cached in SqlFingerPrintLock and then asks the
 * device for a list CRC with command 160. If the CRC differs from the one saved in
 * SqlFeatureValue, the list is fetched page by page with command 165 and the cache is rewritten.
 * Deleting entries (131 and 223) and renaming them (166) go through the same command path.
 * onSendCmdAnswer turns each answer into a handler message, and onHandleMessage does the list,
 * toast and database work.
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
import com.melnevik.smart.adapters.FingerPrintLockListAdp;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlFingerPrintLock;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FingerPrintLockListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MyListView.OnLoadListener,
		FingerPrintLockListAdp.IOnButtonClick, MyTextEntryDialog.IOnTextSetListener{
	MyAppContext appcontext;
	MyListView arealist = null;
	FingerPrintLockListAdp adapter;

	/**
	 * Message codes passed from onSendCmdAnswer and notifyZoneListChanged to onHandleMessage
	 * through handler.
	 */
	private final static int START_SYNC_DEVLIST = 10;
	private final static int SYNC_DEVLIST_DONE = 11;
	private final static int SYNC_DEVLIST_ING = 12;
	private final static int NO_NEED_SYNC = 13;
	private final static int OPERATION_FAIL = 14;
	private final static int OPERATION_OK = 15;
	private final static int OPERATION_FAIL_FORMAT_ERR = 16;
	private final static int NEED_REFRESH = 17;
	private final static int DELETE_OK = 18;
	private final static int DELETE_FAIL_REASON = 19;
	private final static int LAN_MESSAGE = 20;

	private MyNoticeDialog dialog_notice;

	/**
	 * lastCrc is read from SqlFeatureValue on each CRC answer. newCrc comes from the device and is
	 * saved only after a full sync finishes.
	 */
	private String lastCrc = null;
	private String newCrc = null;
	/**
	 * Backing list of the adapter: initDeviceList hands this same list to adapter.setData, and
	 * later code changes it in place with clear, addAll and remove.
	 */
	private List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	/**
	 * Page parsed from the latest 165 answer; onHandleMessage appends it to devList.
	 */
	List<DeviceSensor> tmpdevlist;

	/**
	 * Number of entries asked for per 165 request.
	 */
	static final int PAGE_SIZE = 10;
	/**
	 * Set when the add screen is started and cleared in onResume. While set, a LAN cmd 2 shows the
	 * new-zone notice.
	 */
	boolean isInAddnewActivity = false;
	TextView tv_add, tv_back;
	MyProgressDialog progressdialog;
	List<DeviceSensor> loadingData = null;
	/**
	 * Position whose delete command is in flight; DELETE_OK removes that entry locally.
	 */
	private int mToDelIndex = -1;

	private String cur_device_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zone_attribution_layout);

		appcontext = MyAppContext.getInstance();		
		dialog_notice = new MyNoticeDialog(this);

		arealist = (MyListView) findViewById(R.id.lv_arealist);
		tv_add = (TextView) findViewById(R.id.addnew);
		tv_back = (TextView) findViewById(R.id.backtolast);
		tv_back.setVisibility(View.VISIBLE);
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(R.string.fingerprint_lock);
		tv_add.setOnClickListener(this);
		tv_back.setOnClickListener(this);

		// Pull-to-refresh is off; reloading is driven by the CRC check instead.
		arealist.setRefreshEnable(false);
		adapter = new FingerPrintLockListAdp(this, true);
		adapter.setListener(this);
		arealist.setPageSize(PAGE_SIZE);
		arealist.setOnItemClickListener(this);
		arealist.setOnItemLongClickListener(this);
		arealist.setAdapter(adapter);
		arealist.setOnLoadListener(this);
		arealist.setAdapter(adapter);

		// The cached list is shown first, then the CRC request decides whether a device sync
		// replaces it.
		initDeviceList();
		askSensorListCrc();
	}

	public void initDeviceList() {
		// With no current node, nothing is loaded and cur_device_id stays unset.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			return;
		}
		cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		SqlFingerPrintLock sql = new SqlFingerPrintLock(this, MyAppContext
				.getInstance().getLoginUserId());
		devList = sql.getSensors(cur_device_id);
		Log.i("sql", "initDeviceList devList.size="+devList.size());
		adapter.setData(devList);
		adapter.notifyDataSetChanged();
	}

	public void askSensorListCrc() {
		// The answer arrives in onSendCmdAnswer case 160, which picks START_SYNC_DEVLIST or
		// NO_NEED_SYNC.
		sendXmlCmd(160, 160,"");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Returning from the add screen ends the window in which LAN_MESSAGE may show the new-zone
		// notice.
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
			Intent intent = new Intent(this, SubDetectorSettingActivity.class);
			intent.putExtra("detectorDataIndex", -1);
		    intent.putExtra("defaultDevice", 15);
			// Request code 1; onActivityResult re-checks the CRC whatever result comes back.
			startActivityForResult(intent, 1);
			isInAddnewActivity = true;
			break;
		case R.id.backtolast:
			finish();
			break;
		}
	}

	/**
	 * The entry is not removed here. The zone number is sent, and the local list and cache change
	 * only when the 131 answer yields DELETE_OK.
	 */
	private int deleteSensor(int pos_in_listview) {
		mToDelIndex = pos_in_listview;
		sendXmlCmd(131, 131,JsonParserAreaList.buildDeleteArea(131, getZoneNumberByIndex(pos_in_listview)));
		return 0;
	}

	/**
	 * Returns the zone number of the sensor at the given list position,
	 * or 0 if the position is out of range.
	 */
	private int getZoneNumberByIndex(int pos_in_listview) {
		if (pos_in_listview < devList.size() && pos_in_listview >= 0)
			return devList.get(pos_in_listview).index;
		return 0;
	}

	// Shown when deleting a sensor fails; reason 1 triggers a list refresh
	private void showDeleteError(final int reason, String content_msg) {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(content_msg);
		dialog.setOnResultGet(new com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				if (reason == 1) {
					askSensorListCrc();
				}
			}
			@Override
			public void onMiddleClicked() {	}

			@Override
			public void onCancelClicked() {
			}
		});
		dialog.show();
	}

	/**
	 * Positions are 1-based and inclusive, so the first page is 1..10 with PAGE_SIZE 10.
	 */
	private void askDeviceList(int start_pos, int end_pos) {
		sendXmlCmd(165, 165,JsonParserAreaList.buildAskArea(165, start_pos, end_pos));
		Log.i("json", "askDeviceList==");
	}

	/**
	 * Command 223 carries no payload; success leads to NEED_REFRESH and a fresh CRC check.
	 */
	private void sendDelAllSensor() {
		sendXmlCmd(223,223, "");
	}

	private void deleteAllSensor() {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_sensor));
		dialog.setOnResultGet(new com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener() {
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("ZoneAttrFragment", "onItemClick");
		// Positions at or past the adapter count are ignored. Otherwise the entry's index and name
		// go to the person-name screen.
		if (position >= adapter.getCount()) {
			return;
		}
		Intent intent = new Intent(this, FPLockPersonNameActivity.class);
		DeviceSensor dsensor = devList.get(position);
		intent.putExtra("index", dsensor.index);
		intent.putExtra("name", dsensor.name);
		startActivity(intent);
	}

	/**
	 * Holds the long-pressed position for the dialog callback, which reads it when OK is pressed.
	 */
	private int todelete_index;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Out-of-range positions consume the long press without opening a dialog.
		if (position >= devList.size() || position < 0) {
			return true;
		}

		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_sensor));
		// Confirm deletes this one entry, the middle button opens a second confirm for deleting
		// all, and cancel does nothing.
		dialog.setThreeButtons(getString(R.string.confirm),
				getString(R.string.deleteall), getString(R.string.cancel));
		this.todelete_index = position;
		dialog.setOnResultGet(new com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener() {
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
		return true;
	}

	private void sendSetFingerPrintLockNameCmd(int index, DeviceSensor dsensor) {
		int cmd = 166;
		// The payload is built from the whole DeviceSensor record, which already carries the new
		// name.
		sendXmlCmd(cmd, cmd, JsonParserAreaList.buildSingleArea(cmd, dsensor));
	}

	public void notifyZoneListChanged(int cmd, String id, int zoneNumber,
			String zoneName, int zoneType) {
		// Packs the LAN event into a LAN_MESSAGE; onHandleMessage reads only the cmd value.
		Message msg = new Message();
		msg.what = LAN_MESSAGE;
		Bundle b = new Bundle();
		b.putInt("cmd", cmd);
		b.putString("zoneName", zoneName);
		b.putInt("zoneNo", zoneNumber);
		b.putString("deviceId", id);
		b.putInt("zoneType", zoneType);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void onSendCmdAnswer(int resultCode, String device_id,
			String answerData, short cmd, short cmdIndex) {
		Message msg;
		switch (cmd) {
		case 160: // list crc
			if (resultCode == 0) {
				JsonParserPeripheralList parser = new JsonParserPeripheralList();
				// A null CRC from the parser is treated as a failure. Otherwise a CRC that differs
				// from the stored one (case ignored), or an empty stored value, starts a sync. For
				// example, stored "a1" against device "A1" gives NO_NEED_SYNC.
				newCrc = parser.parserCrc(answerData, ConstantValue.E_CRC_INDEX.INDEX_FingerPrint);
				lastCrc = new SqlFeatureValue(appcontext, MyAppContext.getInstance().getLoginUserId())
				.getValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.FINP_VALUE);
	            Log.i("json", "lastcrc="+lastCrc+" newCrc="+ newCrc);
				if (newCrc == null) {
					msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = resultCode;
					handler.sendMessage(msg);
				} else {
					if (lastCrc.equalsIgnoreCase(newCrc) == false
							|| lastCrc.equals("")) {
						handler.sendEmptyMessage(START_SYNC_DEVLIST);
                          Log.i("json", "START_SYNC_FingerPrintLIST=======");
					} else {
						handler.sendEmptyMessage(NO_NEED_SYNC);
					}
				}
			} else {
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = resultCode;
				handler.sendMessage(msg);
			}
			break;

		// Each page is parsed into tmpdevlist, and the next start is startIndex + count. With
		// sumCount 25 and 10 per page: start 1 gives 11 < 26, so SYNC_DEVLIST_ING. Start 11 gives
		// 21, still ING. Start 21 with count 5 gives 26, so SYNC_DEVLIST_DONE.
		case 165: { // refresh list
			if (resultCode == 0) {
				JsonParserPeripheralList parser = new JsonParserPeripheralList();
				try {
					tmpdevlist = parser.parserPeripheralList(answerData);
					int sumCount = parser.getSumCount();
					int startIndex = parser.getStartIndex();
					int count = parser.getCount();
					Log.i("json", "size=" + tmpdevlist.size());
					int newStartIndex = startIndex + count;
					if (newStartIndex < sumCount + 1) {
						Message msgg = new Message();
						msgg.what = SYNC_DEVLIST_ING;
						msgg.arg1 = sumCount;
						msgg.arg2 = newStartIndex;
						handler.sendMessage(msgg);
					} else {
						handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
					}
				} catch (Exception e) {
					// Any parse exception stops the paging and only shows a format-error toast.
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
				}
			} else {
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = resultCode;
				handler.sendMessage(msg);
			}
		}
			break;

		case 166:
			if (resultCode == 0) {
				handler.sendEmptyMessage(OPERATION_OK);
			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;

		case 131: {
			if (resultCode == 0) {
				Message msg2 = new Message();
				msg2.what = DELETE_OK;
				// A success code whose answer starts with "error[" means the device refused the
				// delete. The prefix is cut back to "[" so JsonParserError can read the array, and
				// reason, type and number go into the bundle.
				if (answerData != null && answerData.startsWith("error[")) {
					answerData = answerData.replace("error[", "[");
					try {
						msg2.what = DELETE_FAIL_REASON;
						OperationError error = JsonParserError
								.getErrMessage(answerData);
						Bundle bd = new Bundle();
						bd.putString("message", error.toString());
						bd.putInt("reason", error.nReason);
						bd.putInt("type", error.nType);
						bd.putInt("index", error.nNumber);
						msg2.setData(bd);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg2);
			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		}

		case 223:
			if (resultCode == 0) {
				handler.sendEmptyMessage(NEED_REFRESH);
			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case START_SYNC_DEVLIST:	
			// Clearing first means the pages appended later rebuild the list from scratch,
			// starting with positions 1..PAGE_SIZE.
			devList.clear();
			adapter.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			Log.i("json","START_SYNC_ sensor LIST********");
			askDeviceList(1,PAGE_SIZE);
			break;

		case SYNC_DEVLIST_DONE:
			arealist.onLoadComplete();
			arealist.setResultSize(1);
			// The last page is appended before saving. The new CRC is stored only here, so a sync
			// that stops early leaves the old CRC and the next check syncs again.
			devList.addAll(tmpdevlist);
			adapter.notifyDataSetChanged();
			SqlFeatureValue sqlg = new SqlFeatureValue(this, MyAppContext
					.getInstance().getLoginUserId());
			sqlg.updateValue(MyAppContext.getInstance().getCurrentNode()
					.getGUID(), SqlFeatureValue.FINP_VALUE, newCrc);
			SqlFingerPrintLock sql = new SqlFingerPrintLock(this, MyAppContext
					.getInstance().getLoginUserId());
			// The cached entries for this node are replaced with the full synced list.
			sql.resetSensors(devList,cur_device_id);
			MyAppContext.makeToast(R.string.done);
			break;

		case SYNC_DEVLIST_ING:
			devList.addAll(tmpdevlist);
			adapter.notifyDataSetChanged();
			// Asks for the next range, e.g. arg2 11 gives 11..20.
			askDeviceList(msg.arg2, msg.arg2 + PAGE_SIZE - 1);
			break;

		case NO_NEED_SYNC:
			arealist.onLoadComplete();
			arealist.setResultSize(1);
			MyAppContext.makeToast(R.string.done);
			break;

		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;

		case OPERATION_FAIL_FORMAT_ERR:
			MyAppContext.makeToast(R.string.formaterror);
			break;

		case NEED_REFRESH:
			askSensorListCrc();
			break;

		case DELETE_OK:
			// A stale position past the end of the list skips the local removal.
			if (mToDelIndex >= devList.size()) {
				return;
			}
			DeviceSensor dsensor = devList.get(mToDelIndex);
			// Reuses the sql local declared in the SYNC_DEVLIST_DONE case, since all cases of one
			// switch share a scope; it is assigned fresh here.
			sql = new SqlFingerPrintLock(this, MyAppContext.getInstance().getLoginUserId());
			sql.deleteSensor(dsensor, cur_device_id);
			devList.remove(mToDelIndex);
			adapter.notifyDataSetChanged();
			break;

		case DELETE_FAIL_REASON:
			showDeleteError(msg.getData().getInt("reason"), msg.getData()
					.getString("message"));
			break;

		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			break;

		case LAN_MESSAGE:
			int cmd = msg.getData().getInt("cmd");
			// Only LAN cmd 2 while the add screen is open shows the notice.
			if ((cmd == 2) && isInAddnewActivity)
				showNoticeDialog();
			break;
		}
	}

	// 通知操作者增加探头
	private void showNoticeDialog() {
		dialog_notice.setTitle(getString(R.string.notice));
		dialog_notice.setContent(getString(R.string.notice_new_zone));
		// The single dialog_notice instance is reused; OK re-checks the CRC so a newly added zone
		// gets synced.
		dialog_notice
				.setOnResultGet(new com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener() {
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
	public void onLoad() {

	}
	@Override
	public void onEditClicked(int index) {
		// The dialog carries the list position and hands it back through onTextSet.
		String name = devList.get(index).name;
		MyTextEntryDialog dialog = new MyTextEntryDialog(
				this, index, getString(R.string.edit), name);
		dialog.setOnTextSetListener(this);
		dialog.show();

	}

	@Override
	public void onSaveClicked(int index,String text) {
		DeviceSensor dsensor = devList.get(index);
		// The name is changed locally before the device answers; a failed 166 only shows a fail
		// toast and keeps the new local name.
		dsensor.name = text;
		adapter.notifyDataSetChanged();
		sendSetFingerPrintLockNameCmd(index,dsensor);
	}

	@Override
	public void onTextSet(int position,String text) {
		// Same as onSaveClicked: position is the list position whose name is set locally and sent.
		DeviceSensor dsensor = devList.get(position);
		dsensor.name = text;
	    adapter.notifyDataSetChanged();
	    sendSetFingerPrintLockNameCmd(position,dsensor);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after any returned request, so the list is re-checked after the add screen closes.
		askSensorListCrc();
	}
}
