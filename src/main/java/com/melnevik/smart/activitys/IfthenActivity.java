/*
 * Shows the if-then rules stored for the current node and keeps them in step with the host. On
 * create it loads the rules from the local database and gives them to the adapter with the node's
 * sensors, peripherals and scenes, then sends command 0xA0 to ask for checksums. The answer feeds
 * a SyncDataFromHost, which reports back through the listener callbacks here. Host answers and
 * sync callbacks become Messages posted to the inherited handler, and onHandleMessage does the
 * list, database and screen work. Enable, delete and delete-all go out as commands; add and edit
 * open EditIfthenActivity and reload from the database on return.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.IfthenListAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;
import com.melnevik.tasks.SyncDataFromHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IfthenActivity extends BaseActivity implements
		View.OnClickListener, MyListView.OnLoadListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SyncDataFromHost.IOnProcessedListener,
		IfthenListAdapter.IOnEnableChangedListener {

	/**
	 * Codes of the Messages posted to handler; onHandleMessage switches on them, so each must stay
	 * distinct.
	 */
	private static final int START_SYNC_ALL = 0;
	private static final int SYNC_DONE = 1;
	private static final int SYNC_FAILED = 2;
	private static final int STOP_SYNC = 3;
	private static final int NO_NEED_SYNC = 4;
	private static final int OPERATION_FAIL = 5;
	private static final int OPERATION_OK = 6;
	private static final int NEED_REFRESH = 7;
	private static final int IS_SYNC_ITEM = 8;
	private static final int DELETE_OK = 9;
	private static final int START_SYNC_IFTTT = 10;
	private static final int DELETE_FAIL_REASON = 11;

	MyListView listview = null;

	/**
	 * Passed to the list view as its page size.
	 */
	private final int PAGE_SIZE = 10;
	/**
	 * Checksums parsed from the 0xA0 answer; entries 0 to 4 are passed in order to syncAll.
	 */
	private String[] newCrcs = null;
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_EDIT = 1;
	private static final int ACTIVITY_RESULT_ADD = 2;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	List<Ifthen> ifthenList = new ArrayList<Ifthen>();
	/**
	 * Rules delivered by the sync in onUpdateFinish; SYNC_DONE appends them to ifthenList.
	 */
	List<Ifthen> tmpifthenList;
	IfthenListAdapter adp;
	/**
	 * GUID of the current node; every SQL read, the sync and the database writes are keyed by it.
	 */
	private String cur_device_id = null;
	private SyncDataFromHost syncHandler;
	
	/**
	 * Position of the long-clicked row, read when the delete dialog's confirm button is pressed.
	 */
	private int todelete_index;
	/**
	 * Rule named in the last single-delete command; DELETE_OK removes this object, not whatever
	 * sits at todelete_index then.
	 */
	private Ifthen todelete_ifthen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ifthen_list);
		this.tv_backtolast = (TextView) findViewById(R.id.backtolast);
		this.tv_add = (TextView) findViewById(R.id.addnew);
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		listview = (MyListView) findViewById(R.id.lv_ifthenlist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		
		// Without a current node there is no GUID to query by, so the screen closes; the return
		// keeps initIfthenList from running with a null id.
		if(MyAppContext.getInstance().getCurrentNode() != null){
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		}
		else{
			this.finish();
			return;
		}
		
		initIfthenList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Appends the stored rules, builds the adapter and only then asks for checksums, so local data
	 * shows before the host answers.
	 */
	private void initIfthenList(){
   		SqlIfthen sqlhandler = new SqlIfthen(this, MyAppContext.getInstance()
				.getLoginUserId());
		List<Ifthen> list = sqlhandler.getIfttts(cur_device_id);
		this.ifthenList.addAll(list);
		
		adp = new IfthenListAdapter(this);
		setAdapterData();
		adp.setOnEnableChangedListener(this);
		listview.setAdapter(adp);
		askCrc();
	}	

	/**
	 * Hands the rules to the adapter with the stored sensors, devices and scenes their rows name.
	 */
	private void setAdapterData(){
		List<DeviceSensor> sensorList = new SqlSensor(this, MyAppContext.getInstance()
				.getLoginUserId()).getSensors(cur_device_id);
		List<DeviceSensor> peri_list = new SqlPeripheral(this, MyAppContext.getInstance()
				.getLoginUserId()).getPeripherals(cur_device_id);
		List<Scene> scene_list = new SqlScene(this, MyAppContext.getInstance()
				.getLoginUserId()).getScenes(cur_device_id);
		adp.setDataEx(ifthenList, scene_list, peri_list, sensorList);
	}
	
	/**
	 * Sends 0xA0 with empty parameters; its answer arrives in onSendCmdAnswer as case 160.
	 */
	private void askCrc() {
		int cmd = 0xA0;
		String parms = "";
		sendXmlCmd(cmd, cmd, parms);
	}
	
	@Override
	public void onSendCmdAnswer(int result, String guid,
			String answer, short cmd, short cmdIndex) {
		// A result of 0 means the command succeeded; any other result posts OPERATION_FAIL with
		// the code in arg1.
		switch (cmd) {
		// Each command goes out with the same value as cmd and cmdIndex, and the answer comes back
		// under that value: 0x9A is 154 (enable toggle), 0x97 is 151 (delete one), 0xCD is 205
		// (delete all).
		case 154:			
			if (result == 0) {
				this.handler.sendEmptyMessage(OPERATION_OK);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = result;
				this.handler.sendMessage(msg);
			}
			break;
		// 160 is 0xA0, the checksum request sent by askCrc.
		case 160:			
			if (result == 0) {
				JsonParserPeripheralList parser = new JsonParserPeripheralList();
				this.newCrcs = parser.parserCrcs(answer);

				syncHandler = new SyncDataFromHost(this, cur_device_id, MyAppContext.getInstance()
						.getLoginUserId());
				// When syncAll returns false nothing needs syncing and NO_NEED_SYNC is posted;
				// otherwise the listener is set before start so every callback reaches this
				// screen.
				if (true == syncHandler.syncAll(
						newCrcs[0],
						newCrcs[1],
						newCrcs[2],
						newCrcs[3],
						newCrcs[4]
						)) {
					syncHandler.setOnProcessedListener(IfthenActivity.this);
					syncHandler.start();
				} else {
					this.handler.sendEmptyMessage(NO_NEED_SYNC);
				}
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = result;
				this.handler.sendMessage(msg);
			}
			break;
		case 151:
			if (result == 0) {
				Message msg = new Message();
				msg.what = DELETE_OK;				
				// A zero result can still carry an error body such as "error[{...}]"; swapping the
				// prefix gives "[{...}]" for the JSON parser. If parsing throws, what is already
				// DELETE_FAIL_REASON but the Message has no data, so the dialog gets reason 0 and
				// a null message.
				if(answer != null && answer.startsWith("error[")){
					String temp = answer.replace("error[", "[");
					try {
						msg.what =  DELETE_FAIL_REASON;
						OperationError error = JsonParserError.getErrMessage(temp);
						Bundle bd = new Bundle();
						bd.putString("message", error.toString());						
						bd.putInt("reason", error.nReason);
						bd.putInt("type", error.nType);
						bd.putInt("index", error.nNumber);						
						msg.setData(bd);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				this.handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = result;
				this.handler.sendMessage(msg);
			}
			break;
		// A successful delete-all posts NEED_REFRESH, which asks for checksums again so the list
		// is rebuilt from the host.
		case 205:
			if (result == 0) {
				this.handler.sendEmptyMessage(NEED_REFRESH);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = result;
				this.handler.sendMessage(msg);
			}
			break;
		}
	}
	
	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case NEED_REFRESH:
			askCrc();
			break;
		case START_SYNC_ALL:			
			Utils.showModalNotice(this, getString(R.string.syncingdata));
			break;
		case SYNC_DONE://onUpdateFinish
			// refresh ifttt table in local database
			this.ifthenList.addAll(tmpifthenList);
			// the sync may have brought the sensors, devices and scenes the rows name
			setAdapterData();
			adp.notifyDataSetChanged();
			listview.onLoadComplete();
			listview.setResultSize(1);
			// Writes the whole merged list back to the local database for this node.
			new SqlIfthen(this, MyAppContext.getInstance().getLoginUserId())
					.resetIfthenList(this.ifthenList, cur_device_id);			
			MyAppContext.makeToast(R.string.done);
			break;
		case NO_NEED_SYNC:
			listview.onLoadComplete();
			listview.setResultSize(1);
			MyAppContext.makeToast(R.string.done);
			break;
		case SYNC_FAILED:
			Utils.dimissModalNotice();
			Utils.showMessage(this, getString(R.string.syncfailed));
			break;
		case DELETE_OK:
		{
			// todelete_ifthen was kept when this delete was sent, so a later long click or a sync
			// does not change which rule is removed from memory and the local database.
			Ifthen deleted = this.todelete_ifthen;
			this.ifthenList.remove(deleted);
			new SqlIfthen(this, MyAppContext.getInstance().getLoginUserId()).deleteIfthen(deleted, this.cur_device_id);
			adp.notifyDataSetChanged();
		}
			break;
		case STOP_SYNC:
			// ERROR_NOERR means the sync ended without error; both branches close the modal notice
			// first.
			if (msg.arg1 != SyncDataFromHost.ERROR_NOERR) {
				Utils.dimissModalNotice();
				Utils.showMessage(this, getString(R.string.syncfailed));
			} else {
				Utils.dimissModalNotice();
				Utils.showMessage(this, getString(R.string.done));
			}
			break;
		case IS_SYNC_ITEM:
			// For example type TYPE_DEVICE shows the updating text followed by the device string
			// and "..".
			int type = msg.arg1;
			// Types 1 to 5 map to sensor, device, room, scene and rule; any other type shows no
			// notice.
			if (type >= SyncDataFromHost.TYPE_SENSOR && type <= SyncDataFromHost.TYPE_IFTTT) {
				Utils.showModalNotice(this, getString(R.string.isupdating)
						+ getString(type == SyncDataFromHost.TYPE_SENSOR ? R.string.sensor
								: (type == SyncDataFromHost.TYPE_DEVICE ? R.string.device
										: (type == SyncDataFromHost.TYPE_ROOM ? R.string.room
												: (type == SyncDataFromHost.TYPE_SCENE ? R.string.scene
														: R.string.ifthen))))
						+ "..");
			}
			// the ifttt list is cleared before the synced one is added
			if (type == SyncDataFromHost.TYPE_IFTTT) {
				this.ifthenList.clear();
				adp.notifyDataSetChanged();
			}
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			break;
		// Passes the reason code as the first argument; the dialog shows only the message text.
		case DELETE_FAIL_REASON:
		{
			showDeleteError(msg.getData().getInt("reason"), msg.getData().getString("message"));			
		}
		default:
			break;
		}
	}	
	
	/**
	 * Shows the host's delete error; pressing OK asks for checksums again so the list resyncs with
	 * the host.
	 */
	private void showDeleteError(int type, String message){
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {								
				askCrc();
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
	public void onLoad() {
		
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// A position outside ifthenList opens no dialog, yet returning true still consumes the
		// long click.
		if(position >= this.ifthenList.size() || position < 0){
			return true;
		}
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.sure_delete));
		// Confirm maps to onOkClicked, delete all to onMiddleClicked and cancel to
		// onCancelClicked.
		dialog.setThreeButtons(getString(R.string.confirm), getString(R.string.deleteall), getString(R.string.cancel));
		this.todelete_index = position;
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				// The list can shrink while the dialog is open, for example when a sync clears it,
				// so the index is checked again.
				if(IfthenActivity.this.todelete_index >= IfthenActivity.this.ifthenList.size()){
					return;
				}
				Ifthen deleted = IfthenActivity.this.ifthenList.get(IfthenActivity.this.todelete_index);				
				deleteIfttt(deleted);
			}
			
			@Override
			public void onCancelClicked() {				
			}

			@Override
			public void onMiddleClicked() {
				deleteAllIfttt();
			}
		});		
		dialog.show();
		return true;
	}

	/**
	 * Stores the rule before sending 0x97 so DELETE_OK knows which object to remove; the answer
	 * comes back as case 151.
	 */
	protected void deleteIfttt(Ifthen deleted) {		
		todelete_ifthen = deleted;
		int cmd = 0x97;
		String parms = JsonParserIfthenList.buildDelIfthen(cmd, deleted);
		sendXmlCmd(cmd, cmd, parms);
	}
	
	private void sendDeleteAllIfthen(){
		// The answer comes back as case 205 in onSendCmdAnswer.
		int cmd = 0xCD;
		// 0 - OK else fail
		String parms = "";
		sendXmlCmd(cmd, cmd, parms);
	}
	
	/**
	 * Asks a second time before sending delete-all, since that command removes every rule on the
	 * node.
	 */
	protected void deleteAllIfttt() {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_all));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				sendDeleteAllIfthen();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item is read only to skip rows with no rule; the edit screen gets just the
		// position as "index".
		Ifthen ifttt = (Ifthen)adp.getItem(position);
		if(ifttt == null){
			return;
		}
		Intent intent = new Intent(this, EditIfthenActivity.class);
		intent.putExtra("mode", "EDIT_MODE");
		intent.putExtra("index", position);
		startActivityForResult(intent, ACTIVITY_RESULT_EDIT);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.addnew:
			Intent intent = new Intent(this, EditIfthenActivity.class);
			intent.putExtra("mode", "ADD_MODE");
			startActivityForResult(intent, ACTIVITY_RESULT_ADD);
			break;
		case R.id.backtolast:
			this.finish();
			break;
		}
	}
	@Override
	public void onProcess(boolean isUpdating, int errorCode) {
		if (isUpdating) {
			this.handler.sendEmptyMessage(START_SYNC_ALL);
		} else {
			Message msg = new Message();
			msg.what = STOP_SYNC;
			msg.arg1 = errorCode;
			this.handler.sendMessage(msg);
		}
	}
	@Override
	public void isUpdatingFor(int type) {		
		Message msg = new Message();
		msg.what = IS_SYNC_ITEM;
		msg.arg1 = type;
		this.handler.sendMessage(msg);
	}
	@Override
	public void onUpdateFinish(int type, String crc, Object data) {
		Log.i("ifttt", "onUpdateFinish type="+type);
		// Only the rule type is handled; its data is taken as a List of Ifthen and stored before
		// SYNC_DONE is posted so the handler finds it.
		if (type == SyncDataFromHost.TYPE_IFTTT) {
			tmpifthenList = (List<Ifthen>) data;
			this.handler.sendEmptyMessage(SYNC_DONE);
		}
	}
	@Override
	public void onEnableChanged(int position, boolean enabled) {
		// Sets enable to 1 or 0 on the rule in the list and sends the whole rule with 0x9A; the
		// answer in case 154 only shows a toast and the local database is not written here.
		Ifthen ifttt = this.ifthenList.get(position);
		if(ifttt == null){
			return;
		}
		ifttt.enable = (enabled ? 1 : 0);
		int cmd = 0x9A;
		String parms = JsonParserIfthenList.buildAddOrSetIfthen(cmd, ifttt);
		sendXmlCmd(cmd, cmd, parms);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both cases replace ifthenList with a fresh read from the local database and hand the new
		// list to the adapter, so rows follow the stored rules.
		switch(requestCode){
		case ACTIVITY_RESULT_EDIT:
			this.ifthenList = new SqlIfthen(this, MyAppContext.getInstance().getLoginUserId()).getIfttts(cur_device_id);
			adp.setData(this.ifthenList);
			adp.notifyDataSetChanged();			
			break;
		case ACTIVITY_RESULT_ADD:
			// Without a result intent or an "ifthen" extra the list is left as it is.
			if(data == null){
				return;
			}
			Ifthen m_ifthen = (Ifthen)data.getSerializableExtra("ifthen");
			Log.i("ifttt", "ACTIVITY_RESULT_ADD [m_ifthen]="+m_ifthen);
			if(m_ifthen != null){
				this.ifthenList = new SqlIfthen(this, MyAppContext.getInstance().getLoginUserId()).getIfttts(cur_device_id);
				adp.setData(this.ifthenList);
				adp.notifyDataSetChanged();
			}
			break;
		}
	}
}
