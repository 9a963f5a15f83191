/*
 * Lets the user build a new scene or edit a stored one for the current node by moving the node's
 * peripherals from a "to join" list into a "joined" list, then sends the scene to the node.
 * onCreate reads the mode extra and, in edit mode, loads the scene from the local scene table;
 * initGUI loads the peripherals and rebuilds the joined list from the scene's actions. Join and
 * unjoin change joineddev and edit_scene.actions together and post NEED_REFRESH_LIST so refreshGUI
 * rebinds both adapters. Save sends an add (request 143) or set (request 148) command, and
 * onSendCmdAnswer hands the outcome to the handler, which returns the scene as the result and
 * finishes on success.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.adapters.EditSceneActionsAdapter;
import com.melnevik.smart.adapters.EditSceneDevListAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

/**
 *功能：场景编辑
 */
public class EditSceneActivity extends BaseActivity implements View.OnClickListener,
		EditSceneActionsAdapter.IOnActionButtonClicked, EditSceneDevListAdapter.IOnJoinClicked{
	
	private TextView tv_backtolast=null, tv_add=null, tv_title=null;
	private EditText ed_scenename;
	private MyListView lv_devtojoin, lv_joineddev;
	private EditSceneDevListAdapter adpdevlist=null;
	private EditSceneActionsAdapter adpaction=null;
	private List<DeviceSensor>  joineddev, tojoindev;
	/**
	 * m_mode is compared with "ADD_MODE" and "EDIT_MODE"; cur_device_id is the GUID of the current
	 * node and keys every scene and peripheral lookup.
	 */
	private String cur_device_id, m_mode;
	/**
	 * Handler message codes: the two operation results come from command replies, and the refresh
	 * code comes from join and unjoin.
	 */
	private static final int OPERATION_OK=0;
	private static final int OPERATION_FAIL=1;
	private static final int NEED_REFRESH_LIST=2;
	/**
	 * Starts as an empty scene for add mode and is replaced by the stored scene in edit mode.
	 */
	Scene edit_scene=new Scene();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_scene);
		
		tv_backtolast=(TextView)findViewById(R.id.backtolast);
		tv_add=(TextView)findViewById(R.id.save);
		tv_title=(TextView)findViewById(R.id.tv_title);
		
		lv_devtojoin=(MyListView)findViewById(R.id.lv_devicelisttojoin);
		lv_joineddev=(MyListView)findViewById(R.id.lv_devicelistjoined);
		lv_devtojoin.setRefreshEnable(false);
		lv_devtojoin.setLoadEnable(false);
		lv_joineddev.setRefreshEnable(false);
		lv_joineddev.setLoadEnable(false);
		ed_scenename=(EditText)findViewById(R.id.ed_scenename);
		
		//设置返回，添加按钮事件监听
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		
		Intent intent=getIntent();
		m_mode=intent.getStringExtra("mode");
		// Without a current node there is no GUID to query scenes or peripherals for, so the
		// activity closes before any mode handling.
		if(MyAppContext.getInstance().getCurrentNode()==null){
			finish();
			return;
		}
		cur_device_id=MyAppContext.getInstance().getCurrentNode().getGUID();
		if(m_mode.equals("ADD_MODE")){
			tv_title.setText(R.string.newscene);
		}else if(m_mode.equals("EDIT_MODE")){
			tv_title.setText(R.string.editscene);
			tv_add.setText(R.string.save);
			// The index is a position in the list getScenes returns for this node, defaulting to
			// 0; for example, index 2 selects the third stored scene.
			int index_scene=intent.getIntExtra("index", 0);
			edit_scene=(new SqlScene(this, MyAppContext.getInstance().getLoginUserId())).getScenes(cur_device_id).get(index_scene);
		}
		
		
		initGUI();
	}
	
	private void initGUI(){
		if(m_mode.equals("ADD_MODE")){
			adpdevlist=new EditSceneDevListAdapter(this);
			tojoindev=new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId()).getPeripherals(cur_device_id);
			ed_scenename.setText(R.string.scene);
			Log.i("sql", "sql get tojoindev="+tojoindev.size());
			
			joineddev=new ArrayList<DeviceSensor>();
			adpaction=new EditSceneActionsAdapter(this);
			adpdevlist.setOnJoinClickedListener(this);
			adpaction.setOnActionButtonClickedListener(this);
			refreshGUI();
		}else{
			adpdevlist=new EditSceneDevListAdapter(this);
			tojoindev=new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId()).getPeripherals(cur_device_id);
			joineddev=new ArrayList<DeviceSensor>();
			// Each stored action is matched to the peripheral whose index equals its deviceId;
			// break stops at the first match, so each action adds at most one device, in action
			// order.
			for (SceneAction action : edit_scene.actions) {
				for (DeviceSensor ds : tojoindev) {
					if(ds.index==action.deviceId){
						joineddev.add(ds);
						break;
					}
				}
			}
			adpaction=new EditSceneActionsAdapter(this);
			ed_scenename.setText(edit_scene.name);
			adpdevlist.setOnJoinClickedListener(this);
			adpaction.setOnActionButtonClickedListener(this);
			refreshGUI();
		}
	}

	/**
	 * Sets the data and reattaches each adapter on every call, so a call after any list change
	 * redraws both lists.
	 */
	private void refreshGUI(){
		adpdevlist.setData(tojoindev);
		lv_devtojoin.setAdapter(adpdevlist);
		adpdevlist.notifyDataSetChanged();
		// The actions adapter gets both the joined devices and the scene so each joined row can
		// show its action.
		adpaction.setData(joineddev, edit_scene);
		lv_joineddev.setAdapter(adpaction);
		adpaction.notifyDataSetChanged();
	}
	
	
	/**
	 * 获取界面设置的场景数据
	 */
	private void getDataFromUi(){
		edit_scene.name=ed_scenename.getText().toString();
	}
	
	private void addNewScene(){
		getDataFromUi();
		// The name is rejected with a toast, and nothing is sent, whenever StringFilter changes it
		// in any way.
		if(!TsvUtil.StringFilter(edit_scene.name).equals(edit_scene.name)){
			MyAppContext.makeToast(R.string.string_no_special_char);
			return;
		}
		// 143 is passed as both request and command id, and onSendCmdAnswer switches on it to
		// route the reply.
		int id_req=143;
		sendXmlCmd(id_req, id_req, JsonParserSceneList.buildAddScene(id_req, edit_scene.actionNum, edit_scene.name, edit_scene.actions));
	}
	
	private void editScene(){
		getDataFromUi();
		if(!TsvUtil.StringFilter(edit_scene.name).equals(edit_scene.name)){
			MyAppContext.makeToast(R.string.string_no_special_char);
			return;
		}
		int id_req=148;
		sendXmlCmd(id_req, id_req, JsonParserSceneList.buildSetSceneJson(id_req, edit_scene));
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String guid, String result, short reqid, short cmdIndex) {
		switch (reqid) {
		case 143:
			if(errorCode==0){
				Message m=new Message();
				m.what=OPERATION_OK;
				if(result!=null){
					// A successful add reply may carry the index the node gave the new scene;
					// getIndex returning -1 leaves the existing index unchanged.
					int ret=JsonParserReturnIndex.getIndex(result);
					if(ret!=-1)
						edit_scene.index=ret;
				}
				handler.sendMessage(m);
			}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
			
		case 148:
			if(errorCode==0){
				handler.sendEmptyMessage(OPERATION_OK);
			}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			// Both modes return the edited scene with result code 1 so the caller can update its
			// own list.
			if(m_mode.equals("ADD_MODE")){
				Intent intent = new Intent();
				intent.putExtra("scene", edit_scene);
				setResult(1, intent);
				
			}else if(m_mode.equals("EDIT_MODE")){
				Intent intent = new Intent();
				intent.putExtra("scene", edit_scene);
				setResult(1, intent);
			}
			finish();
			break;
			
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case NEED_REFRESH_LIST:
			refreshGUI();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backtolast:
			finish();
			break;
			
		case R.id.save:
			if(m_mode.equals("ADD_MODE")){
				addNewScene();
			}else if(m_mode.equals("EDIT_MODE")){
				editScene();
			}
			break;
		}
	}

	@Override
	public void onUnJoinClicked(int item) {
		// The same position is removed from both lists and actionNum drops by one; for example,
		// unjoining item 1 of 3 leaves 2 devices, 2 actions and actionNum 2.
		joineddev.remove(item);
		edit_scene.actions.remove(item);
		edit_scene.actionNum--;
		handler.sendEmptyMessage(NEED_REFRESH_LIST);
		Log.i("scene", "unjoin::joined dev size="+joineddev.size()+" actions="+edit_scene.actions.size());
	}

	@Override
	public void onJoinClicked(int item) {
		//添加设备
		DeviceSensor ds=tojoindev.get(item);
		joineddev.add(ds);
		edit_scene.actionNum++;
		// The new action names the device by its index and sets every other field to 0; nothing
		// checks for duplicates, so joining the same device twice adds two entries.
		edit_scene.actions.add(new SceneAction(ds.index, 0, 0, 0, 0));
		handler.sendEmptyMessage(NEED_REFRESH_LIST);
		Log.i("scene", "join::joined dev size="+joineddev.size()+" actions="+edit_scene.actions.size());
	}
	
	
}
