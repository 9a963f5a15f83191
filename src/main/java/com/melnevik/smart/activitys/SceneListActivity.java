/*
 * Shows the scenes of the current node from a local SQL cache and keeps them in step with the
 * host. On creation it fills SceneListAdapter from SqlScene and sends command 160 for the host's
 * CRCs. If those differ, a SyncDataFromHost thread reloads the data and reports progress through
 * the listener callbacks. Host answers and sync callbacks only post handler messages, and
 * onHandleMessage does the list, table and dialog work. Scenes are triggered (145), deleted singly
 * (144) or all at once (204), and added or edited through EditSceneActivity, whose result updates
 * both the list and the table.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.SceneListAdapter;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smarthome1.R;
import com.melnevik.tasks.SyncDataFromHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SceneListActivity extends BaseActivity implements
	View.OnClickListener, MyListView.OnLoadListener, AdapterView.OnItemClickListener,
	SceneListAdapter.IOnTriggerClickedListener, AdapterView.OnItemLongClickListener,
	SyncDataFromHost.IOnProcessedListener
{
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	MyListView listview = null;
	
	SceneListAdapter adp;
	
	/**
	 * These handler codes share one switch with NO_NEED_SYNC, OPERATION_OK and
	 * OPERATION_FAIL_FORMAT_ERR below, so all thirteen values must stay distinct. They may repeat
	 * the request codes, which use a different channel.
	 */
	private final static int OPERATION_FAIL = 4;
	private final static int START_SYNC_SCENELIST = 0;
	private final static int NEED_REFRESH = 7;
	private static final int DELETE_OK = 8;
	private static final int DELETE_FAIL_REASON = 9;
	private static final int CONTROL_SCENE_OK = 10;
	private static final int IS_SYNC_ITEM = 11;
	private static final int START_SYNC_ALL = 12;
	private static final int STOP_SYNC = 13;
	private static final int SYNC_DONE = 14;
	
	private static final int ACTIVITY_RESULT_EDIT = 1;
	private static final int ACTIVITY_RESULT_ADD = 2;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_OK = 5;
	private static final int OPERATION_FAIL_FORMAT_ERR = 6;
	/**
	 * Parsed from the 160 answer. Entries 0 to 3 are handed to syncAll.
	 */
	private String[] newCrcs = null;

	private SyncDataFromHost syncHandler;
	
	/**
	 * Passed to listview.setPageSize. onLoad is empty and refresh is disabled, so no paging
	 * request is made.
	 */
	private final int PAGE_SIZE = 5;
	
	private String lastCrc = null;
	private String newCrc = null;
	
	/**
	 * Replaced by a fresh SqlScene read in initSceneList, SYNC_DONE and the add result. Each
	 * replacement is followed by adp.setData, so that adapter positions index this same list in
	 * onTriggered and onItemLongClick.
	 */
	List<Scene> sceneList = new ArrayList<Scene>();
	/**
	 * Set on long click and read only when the dialog's confirm button is pressed, which may be
	 * after the list has changed.
	 */
	int todelete_index;
	Scene todelete_scene;
	/**
	 * GUID of the current node taken at creation. It keys every SqlScene read and write here
	 * except the SYNC_DONE reload, which asks the node again.
	 */
	private String cur_device_id = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_list);
		tv_backtolast = (TextView)findViewById(R.id.backtolast);
		tv_add = (TextView)findViewById(R.id.addnew);		
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		listview = (MyListView)findViewById(R.id.lv_devicelist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		// Pull-to-refresh is off, so updates come only from the CRC check and the sync.
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		
		// Without a current node there is no GUID to key the cache, so the activity closes before
		// initSceneList would run.
		if(MyAppContext.getInstance().getCurrentNode()==null)
		{
			finish();
			return;
		}
		
		
		cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		
		initSceneList();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();		
	}
	
	/**
	 * Loads the cached scenes and asks the host for the current list CRCs.
	 */
	private void initSceneList()
	{
		if(MyAppContext.getInstance().getCurrentNode() == null)
			return;
				
		SqlScene sql = new SqlScene(this, MyAppContext.getInstance().getLoginUserId());
		sceneList = sql.getScenes(cur_device_id);
		
		adp = new SceneListAdapter(this);
		adp.setData(sceneList);
		adp.setOnTriggerListener(this);
		this.listview.setAdapter(adp);
		// Sent after the adapter is set, so the cached scenes show while the host answer is
		// pending. The answer returns in onSendCmdAnswer as cmd 160.
		askSceneListCrc();
	}
	
	private void askSceneListCrc()
	{
		// Command and index are both 160 with an empty payload. onSendCmdAnswer dispatches on that
		// number.
		sendXmlCmd(160, 160,"");
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backtolast:
			 this.finish();
			break;
		case R.id.addnew:
			Intent intent = new Intent(SceneListActivity.this,EditSceneActivity.class);
			// The result comes back to onActivityResult under ACTIVITY_RESULT_ADD.
			intent.putExtra("mode", "ADD_MODE");
			startActivityForResult(intent,ACTIVITY_RESULT_ADD);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onLoad()
	{
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		Scene si = (Scene) adp.getItem(pos);
		if (si == null)	return;
		Intent intent = new Intent(SceneListActivity.this, EditSceneActivity.class);
		intent.putExtra("mode", "EDIT_MODE");
		// Only the list position is sent. The edited scene is returned in the "scene" extra and
		// matched by its index field.
		intent.putExtra("index", pos);
		startActivityForResult(intent, ACTIVITY_RESULT_EDIT);
	}
	
	@Override
	public void onTriggered(int idx)
	{
		// The host gets the scene's own index field, not the adapter position idx.
		sendXmlCmd(145, 145, JsonParserSceneList.buildControlSceneJson(145, sceneList.get(idx).index));
	}
	
	/**
	 * A result of 0 means the host accepted the command. Any other value becomes OPERATION_FAIL
	 * with the code in arg1. No branch here touches views; each posts a Message for
	 * onHandleMessage.
	 */
	@Override
	public void onSendCmdAnswer(int result,String guid, String answer,short cmd, short cmdIndex)
	{
		Message msg;
		if (cmd == 160)
		{
			if (result == 0)
			{
				newCrcs = new JsonParserPeripheralList().parserCrcs(answer);				
				// An unparsable CRC answer is reported as OPERATION_FAIL with arg1 still 0.
				if(newCrcs == null)
				{
					msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = result;
					handler.sendMessage(msg);
				}
				else
				{
					// A new syncer is built for each CRC answer. The listener is attached before
					// start() so that no early callback is missed.
					syncHandler = new SyncDataFromHost(this,cur_device_id, MyAppContext.getInstance().getLoginUserId());
					boolean needSync = syncHandler.syncAll(newCrcs[0], newCrcs[1], newCrcs[2], newCrcs[3], null);
					if(true == needSync)
					{	
						syncHandler.setOnProcessedListener(this);
						syncHandler.start();
					}
					else
						handler.sendEmptyMessage(NO_NEED_SYNC);
				}
			}
			else
			{
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = result;
				handler.sendMessage(msg);
			}
		}
		else if (cmd == 145)
		{
			if (result == 0)
			{
				 msg = new Message();
				 msg.what = CONTROL_SCENE_OK;
				 handler.sendMessage(msg);
			}
			else
			{
				 msg = new Message();
				 msg.what = OPERATION_FAIL;
				 msg.arg1 = result;
				 handler.sendMessage(msg);
			}
		}
		else if(cmd == 144)
		{
			if (result == 0)
			{
				msg = new Message();
				msg.what = DELETE_OK;
				if(answer!=null)
				{
					// A delete can succeed at transport level (result 0) yet carry a host error.
					// For example "error[{...}]" becomes "[{...}]", so JsonParserError receives a
					// JSON array.
					if(answer.startsWith("error["))
					{
						answer = answer.replace("error[", "[");
						try
						{
							// The type is switched before parsing. If getErrMessage throws, the
							// message still goes out as DELETE_FAIL_REASON with no data, and the
							// handler then reads reason 0 and a null message.
							msg.what = DELETE_FAIL_REASON;
							
							OperationError errobj = JsonParserError.getErrMessage(answer);
							
							Bundle b = new Bundle();
							b.putString("message",errobj.toString());
							b.putInt("reason",errobj.nReason);
							b.putInt("type",errobj.nType);
							// DELETE_FAIL_REASON reads back only "reason" and "message".
							b.putInt("index",errobj.nNumber);
							
							msg.setData(b);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				handler.sendMessage(msg);
			}
			else
			{
				 msg = new Message();
				 msg.what = OPERATION_FAIL;
				 msg.arg1 = result;
				 handler.sendMessage(msg);
			}
		}
		else if(cmd == 204)
		{
			if (result == 0)
			{
				// After a delete-all the local list is not cleared here. The CRC request is
				// repeated so the sync reloads the scenes from the host.
				handler.sendEmptyMessage(NEED_REFRESH);
			}
			else
			{
				 msg = new Message();
				 msg.what = OPERATION_FAIL;
				 msg.arg1 = result;
				 handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case NO_NEED_SYNC:
			listview.onLoadComplete();
			listview.setResultSize(1);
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
		case START_SYNC_SCENELIST:	
			break;
		case NEED_REFRESH:
			askSceneListCrc();
			break;
		case DELETE_OK:
			// todelete_scene was kept when this delete was sent, so a later long click or a sync
			// does not change which scene is dropped from the list and the local table.
			Scene scene_toremove = todelete_scene;
			sceneList.remove(scene_toremove);
			SqlScene sql = new SqlScene(this, MyAppContext.getInstance().getLoginUserId());
			sql.deleteScene(scene_toremove,cur_device_id);
			adp.notifyDataSetChanged();
			break;
		case DELETE_FAIL_REASON:
		{
			int reason = msg.getData().getInt("reason");
			String message = msg.getData().getString("message");
			showDeleteError(reason,message);
		}break;
		case CONTROL_SCENE_OK:
		{
			  // Shown only to acknowledge the trigger. It closes itself through onTimeOut after
			  // 2000 ms.
			  MyProgressDialog d = MyProgressDialog.createProgressDialog(this,
					  false, 2000L,R.color.border_gray, new MyProgressDialog.OnTimeOutListener()
			  {
				  @Override
				  public void onTimeOut(MyProgressDialog d)
				  {
					  d.dismiss();
				  }
			  });
			  d.setMessage(getString(R.string.isexecuting));
			  d.show();
		}break;
		case IS_SYNC_ITEM:
		{
			int type = msg.arg1;
			String[] prompt_text =
			{ getString(R.string.sensor), getString(R.string.device), getString(R.string.room), 
			  getString(R.string.scene),  getString(R.string.ifthen)};
			// Sync types 1..5 map to prompt_text[type-1]. Any other type shows no notice.
			if(type>=SyncDataFromHost.TYPE_SENSOR&&type<=SyncDataFromHost.TYPE_IFTTT)
			{
				Utils.showModalNotice(SceneListActivity.this, 
					getString(R.string.isupdating)+prompt_text[type-1]+"..");
			}
			// type 4 is the scene list, which is about to be reloaded
			if(type==SyncDataFromHost.TYPE_SCENE)
			{
				sceneList.clear();
				adp.notifyDataSetChanged();
			}
		}break; 
		case START_SYNC_ALL:
		{
			Utils.showModalNotice(SceneListActivity.this, getString(R.string.syncingdata));
			break;
		}
		case SYNC_DONE:
		{
			// The sync has rewritten the table, so the list is read again and re-bound to the
			// adapter.
			sceneList = new SqlScene(this, MyAppContext.getInstance().getLoginUserId()).getScenes(MyAppContext
						.getInstance().getCurrentNode().getGUID());
			adp.setData(sceneList);
			adp.notifyDataSetChanged();
			listview.onLoadComplete();
			listview.setResultSize(1);
			MyAppContext.makeToast(R.string.done);
		}break;
		case STOP_SYNC:
		{
			// arg1 is the errorCode from onProcess. Both branches close the modal notice opened by
			// START_SYNC_ALL or IS_SYNC_ITEM.
			if(msg.arg1!=SyncDataFromHost.ERROR_NOERR)
			{
				Utils.dimissModalNotice();
				Utils.showMessage(SceneListActivity.this, getString(R.string.syncfailed));
			}
			else
			{
				Utils.dimissModalNotice();
				Utils.showMessage(SceneListActivity.this, getString(R.string.done));
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Stores the scene before sending, so the DELETE_OK handler for command 144 knows which item
	 * to drop.
	 */
	private void deleteScene(Scene scene)
	{
		todelete_scene = scene;
		sendXmlCmd(144, 144, 
				JsonParserSceneList.buildDelScene(144, scene));
	}
	
	private void sendDeleteAllScene()
	{
		sendXmlCmd(204,204,"");
	}

	/**
	 * Second confirmation for the host-wide delete. Only its OK button sends command 204.
	 */
	private void deleteAllScene()
	{
		final MyNoticeDialog d = new MyNoticeDialog(this);
		d.setTitle(getString(R.string.title_areyousure));
		d.setContent(getString(R.string.sure_delete));
		d.setOnResultGet(new MyNoticeDialog.IOnResultListener()
		{
			@Override
			public void onOkClicked()
			{
				sendDeleteAllScene();
			}

			@Override
			public void onCancelClicked()
			{
				;
			}

			@Override
			public void onMiddleClicked() {
				
			}
		});
		d.show();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		// Out-of-range positions are ignored, but true is still returned so the long click counts
		// as consumed.
		if(position >= sceneList.size() || position < 0)
			return true;
		final MyNoticeDialog d = new MyNoticeDialog(this);
		d.setTitle(getString(R.string.title_areyousure));
		d.setContent(getString(R.string.sure_delete));
		// The first button deletes this scene, the middle one opens the delete-all confirmation,
		// and the last one does nothing.
		d.setThreeButtons(getString(R.string.confirm), getString(R.string.deleteall), getString(R.string.cancel));
		todelete_index = position;
		d.setOnResultGet(new MyNoticeDialog.IOnResultListener()
		{
			@Override
			public void onOkClicked()
			{
				// The list may have shrunk, for example by a scene sync clearing it, between the
				// long click and this button press.
				if(todelete_index>=sceneList.size())
					return;
				Scene scene = sceneList.get(todelete_index);
				deleteScene(scene);
			}

			@Override
			public void onMiddleClicked()
			{
				deleteAllScene();
			}

			@Override
			public void onCancelClicked()
			{
				;
			}
		});
		d.show();
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("onActivityResult","sceneListActivity: requestCode="+requestCode);
		
		switch (requestCode)
		{
			case ACTIVITY_RESULT_EDIT:
			{	
				// Runs even when the editor returns no data, so the list is redrawn after a
				// cancel.
				adp.setData(sceneList);
				adp.notifyDataSetChanged();
				if(data == null)
					break;
				Scene scene = (Scene) data.getSerializableExtra("scene");
	
				if (scene != null)
				{
					// Only the first scene with a matching index is changed. The list copy gets
					// just the new name, while the whole returned scene is written to the table.
					// The return skips the break path.
					for (Scene si : sceneList)
					{
						if (si.index == scene.index)
						{
							si.name = scene.name;
							SqlScene sql = new SqlScene(SceneListActivity.this, MyAppContext.getInstance().getLoginUserId());
							sql.updateScene(scene,cur_device_id);
							adp.notifyDataSetChanged();
							return;
						}
					}
				}
			}
			break;
			case ACTIVITY_RESULT_ADD:
			{	
				if(data == null)
					break;
				Scene scene = (Scene) data.getSerializableExtra("scene");
				if(scene == null)
					break;
				SqlScene sql = new SqlScene(SceneListActivity.this, MyAppContext.getInstance().getLoginUserId());
				// After inserting, the whole list is re-read, so the new scene's position follows
				// SqlScene's ordering rather than being appended.
				sql.insertScene(scene,cur_device_id);
				sceneList = sql.getScenes(cur_device_id);
				adp.setData(sceneList);
				adp.notifyDataSetChanged();
			}
			break;
			default:
				break;
		}
	}

	 private void showDeleteError(int reason,String message)
	 {
		 MyNoticeDialog d = new MyNoticeDialog(this);
		 d.setTitle(getString(R.string.confirm));
		 d.setOnlyOkButton();
		 d.setContent(message);
		 d.setOnResultGet(new MyNoticeDialog.IOnResultListener()
		 {
			@Override
			public void onOkClicked()
			{
				// After the error is acknowledged the CRC check runs again, so the list is
				// resynced with the host's actual state.
				askSceneListCrc();
			}

			@Override
			public void onCancelClicked()
			{			
			}

			@Override
			public void onMiddleClicked()
			{
			}
		 });
		 d.show();
	 }

	@Override
	public void onProcess(boolean isUpdating, int errorCode)
	{
		if(isUpdating)
		{
			// true marks the start of a sync. false is its end, with errorCode passed on as the
			// status.
			handler.sendEmptyMessage(START_SYNC_ALL);
		}
		else
		{
			Message msg = new Message();
			msg.what = STOP_SYNC;
			msg.arg1 = errorCode;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The sync type travels in arg1 to IS_SYNC_ITEM, which picks the notice text and clears the
	 * list for scenes.
	 */
	@Override
	public void isUpdatingFor(int type) 
	{
		Message msg = new Message();
		msg.what = IS_SYNC_ITEM;
		msg.arg1 = type;
		handler.sendMessage(msg);		
	}

	@Override
	public void onUpdateFinish(int type, String crc, Object data) 
	{
		Log.i("ifttt","onUpdateFinish type="+type);
		// Only a finished scene sync reloads the list. Other types are just logged, and crc and
		// data are not used.
		if(type == SyncDataFromHost.TYPE_SCENE)
		{
			handler.sendEmptyMessage(SYNC_DONE);
		}	
	}	
}
