/*
 * Shows a form for adding a wired or wireless device, adding an infrared remote, or editing a
 * stored device, chosen by the "mode" intent extra. onCreate reads the mode and, when editing,
 * loads the device from SqlPeripheral. initGUI then fills the type and subtype spinners and wires
 * their listeners. The add button sends command 134, 238 or 140 through sendXmlCmd.
 * onSendCmdAnswer turns each reply into a message code for onHandleMessage, which shows toasts or
 * returns the device to the caller. Adding a device takes two round trips: reply 134 opens a
 * confirm dialog, the dialog sends 162, and reply 162 finishes the activity.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditDeviceActivity extends BaseActivity implements View.OnClickListener{

	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_title = null;
	private CustomerSpinner sp_deviceType = null;
	private CustomerSpinner sp_deviceSubType = null;
	private CustomerSpinner sp_triggertype = null;
	private ImageView imv_devpic = null;
	private EditText ed_devName = null;
	private EditText ed_timeout = null;
	private LinearLayout ll_timeout = null;
	private LinearLayout ll_triggertype = null;
	
	/**
	 * Last type position that triggered a subtype rebuild; being static, it carries over to the
	 * next instance of this activity.
	 */
	private static int lasttypeindex;
	
	/**
	 * Result codes passed to setResult; onHandleMessage uses ACTIVITY_CODE_ADD_DEV after an edit
	 * or remote add and ACTIVITY_CODE_EDIT_DEV after a device add.
	 */
	private static final int ACTIVITY_CODE_EDIT_DEV = 1;
	private static final int ACTIVITY_CODE_ADD_DEV = 2;

	
	/**
	 * Message codes posted from onSendCmdAnswer and switched on in onHandleMessage.
	 */
	private static final int OPERATION_OK = 0;
	private static final int OPERATION_FAIL = 1;
	private static final int START_LEARN_DEV = 2;
	private static final int ADD_FINISH = 3;
	private static final int ADD_REMOTE_OK = 4;
	
	
	private String m_mode;
	/**
	 * Device being edited or added; the command replies write the server-assigned index into this
	 * same object.
	 */
	private DeviceSensor edit_dev;
	private String cur_device_id;
	int devNo;
	List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_device_info);
		
		tv_backtolast = (TextView)findViewById(R.id.backtolast);
		tv_add = (TextView)findViewById(R.id.addnew);
		tv_title = (TextView)findViewById(R.id.tv_title);
		sp_deviceType =(CustomerSpinner) findViewById(R.id.spinner_devtype);
		sp_deviceSubType = (CustomerSpinner)findViewById(R.id.spinner_devsubtype);
		sp_triggertype = (CustomerSpinner)findViewById(R.id.spinner_triggertype);
		
		imv_devpic = (ImageView) findViewById(R.id.imv_devpic);
		ed_devName = (EditText) findViewById(R.id.ed_devname);
		ed_timeout = (EditText)findViewById(R.id.ed_timeout);
		ll_timeout = (LinearLayout)findViewById(R.id.ll_timeout);
		ll_triggertype = (LinearLayout)findViewById(R.id.ll_triggertype);
		ll_triggertype.setVisibility(View.GONE);
		
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
	
		Intent it = getIntent();
		m_mode = it.getStringExtra("mode");
		devNo = it.getIntExtra("devNo", 0);
		
		// The EDIT_INFRARED_REMOTE_MODE branch sets neither a title nor edit_dev, so saving in
		// that mode reaches the null check in sendSaveDeviceParamCmd.
		if(m_mode.equals("ADD_MODE")){
			tv_title.setText(R.string.newdevice);
		}else if(m_mode.equals("EDIT_MODE")){
			tv_title.setText(R.string.editdevice);
			tv_add.setText(R.string.save);
			
			// Type and subtype are fixed while editing, so updateParamFromUi copies back the
			// selection that initGUI restored.
			sp_deviceType.setEnabled(false);
			sp_deviceSubType.setEnabled(false);
			
			int curEditDevNo = it.getIntExtra("index", 0);
			SqlPeripheral db = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
			List<DeviceSensor> peripherals = db.getPeripherals(MyAppContext.getInstance().getCurrentNode().getGUID());
			/*para check*/
			if(curEditDevNo >= peripherals.size()){
				Log.i("device", "EditDeviceActivity onCreate, index=" + curEditDevNo+ " size=" +peripherals.size());
				finish();
				return;
			}else{
				edit_dev = peripherals.get(curEditDevNo);
			}
		}else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE")){
			tv_title.setText(R.string.newinfraredremote);
		}else if(m_mode.equals("EDIT_INFRARED_REMOTE_MODE")){
			
		}
		
		
		initGUI();
		
	}

	private void initGUI(){
		
		ArrayList<String> typeNameList = null; 
		ArrayList<String> subTypeNameList = null;
		
		// Without the type catalogue the spinners get no adapters and the listeners are never
		// attached.
		if(MyAppContext.device_type_list == null){
			return;
		}
		
		// Type code 0xfe takes every type name; other edits take only the wireless list, and a
		// device add takes the wireless list without its 2.4G entries.
		if((edit_dev != null) &&(edit_dev.type == 0xfe)){/*用户定义型？*/
			typeNameList = MyAppContext.device_type_list.getAllDeviceTypeNames();
		}else if(m_mode.equals("EDIT_MODE")){
			typeNameList = MyAppContext.device_type_list.getWirelessDeviceTypeNames();
		}else if(m_mode.equals("ADD_MODE")){
			typeNameList  = MyAppContext.device_type_list.getWirelessDeviceTypeNamesWithout2_4G();
		}else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE") || m_mode.equals("EDIT_INFRARED_REMOTE_MODE")){//获取红外的遥控类型
			typeNameList  = MyAppContext.device_type_list.getInfraredRemoteTypeName();
		}
		// Built from the first type name because a spinner with a new adapter starts at position
		// 0, so both lists agree before any selection.
		subTypeNameList = MyAppContext.device_type_list.getDeviceSensorSubType(typeNameList.get(0));
		
		/* 设备类型显示定义 */
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeNameList);
		sp_deviceType.setList(typeNameList);
		sp_deviceType.setAdapter(typeAdapter);
		
		/* 子设备类型显示定义 */
		ArrayAdapter<String> subTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTypeNameList);
		sp_deviceSubType.setList(subTypeNameList);
		sp_deviceSubType.setAdapter(subTypeAdapter);
		sp_deviceSubType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, 
					 long id) { 
				
				// A spinner reports -1 when nothing is selected, for example with an empty
				// adapter, and getItem(-1) would fail.
				if((-1 == sp_deviceType.getSelectedItemPosition())
						|| (sp_deviceSubType.getSelectedItemPosition() == -1)){
					return;
				}
				String selectedType = (String) sp_deviceType.getAdapter().getItem(sp_deviceType.getSelectedItemPosition());
				String selectedSubType = (String) sp_deviceSubType.getAdapter().getItem(sp_deviceSubType.getSelectedItemPosition());
				
				// The picture comes from the assets folder under img/dev/, named by the catalogue
				// entry for the type and subtype pair.
				String name = "img/dev/"+MyAppContext.device_type_list.getImgName(selectedType, selectedSubType);
				
				Bitmap bt = Utils.getImageFromAssetsFile(name);
				imv_devpic.setImageBitmap(bt); //设置设备图片
				
				boolean hasTimeout = MyAppContext.device_type_list.hasTimeOut(selectedType, selectedSubType);//判断是否要显示超时选项
				ll_timeout.setVisibility(hasTimeout ? View.VISIBLE:View.GONE);
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		sp_deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, 
					 long id) { 
				
				// The subtype adapter is rebuilt only when the type position changes, because the
				// rebuild resets the subtype choice. For example, with lasttypeindex 0 and the
				// user picking position 2, the list is rebuilt and lasttypeindex becomes 2;
				// picking 2 again rebuilds nothing.
				if(lasttypeindex != position){
					lasttypeindex = position;
					refreshSubTypeSeletor();
				}
				
				if((sp_deviceType.getSelectedItemPosition() == -1)
						|| (sp_deviceSubType.getSelectedItemPosition() == -1)){
					return;
				}
				
				String selectedType = (String) sp_deviceType.getAdapter().getItem(sp_deviceType.getSelectedItemPosition());
				String selectedSubType = (String) sp_deviceSubType.getAdapter().getItem(sp_deviceSubType.getSelectedItemPosition());
				String fnlTypeName;
				
				String name = "img/dev/"+MyAppContext.device_type_list.getImgName(selectedType, selectedSubType);
				Bitmap bt = Utils.getImageFromAssetsFile(name);
				imv_devpic.setImageBitmap(bt); //设置设备图片
				
				boolean hasTimeout = MyAppContext.device_type_list.hasTimeOut(selectedType, selectedSubType);//判断是否要显示超时选项
				ll_timeout.setVisibility(hasTimeout ? View.VISIBLE:View.GONE);
				
				// In add mode each type selection overwrites the name field with the type name,
				// replacing anything typed earlier.
				if(m_mode.equals("ADD_MODE")){
					fnlTypeName = (String) parent.getAdapter().getItem(position);
					ed_devName.setText(fnlTypeName);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});	
		
		/*如果是修改状态，则需要显示出来编辑的子设备的信息 */
		if(m_mode.equals("EDIT_MODE")){//now loading数据，并刷新下拉

			int count;
			if(edit_dev == null)
				return;
				
			ed_devName.setText(edit_dev.name);
			// The spinner holds display names, so the stored type code is turned into a name and
			// matched by string.
			count = sp_deviceType.getAdapter().getCount();
			String typeName = MyAppContext.device_type_list.getNameByType(edit_dev.type);
			String subTypeName = MyAppContext.device_type_list.getSubTypeName(edit_dev.type, edit_dev.subType);
						
			for(int i = 0 ; i <count; i++){
				String adptName =(String) sp_deviceType.getAdapter().getItem(i);
				if(adptName.equals(typeName)){
					
					setSelectionSafe(sp_deviceType, i);
					break;
				}
			}
			
			// Subtypes come from the stored type code, not from the spinner, so the list fits the
			// device even if no type name matched.
			subTypeNameList = MyAppContext.device_type_list.getDeviceSubTypes(edit_dev.type);
			ArrayAdapter<String> editSubTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTypeNameList);
			sp_deviceSubType.setList(subTypeNameList);
			sp_deviceSubType.setAdapter(editSubTypeAdapter);
			
			count = sp_deviceSubType.getAdapter().getCount();
			for( int i = 0 ; i <count; i++){
				String adptName =(String) sp_deviceSubType.getAdapter().getItem(i);
				if(adptName.equals(subTypeName)){
					
					setSelectionSafe(sp_deviceSubType, i);
					break;
				}
			}
		}else if(m_mode.equals("ADD_MODE")){
			// Default names for the add modes; a later type selection callback in ADD_MODE
			// replaces this one.
			ed_devName.setText(R.string.socket);//default
		}
		else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE")){
			ed_devName.setText(R.string.airconditioner);
		}
	}

	private void refreshSubTypeSeletor(){
		List<String> typeNameList = null; 
		List<String> subTypeNameList = null;
		
		typeNameList = sp_deviceType.getList();
		int index = sp_deviceType.getSelectedItemPosition();
		// Looks up subtypes for the type at the current spinner position; this is called from the
		// type listener after a position change.
		subTypeNameList = MyAppContext.device_type_list.getDeviceSensorSubType(typeNameList.get(index));
		String[] subTypeList = new String[subTypeNameList.size()];
		
		int i = 0;
		for (String elem : subTypeNameList) {
			subTypeList[i] = elem;
			i++;
		}
		
		ArrayAdapter<String> subTypeadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTypeList);
		sp_deviceSubType.setList(subTypeList);
		sp_deviceSubType.setAdapter(subTypeadapter);
	}
	
	private void sendAddNewDevcieCmd(){		
		
		DeviceSensor curDev = new DeviceSensor();
		String selectedType = (String) sp_deviceType.getSelectedItem();
		String selectedSubType = (String) sp_deviceSubType.getSelectedItem();
		
		DeviceAttr dt = MyAppContext.device_type_list.getItemByNameAndSubname(selectedType, selectedSubType);
		curDev.name = ed_devName.getText().toString();
		// Placeholder index; reply 134 may set it, and ADD_FINISH sets it again from the index in
		// reply 162.
		curDev.index = 0;/*part 1: set on successful.*/
		curDev.type = dt.type;
		curDev.subType = dt.subtype;
		curDev.RoomID = 0;
		curDev.baudrate = dt.baudrate;
		curDev.protocol  = dt.protocol;
		curDev.reserv = dt.interfaceReserv;
		curDev.node = dt.node;
		try {
			// Any parse failure, such as an empty or non-numeric field, gives 0. The field is read
			// even when ll_timeout is hidden.
			curDev.timeout = Integer.parseInt(ed_timeout.getText().toString());
		} catch (Exception e) {
			curDev.timeout = 0;
		}
		curDev.rx = dt.rx;
		curDev.tx = dt.tx;
		curDev.priv = dt.priv;
		
		// Stored before validation so the reply handlers find this object; an empty name stops the
		// send but leaves it stored.
		this.edit_dev = curDev;
		
		if(edit_dev.name.isEmpty() == true){	//校验设备名称
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		
		// 134 is both command numbers, and onSendCmdAnswer matches its reply on the same value.
		int sn = 134;	
		sendXmlCmd(sn, sn, JsonParserPeripheralList.buildAddDeviceJson(sn,curDev));

	}
	
	
	
	private void sendAddNewInfraredRemote(){		
		
		DeviceSensor curDev = new DeviceSensor();
		String selectedType = (String) sp_deviceType.getSelectedItem();
		String selectedSubType = (String) sp_deviceSubType.getSelectedItem();
		
		DeviceAttr dt = MyAppContext.device_type_list.getItemByNameAndSubname(selectedType, selectedSubType);
		curDev.name = ed_devName.getText().toString();
		// The remote takes the devNo intent extra as its index (0 if absent) until reply 238
		// supplies one.
		curDev.index = devNo;/*part 1: set on successful.*/
		curDev.type = dt.type;
		curDev.subType = dt.subtype;
		curDev.RoomID = 0;
		curDev.baudrate = dt.baudrate;
		curDev.protocol  = dt.protocol;
		curDev.reserv = dt.interfaceReserv;
		curDev.node = dt.node;
		try {
			curDev.timeout = Integer.parseInt(ed_timeout.getText().toString());
		} catch (Exception e) {
			curDev.timeout = 0;
		}
		curDev.rx = dt.rx;
		curDev.tx = dt.tx;
		curDev.priv = dt.priv;
		
		this.edit_dev = curDev;
		
		if(edit_dev.name.isEmpty() == true){	//校验设备名称
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		
		// 0xee is 238, the case in onSendCmdAnswer that handles this reply.
		int sn = 0xee;	
		
		sendXmlCmd(sn, sn, JsonParserPeripheralList.buildAddInfraredRemoteJson(sn,curDev));

	}
	
	
	void sendSaveDeviceParamCmd(){
		// edit_dev is null when no device was loaded, for example in EDIT_INFRARED_REMOTE_MODE, or
		// in an add mode before any add was attempted.
		if(edit_dev == null){
			MyAppContext.makeToast(R.string.fail);
			return;
		}
		// The in-memory device is changed before validation; the database row is updated only when
		// reply 140 succeeds.
		updateParamFromUi(edit_dev);
		/*save the user's new input.just send the save deice's param*/
		if(edit_dev.name.isEmpty() == true){	//校验设备名称
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		
		// The name is rejected unless the filter returns it unchanged, meaning it contained no
		// characters the filter removes.
		if(TsvUtil.StringFilter(edit_dev.name).equals(edit_dev.name) == false){//输入的有非法字符	
			MyAppContext.makeToast(R.string.string_no_special_char);
			return;
		}
		
		
		int sn = 140;	
		sendXmlCmd(sn, sn, JsonParserPeripheralList.buildSetSingleDeviceJson(sn,edit_dev));
	}
	
	/**
	 * Copies the name and every catalogue attribute of the selected type and subtype onto dev,
	 * keeping its index and room.
	 */
	private void updateParamFromUi(DeviceSensor dev){
		String selectedType = (String) sp_deviceType.getSelectedItem();
		String selectedSubType = (String) sp_deviceSubType.getSelectedItem();
		DeviceAttr dt = MyAppContext.device_type_list.getItemByNameAndSubname(selectedType, selectedSubType);
		
		dev.name = ed_devName.getText().toString();
		dev.type = dt.type;
		dev.subType = dt.subtype;
		dev.baudrate = dt.baudrate;
		dev.protocol  = dt.protocol;
		dev.reserv = dt.interfaceReserv;
		dev.node = dt.node;
		dev.rx = dt.rx;
		dev.tx = dt.tx;
		dev.priv = dt.priv;
		// Position 0 clears bit 0x200 and any other position, including -1, sets it; for example,
		// userFlag 0x201 becomes 0x001 at position 0.
		if(sp_triggertype.getSelectedItemPosition() == 0){
			dev.userFlag = dev.userFlag & 0xfffffdff;
		}else{
			dev.userFlag = dev.userFlag | 0x200;
		}
		
	}
	
	/**
	 * userActive is 1 when the dialog is confirmed and 0 when it is cancelled; the reply arrives
	 * as command 162.
	 */
	void sendRegisterFinishCmd(int userActive){
		
		int sn = 162;
		
		sendXmlCmd(sn, sn, JsonParserPeripheralList.buildRegisterDeviceResult(sn,userActive));
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The add button saves in both edit modes and in any other mode string; only the two add
		// modes send an add command.
		case R.id.addnew:{
			if(m_mode.equals("ADD_MODE")){
				sendAddNewDevcieCmd();
			}else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE")){
				sendAddNewInfraredRemote();
			}else{
				sendSaveDeviceParamCmd();
			}
		
		}
			break;
		case R.id.backtolast:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Records the last dialog choice; ADD_FINISH treats a cancel as a failure even when reply 162
	 * succeeds.
	 */
	boolean mlastRegisterCancel = false;
	@Override
	public void onSendCmdAnswer(int result, String guid, String extraData, short cmd,
			short subCmd) {
		
		switch(cmd){
		case 134:{
			if(result == 0){
				if(extraData != null){
					// A returned index of -1 leaves the index already set on edit_dev unchanged.
					int index = JsonParserReturnIndex.getIndex(extraData);
					if(index != -1){
						edit_dev.index = index;
					}
				}
				// A successful add starts the registration step, which shows the confirm dialog.
				handler.sendEmptyMessage(START_LEARN_DEV);//start register.
			}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
		}break;
		
		case 140:{//edit
			if(result == 0){
				// The local table is updated only after the device accepts the save, so it follows
				// the device's state.
				SqlPeripheral db = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
				db.updatePeripheral(edit_dev, MyAppContext.getInstance().getCurrentNode().getGUID());
				handler.sendEmptyMessage(OPERATION_OK);
			}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
		}break;
		
		// The result of adding a remote; any index found in extraData is written to edit_dev
		// before returning.
		case 238:
			if(result == 0){
				
				if(extraData != null ){
					Log.d("extraData", "onSendCmdAnswer:extraData= "+extraData);
					int index = JsonParserReturnIndex.getIndex(extraData);
					
					if(index != -1){
						edit_dev.index = index;
						Log.d("NewAddIRRemoteIndex", "onSendCmdAnswer:edit_dev.index= "+edit_dev.index+",index="+index);
					}
				}
				handler.sendEmptyMessage(ADD_REMOTE_OK);
		}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
		}
			break;
		case 162:
			// Stays 0 when the command fails or the JSON cannot be parsed.
			int registeredIndex = 0;
			if(result == 0){
				Log.i("json",extraData);	
				try {
						JSONArray jArray = new JSONArray(extraData);
						// Reads the first integer of the second array element; for example
						// "[0,[7]]" gives 7.
						registeredIndex = jArray.getJSONArray(1).getInt(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			// ADD_FINISH is posted for every reply 162, with the result code in arg1 and the index
			// in arg2.
			Message msg = new Message();
			msg.what = ADD_FINISH;
			msg.arg1 = result;
			msg.arg2 = registeredIndex;
			handler.sendMessage(msg);
			break;
		}
	}
	
	/**
	 * Both buttons send command 162 and differ only in userActive and the flag they record; the
	 * middle button does nothing.
	 */
	private void showNoticeDialog(){
		MyNoticeDialog myDia = new MyNoticeDialog(this);
		myDia.setTitle(getString(R.string.confirm));
		myDia.setContent(getString(R.string.confirm_register_device));
		myDia.setButtonText(getString(R.string.yes), getString(R.string.no));
		myDia.setOnResultGet(new MyNoticeDialog.IOnResultListener(){

			@Override
			public void onOkClicked() {
				mlastRegisterCancel = false;
				sendRegisterFinishCmd(1);
				
			}

			@Override
			public void onCancelClicked() {
				mlastRegisterCancel = true;
				sendRegisterFinishCmd(0);
			}

			@Override
			public void onMiddleClicked() {
				
			}});
		myDia.show();
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
			// Only EDIT_MODE returns the changed device to the caller; other modes just close.
			case OPERATION_OK:{//edit and save ok
				MyAppContext.makeToast(R.string.ok);
				if(m_mode.equals("EDIT_MODE")){
					Intent it = new Intent();
					it.putExtra("device", edit_dev);
					setResult(ACTIVITY_CODE_ADD_DEV, it);
				}	
				finish();
			}
				break;
			case OPERATION_FAIL:{
				MyAppContext.makeToast(R.string.fail);
			}
				break;
			
			case START_LEARN_DEV:{
				showNoticeDialog();
			}
				break;
				
			case ADD_FINISH:{
				// Success needs add mode, result 0 and no cancel; the returned device gets the
				// index read from reply 162.
				if(m_mode.equals("ADD_MODE") && ((msg.arg1 == 0) && (mlastRegisterCancel == false))){
					int index = msg.arg2;
					/*enable return to peripheralListActivity with 'device'*/
					Intent it = new Intent();
					edit_dev.index = index;
					it.putExtra("device", edit_dev);
					setResult(ACTIVITY_CODE_EDIT_DEV, it);
					finish();
				}
				else if((msg.arg1 != 0) || (mlastRegisterCancel == true) ){
					MyAppContext.makeToast(R.string.fail);
				}
			}break;
					
				
			case ADD_REMOTE_OK://增加遥控器成功
				
				Log.d("dev.index", "sendAddNewInfraredRemote: "+edit_dev.index);
				// The remote goes back through setResult with code ACTIVITY_CODE_ADD_DEV.
				Intent it0 = new Intent(this, InfraredTranscoderActivity.class);
				it0.putExtra("InfraredRemote", edit_dev);
				setResult(ACTIVITY_CODE_ADD_DEV, it0);
				finish();
				
				break;
			default:
				break;
		}
		
	}

	/**
	 * Ignores any position outside 0 to count minus 1, so a name with no match, or an empty
	 * spinner, leaves the selection unchanged.
	 */
	private void setSelectionSafe(Spinner sp, int sel){
		
		if(sel < sp.getCount()){
			if(sel >= 0)
				sp.setSelection(sel);
		}
		
	}
	
	
	
}
